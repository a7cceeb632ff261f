/*
 * Loads the saved settings through userHelper.loadSetting and then shows who is signed in as
 * "nickname @ host:port" in tv_user; the values must be loaded first, because the text is built
 * from them once, here, and nothing on this screen contacts the server.
 */
package cn.com.soltarel.duoke;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The screen that sign-in opens: who is signed in where.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userHelper.loadSetting(this);
        TextView tvUser = (TextView) findViewById(R.id.tv_user);
        tvUser.setText(userHelper.nickName + " @ " + userHelper.hostName + ":" + userHelper.port);
    }
}
