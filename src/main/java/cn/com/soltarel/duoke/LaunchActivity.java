/*
 * Entry screen that applies the saved language, then chooses between an automatic login and the
 * login form. Settings are loaded into userHelper's static fields. If any of host, nickname or
 * password is non-empty, a reachability check starts and onCreate returns without adding a
 * fragment. ReachabilityCallback then either shows LoginFragment or posts a login request to
 * "/ls", and loginResultCallback shows LaunchFragment on the result "1" and LoginFragment
 * otherwise. The language buttons save the choice and restart the activity so onCreate applies the
 * new locale.
 */
package cn.com.soltarel.duoke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;

import cn.com.soltarel.global.Utils;
import cn.com.soltarel.http.HttpNetWork;
import cn.com.soltarel.http.HttpRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LaunchActivity extends AppCompatActivity implements LaunchFragment.OnFragmentInteractionListener, LoginFragment.OnFragmentInteractionListener {

    /**
     * Maps "cn" to Simplified Chinese and any other value, including the "eng" set by
     * onBtnEnglishClick, to English. It writes into the shared resources Configuration, so it has
     * to run before fragments inflate their layouts. A null language would throw, which is why
     * loadSetting must run first; it defaults lang to "cn".
     */
    public void switchLanguage(String language) {
        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if (language.equals("cn"))
            config.locale = Locale.SIMPLIFIED_CHINESE;
        else
            config.locale = Locale.ENGLISH;
        resources.updateConfiguration(config, dm);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The userHelper fields are static and stay null until loaded, so this must come before
        // any of them is read below.
        userHelper.loadSetting(this);
        switchLanguage(userHelper.lang);
        // loadSetting falls back to R.string.default_host for hostName, so whether a first launch
        // takes this branch depends on that resource.
        if (userHelper.hostName.length() > 0 || userHelper.nickName.length() > 0 || userHelper.passWord.length() > 0) {
            try {
                // Integer.parseInt throws for an empty or non-numeric port, for example "" or
                // "8o". The catch below shows the message and falls through to the login form.
                Utils.checkReachability(this, userHelper.hostName, Integer.parseInt(userHelper.port), 0,new ReachabilityCallback() );
                // The callback now decides which fragment to show, so the transaction begun above
                // is left uncommitted.
                return;
            } catch (Exception e) {
                Utils.ToastMSG(this, "错误：" + e.getMessage());
            }
        }

        LoginFragment loginFragment = new LoginFragment();
        fragmentTransaction.replace(android.R.id.content, loginFragment, "FRAGMENT_LOGIN");
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * finish followed by a fresh start makes onCreate run switchLanguage again with the saved
     * value. saveSetting also strips any scheme from hostName.
     */
    public void onBtnEnglishClick(View view) {
        userHelper.lang = "eng";
        userHelper.saveSetting(this);
        this.finish();
        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
    }

    public void onBtnCNClick(View view) {
        userHelper.lang = "cn";
        userHelper.saveSetting(this);
        this.finish();
        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
    }

    @Override
    public void onLaunchFragmentInteraction(Uri uri) {

    }

    @Override
    public void onLoginFragmentInteraction(Uri uri) {

    }

    /**
     * Runs after Utils.checkReachability. On failure it falls back to the login form; otherwise it
     * builds and sends the stored-credentials login.
     */
    class ReachabilityCallback implements Utils.ReachabilityCallBack {
        @Override
        public void onReachability(boolean isReachable, String ip, int port) {
            if (!isReachable) {
                Utils.ToastMSG(LaunchActivity.this, "无法连接服务器  " + userHelper.hostName + ":" + userHelper.port);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                LoginFragment loginFragment = new LoginFragment();
                fragmentTransaction.replace(android.R.id.content, loginFragment, "FRAGMENT_LOGIN");
                fragmentTransaction.commit();
                return;
            }
            if (userHelper.useSSL) {
                if (userHelper.hostName.startsWith("http://"))
                    userHelper.hostName = userHelper.hostName.replace("http://", "https://");
                else
                if (!userHelper.hostName.startsWith("https://"))
                    userHelper.hostName = "https://" + userHelper.hostName;
            }
            else {
                if (userHelper.hostName.startsWith("https://"))
                    userHelper.hostName = userHelper.hostName.replace("https://", "http://");
                else
                if (!userHelper.hostName.startsWith("http://"))
                    userHelper.hostName = "http://" + userHelper.hostName;
            }
            HttpRequest httpRequest;

            if (userHelper.port.length() > 0)
                httpRequest = new HttpRequest(userHelper.hostName + ":" + userHelper.port);
            else
                httpRequest = new HttpRequest(userHelper.hostName);
            httpRequest.setPath("/ls");
            // The body carries opr "c", the stored credentials, an empty id and the device code.
            // macCode may create that code and call saveSetting, but the base URL was already
            // fixed above.
            Map<String, Object> content = new HashMap<>();
            content.put("opr", "c");
            content.put("username", userHelper.nickName);
            content.put("ps", userHelper.passWord);
            content.put("id", "");
            content.put("mac", userHelper.macCode(LaunchActivity.this));
            httpRequest.setContent(content);
            HttpNetWork.getString(httpRequest, LaunchActivity.this, new loginResultCallback(), 0);
        }
    }

    /**
     * Only the exact string "1" counts as a successful login. Any other reply, including error
     * text, shows the login form again.
     */
    class loginResultCallback implements HttpNetWork.StringCallBack {
        @Override
        public void onRequestComplete(String result, int tag) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (result.equals("1")){
                LaunchFragment launchFragment = new LaunchFragment();
                fragmentTransaction.replace(android.R.id.content, launchFragment, "FRAGMENT_LAUNCH");
                fragmentTransaction.commit();
            }
            else {
                LoginFragment loginFragment = new LoginFragment();
                fragmentTransaction.replace(android.R.id.content, loginFragment, "FRAGMENT_LOGIN");
                fragmentTransaction.commit();
            }
        }
    }
}
