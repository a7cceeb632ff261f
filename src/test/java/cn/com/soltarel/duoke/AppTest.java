/*
 * Robolectric tests of the start, sign-in, sign-out and language flows against a local login
 * server that accepts bob with password pw on a free port. Each test seeds the
 * SettingInfoPreferences settings and launches LaunchActivity. It then waits either for the login
 * fragment tagged FRAGMENT_LOGIN or for the activity to start MainActivity and finish. The helpers
 * pump the main looper through TestHelper.waitFor, because connection checks and sign-in complete
 * asynchronously.
 */
package cn.com.soltarel.duoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.soltarel.TestHelper;

import com.sun.net.httpserver.HttpServer;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.net.ServerSocket;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in at start, sign-in, sign-out, language, device code, main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer server;
    private String port;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which is read back into port for the settings
        // and form fields.
        server = LoginServer.start(0, "bob:pw");
        port = String.valueOf(server.getAddress().getPort());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingInfoPreferences", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Writes the account the app reads at start; commit is synchronous, so the values are in place
     * before the activity is built.
     */
    private void saveAccount(String port, String password) {
        prefs.edit().putString("ServerAddress", "127.0.0.1").putString("ServerPort", port)
                .putString("Nickname", "bob").putString("Password", password).commit();
    }

    private static LaunchActivity launch(Intent intent) {
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    private static View loginScreen(LaunchActivity activity) throws Exception {
        // The fragment may be added only after the start-up checks finish, and its view exists
        // only once it is attached, hence the two waits.
        TestHelper.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN") != null);
        Fragment login = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN");
        TestHelper.waitFor(() -> login.getView() != null);
        return login.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String signIn(String port, String password) throws Exception {
        LaunchActivity activity = launch(null);
        View login = loginScreen(activity);
        ((TextView) login.findViewById(R.id.edtIP)).setText("127.0.0.1");
        ((TextView) login.findViewById(R.id.edtPort)).setText(port);
        ((TextView) login.findViewById(R.id.edtName)).setText("bob");
        ((TextView) login.findViewById(R.id.edtPsw)).setText(password);
        // Clearing old toasts makes the wait below react only to this click.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        TestHelper.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
        // Null when MainActivity opened without a toast.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertOpensMain(LaunchActivity activity) throws Exception {
        TestHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so each launch can be checked this way only
        // once.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void start_showsLoginScreenFilledFromSettings() throws Exception {
        // Only port and SSL are saved, so the address field must stay empty while the port and SSL
        // fields show the saved values.
        prefs.edit().putString("ServerPort", "8081").putBoolean("sslSet", true).commit();
        View login = loginScreen(launch(null));
        // A positive screen width shows that start-up initialised ZXingLibrary.
        assertTrue(ZXingLibrary.screenWidthPx > 0);
        assertEquals("", text(login, R.id.edtIP));
        assertEquals("8081", text(login, R.id.edtPort));
        assertTrue(((CheckBox) login.findViewById(R.id.chk_ssl_use)).isChecked());
        assertNotNull(((ImageView) login.findViewById(R.id.image_title)).getDrawable());
    }

    @Test
    public void signInAtStart_savedAccountReachesMainActivity() throws Exception {
        saveAccount(port, "pw");
        assertOpensMain(launch(null));
    }

    @Test
    public void signInAtStart_wrongAccountUnreachableOrBadPortShowLoginScreen() throws Exception {
        // Each of three failing saved accounts leaves the app on the login screen: a wrong
        // password, a port with nothing listening and a port that isn't a number.
        saveAccount(port, "bad");
        loginScreen(launch(null));
        int closed;
        // Binding port 0 and closing the socket at once gives a port that is very likely unused,
        // so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        saveAccount(String.valueOf(closed), "pw");
        loginScreen(launch(null));
        // The refused connection toasts the host and port it tried.
        assertEquals("无法连接服务器  127.0.0.1:" + closed, ShadowToast.getTextOfLatestToast());
        saveAccount("8o", "pw");
        loginScreen(launch(null));
        // The non-numeric port ends in a toast that begins with the error prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("错误："));
    }

    @Test
    public void signIn_goodPasswordSavesAndOpensMainActivity() throws Exception {
        LaunchActivity activity = launch(null);
        View login = loginScreen(activity);
        ((TextView) login.findViewById(R.id.edtIP)).setText("127.0.0.1");
        ((TextView) login.findViewById(R.id.edtPort)).setText(port);
        ((TextView) login.findViewById(R.id.edtName)).setText("bob");
        ((TextView) login.findViewById(R.id.edtPsw)).setText("pw");
        login.findViewById(R.id.btnLogin).performClick();
        assertOpensMain(activity);
        // A successful sign-in saves the typed nickname and port.
        assertEquals("bob", prefs.getString("Nickname", ""));
        assertEquals(port, prefs.getString("ServerPort", ""));
    }

    @Test
    public void signIn_failuresToastTheReason() throws Exception {
        // Three failures in turn: the server's own reason, a reply that doesn't come from a login
        // server, and a port that has been closed.
        assertEquals("wrong password", signIn(port, "bad"));
        // A server that answers /ls with status 200 and an HTML page must be reported with the
        // unknow_server text.
        HttpServer html = TestHelper.server("/ls", exchange -> TestHelper.reply(exchange, 200, "<html>portal</html>"));
        String unknown = RuntimeEnvironment.getApplication().getString(R.string.unknow_server);
        assertEquals(unknown, signIn(String.valueOf(html.getAddress().getPort()), "pw"));
        html.stop(0);
        // After stop, the same port refuses connections.
        assertTrue(signIn(String.valueOf(html.getAddress().getPort()), "pw").startsWith("无法连接服务器"));
    }

    @Test
    public void signOut_resetsServerAndClearsFields() throws Exception {
        prefs.edit().putString("ServerPort", "8081").commit();
        View login = loginScreen(launch(null));
        ((TextView) login.findViewById(R.id.edtIP)).setText("example.org");
        // Sign-out must reset even a just-typed host: it clears the address and nickname and sets
        // the port to 80 in both the settings and the fields.
        login.findViewById(R.id.btnLogout).performClick();
        assertEquals("", prefs.getString("ServerAddress", null));
        assertEquals("80", prefs.getString("ServerPort", null));
        assertEquals("", prefs.getString("Nickname", null));
        assertEquals("", text(login, R.id.edtIP));
        assertEquals("80", text(login, R.id.edtPort));
    }

    @Test
    public void language_switchRestartsInTheOtherLanguage() throws Exception {
        LaunchActivity chinese = launch(null);
        assertEquals("登录", text(loginScreen(chinese), R.id.btnLogin));
        // Switching language finishes this activity and starts a new one; launching from that
        // intent shows the English text.
        loginScreen(chinese).findViewById(R.id.btnEnglish).performClick();
        assertTrue(chinese.isFinishing());
        LaunchActivity english = launch(shadowOf(chinese).getNextStartedActivity());
        assertEquals("Sign in", text(loginScreen(english), R.id.btnLogin));
        loginScreen(english).findViewById(R.id.btnCN).performClick();
        assertEquals("登录", text(loginScreen(launch(shadowOf(english).getNextStartedActivity())), R.id.btnLogin));
        // The chosen language is kept in the lang setting.
        assertEquals("cn", prefs.getString("lang", null));
    }

    @Test
    public void macCode_madeOnceSavedAndSent() throws Exception {
        String[] query = new String[1];
        // Records the query string of the request the app sends at start and answers with 1.
        HttpServer recorder = TestHelper.server("/ls", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            TestHelper.reply(exchange, 200, "1");
        });
        saveAccount(String.valueOf(recorder.getAddress().getPort()), "pw");
        launch(null);
        TestHelper.waitFor(() -> query[0] != null);
        recorder.stop(0);
        String mac = prefs.getString("sc", "");
        // The saved code is eight lowercase hex digits, is sent as the mac parameter and comes
        // back unchanged from userHelper.macCode, so it is made once and then reused.
        assertTrue(mac.matches("[0-9a-f]{8}"));
        assertTrue(query[0].contains("mac=" + mac));
        assertEquals(mac, userHelper.macCode(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void mainScreen_showsWhoIsSignedInWhere() {
        saveAccount("8080", "pw");
        // Built without a server: the main screen reads only the saved settings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("bob @ 127.0.0.1:8080", text(main.findViewById(android.R.id.content), R.id.tv_user));
    }
}
