/*
 * Process-wide static store for connection settings, credentials, language and a device code,
 * backed by the private SharedPreferences file "SettingInfoPreferences". loadSetting fills every
 * field and must run before others read them. saveSetting writes all of them back, stripping any
 * scheme from hostName first. macCode creates an eight-character code on first use and persists
 * it.
 */
package cn.com.soltarel.duoke;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.soltarel.global.Utils;

import java.util.UUID;

public class userHelper {
    public static String hostName;
    public static String nickName;
    public static String port;
    public static String passWord;
    public static boolean useSSL;
    public static String lang;
    public static boolean clearClose;
    public static String secretCode;//用于产生MAC编码的补充密码

    public static void loadSetting(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SettingInfoPreferences", Context.MODE_PRIVATE);
        // Host and port fall back to string resources, the credentials to "", SSL to false and the
        // language to "cn".
        hostName = settings.getString("ServerAddress", context.getResources().getString(R.string.default_host));
        port = settings.getString("ServerPort", context.getResources().getString(R.string.default_port));
        nickName = settings.getString("Nickname", "");
        passWord = settings.getString("Password", "");
        useSSL = settings.getBoolean("sslSet", false);
        lang = settings.getString("lang", "cn");
        clearClose = settings.getBoolean("clearClose", false);
        secretCode = settings.getString("sc", "");
    }

    public static void saveSetting(Context context) {
        SharedPreferences settings = context.getSharedPreferences("SettingInfoPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingEditor = settings.edit();
        if (hostName.startsWith("https://"))
            hostName = hostName.substring(8);
        if (hostName.startsWith("http://"))
            hostName = hostName.substring(7);

        settingEditor.putString("ServerAddress", hostName);
        settingEditor.putString("ServerPort", port);
        settingEditor.putString("Nickname", nickName);
        settingEditor.putString("Password", passWord);
        settingEditor.putBoolean("sslSet", useSSL);
        settingEditor.putString("lang", lang);
        settingEditor.putBoolean("clearClose", clearClose);
        settingEditor.putString("sc", secretCode);
        // commit writes synchronously, so the values are stored before LaunchActivity's language
        // buttons finish and restart the activity.
        settingEditor.commit();
    }

    /**
     * secretCode must already be loaded, since it is null until then. When it is empty, a new code
     * is taken from the first eight characters of Utils.MD5 over a random UUID and saved. Later
     * calls, and later launches after loadSetting, return the same value.
     */
    public static String macCode(Context context) {
        if (secretCode.length() == 0) {
            secretCode = Utils.MD5(UUID.randomUUID().toString());
            secretCode = secretCode.substring(0, 8);
            userHelper.saveSetting(context);
        }
        return secretCode;
    }
}
