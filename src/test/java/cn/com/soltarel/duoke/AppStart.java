/*
 * Runs the app under Robolectric with a local login server. It prints each text view of the login
 * screen, signs in through the form and prints the main screen that opens. The server port comes
 * from the system property port, defaulting to 8080, and the form's port field is filled from the
 * port the server actually bound.
 */
package cn.com.soltarel.duoke;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.soltarel.TestHelper;

import com.sun.net.httpserver.HttpServer;

import loginserver.LoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric, the app's host here, starts DuokeApplication and the
 * launcher LaunchActivity, with the login server stand-in on 127.0.0.1 (port: -Dport, 8080; account
 * demo:demo). It prints the login screen, signs in through it and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = LoginServer.start(Integer.getInteger("port", 8080), "demo:demo");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View login = launch.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN").getView();
        System.out.println("== login screen");
        print(login);
        ((EditText) login.findViewById(R.id.edtIP)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.edtPort)).setText(String.valueOf(server.getAddress().getPort()));
        ((EditText) login.findViewById(R.id.edtName)).setText("demo");
        ((EditText) login.findViewById(R.id.edtPsw)).setText("demo");
        login.findViewById(R.id.btnLogin).performClick();
        // Sign-in completes asynchronously, so the test pumps the main looper until the app has
        // started the next activity.
        TestHelper.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = shadowOf(launch).getNextStartedActivity();
        // MainActivity is built from the very intent the app started, so it sees whatever sign-in
        // passed along.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("== main screen");
        print(main.findViewById(android.R.id.content));
        server.stop(0);
    }

    /**
     * Prints every TextView, including subclasses such as EditText and Button, as its class name,
     * text and hint in brackets; it walks groups depth first in child order, and other views print
     * nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + " " + (text.getHint() == null ? "" : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
