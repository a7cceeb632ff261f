/*
 * Initializes the ZXing scanner library's display settings once, when the application process
 * starts.
 */
package cn.com.soltarel.duoke;

import android.app.Application;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

public class DuokeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ZXingLibrary.initDisplayOpinion(this);
    }
}
