/*
 * Tests the network helper's string, JSON, download and upload calls against a local HTTP server
 * started before each test. The server handler records the query, Cookie, Content-Type and body of
 * the latest request into seen, then replies by path. Each callback writes into the shared result
 * array, and the test polls TestHelper.waitFor until result[0] is set, so result[0] must be reset
 * to null before it is reused. The last test goes offline through the shadow ConnectivityManager,
 * where the helper answers at once.
 */
package cn.com.soltarel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import cn.com.soltarel.TestHelper;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The network helper against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpNetWorkTest {
    /**
     * Keys are "query", "cookie", "type" and "body"; every request overwrites them, so only the
     * most recent request can be checked.
     */
    private final Map<String, String> seen = new HashMap<>();
    private HttpServer server;
    private String base;
    private Activity activity;
    /**
     * Slot 0 gets the reply text, JSON object or saved file name; slot 1 gets the code the string
     * callback hands back.
     */
    private final Object[] result = new Object[2];

    @Before
    public void setUp() throws Exception {
        server = TestHelper.server("/", exchange -> {
            seen.put("query", exchange.getRequestURI().getRawQuery());
            seen.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            try (InputStream in = exchange.getRequestBody()) {
                seen.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String path = exchange.getRequestURI().getPath();
            // "missing" is checked before "fail": "/files/missing.txt" gives 404, "/fail" gives
            // 500, "/a.json" gives 200 with {"success_result":true}, and "/text" gives 200 with
            // "回复 /text".
            TestHelper.reply(exchange, path.contains("missing") ? 404 : path.contains("fail") ? 500 : 200,
                    path.endsWith(".json") ? "{\"success_result\":true}" : "回复 " + path);
        });
        base = "127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops without delay so that each test starts with its own server.
        server.stop(0);
    }

    /**
     * Every request carries name="张 三", which the tests expect on the wire as
     * name=%E5%BC%A0+%E4%B8%89: UTF-8 bytes percent-escaped and the space sent as "+".
     */
    private HttpRequest request(String path) {
        HttpRequest request = new HttpRequest(base);
        request.setPath(path);
        Map<String, Object> content = new HashMap<>();
        content.put("name", "张 三");
        request.setContent(content);
        return request;
    }

    private HttpNetWork.StringCallBack stringCallBack() {
        return (text, code) -> {
            result[0] = text;
            result[1] = code;
        };
    }

    private HttpNetWork.JsonCallBack jsonCallBack() {
        // Only the JSON is kept; result[1] is left as it was.
        return (json, code) -> result[0] = json;
    }

    /**
     * Downloads /files/name into the cache's dl folder with cookie sid=7 and returns the name
     * given to the callback, which the tests expect to be the absolute path on success and "" on
     * failure.
     */
    private String download(String name, boolean checkPermission) throws Exception {
        result[0] = null;
        File dst = new File(activity.getCacheDir(), "dl");
        HttpNetWork.DownloadFile("http://" + base + "/files/" + name, activity, dst.getPath(), "sid=7",
                checkPermission, fileName -> result[0] = fileName);
        TestHelper.waitFor(() -> result[0] != null);
        return (String) result[0];
    }

    /**
     * "a;1;b;2" is read by the assertions as name;value pairs, "extra" is expected under the field
     * formData, and "doc" as the file field's name; calls[0] shows that onPreUpload ran.
     */
    private String upload(String path, String[] calls) throws Exception {
        result[0] = null;
        File file = new File(activity.getCacheDir(), "photo.txt");
        Files.write(file.toPath(), "file bytes".getBytes(StandardCharsets.UTF_8));
        HttpNetWork.uploadFile(activity, "http://" + base + path, file.getPath(), "sid=7", new UploaderTask.UploadCallBack() {
            @Override
            public void onPreUpload() {
                calls[0] = "pre";
            }

            @Override
            public void onUploadComplete(String reply) {
                result[0] = reply;
            }
        }, "a;1;b;2", "extra", "doc");
        TestHelper.waitFor(() -> result[0] != null);
        return (String) result[0];
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the helper treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void getString_sendsQueryAndHandsOnReply() throws Exception {
        HttpNetWork.getString(request("/text"), activity, stringCallBack(), 3);
        TestHelper.waitFor(() -> result[0] != null);
        assertEquals("回复 /text", result[0]);
        assertEquals(3, result[1]);
        assertEquals("name=%E5%BC%A0+%E4%B8%89", seen.get("query"));
    }

    @Test
    public void getStringWithCookie_sendsCookie() throws Exception {
        HttpNetWork.getString(request("/text"), "sid=7", activity, stringCallBack(), 4);
        TestHelper.waitFor(() -> result[0] != null);
        assertEquals("回复 /text", result[0]);
        assertEquals("sid=7", seen.get("cookie"));
    }

    @Test
    public void requestForJson_postsFormAndParsesReply() throws Exception {
        HttpNetWork.requestForJson(Request.Method.POST, request("/a.json"), activity, jsonCallBack(), 5);
        TestHelper.waitFor(() -> result[0] != null);
        assertTrue(((JSONObject) result[0]).getBoolean("success_result"));
        assertEquals("name=%E5%BC%A0+%E4%B8%89", seen.get("body"));
        assertTrue(seen.get("type").startsWith("application/x-www-form-urlencoded"));
    }

    @Test
    public void downloadFile_savesIntoDstWithCookie() throws Exception {
        String path = download("a.txt", false);
        // The saved file takes its name from the URL, inside the dst folder.
        assertEquals(new File(activity.getCacheDir(), "dl/a.txt").getAbsolutePath(), path);
        assertEquals("回复 /files/a.txt", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals("sid=7", seen.get("cookie"));
    }

    @Test
    public void uploadFile_postsFileFieldsAndCookie() throws Exception {
        String[] calls = new String[1];
        assertEquals("回复 /up", upload("/up", calls));
        assertEquals("pre", calls[0]);
        assertEquals("sid=7", seen.get("cookie"));
        String body = seen.get("body");
        assertTrue(body.contains("name=\"doc\"; filename=\"photo.txt\"") && body.contains("file bytes"));
        assertTrue(body.contains("name=\"a\"") && body.contains("name=\"b\"") && body.contains("\r\n\r\n2\r\n"));
        assertTrue(body.contains("name=\"formData\"") && body.contains("\r\n\r\nextra\r\n"));
    }

    @Test
    public void errors_offlineFailureBadJsonBadDownloadsAndUpload() throws Exception {
        HttpNetWork.getString(request("/fail"), activity, stringCallBack(), 0);
        TestHelper.waitFor(() -> result[0] != null);
        // A 500 reaches the string callback as this error text rather than as the body.
        assertEquals("网络异常：服务器错误", result[0]);
        result[0] = null;
        HttpNetWork.requestForJson(Request.Method.POST, request("/not-json"), activity, jsonCallBack(), 0);
        TestHelper.waitFor(() -> result[0] != null);
        // "/not-json" gets a 200 whose body is not JSON, and the same error text comes back under
        // message_result.
        assertEquals("网络异常：服务器错误", ((JSONObject) result[0]).getString("message_result"));

        // A 404 gives "" and must leave no file behind.
        assertEquals("", download("missing.txt", false));
        assertFalse(new File(activity.getCacheDir(), "dl/missing.txt").exists());
        // A name with an encoded "../" is also expected to give "".
        assertEquals("", download("..%2Fescape.txt", false));
        assertTrue(upload("/fail", new String[1]).startsWith("上传失败"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With checkPermission true and no grant, the call still returns true and asks for
        // WRITE_EXTERNAL_STORAGE; the callback is null because no download is awaited.
        assertTrue(HttpNetWork.DownloadFile("http://" + base + "/files/b.txt", activity, "dl", "", true, null));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the same kind of call downloads into dl.
        assertTrue(download("b.txt", true).endsWith("dl/b.txt"));

        goOffline();
        HttpNetWork.getString(request("/text"), activity, stringCallBack(), 0);
        // No waitFor: offline, the callback is expected to run before getString returns, replacing
        // the path left in result[0].
        assertEquals("网络未连接", result[0]);
        HttpNetWork.requestForJson(Request.Method.POST, request("/a.json"), activity, jsonCallBack(), 0);
        assertFalse(((JSONObject) result[0]).getBoolean("success_result"));
        // Offline, DownloadFile reports false instead of starting.
        assertFalse(HttpNetWork.DownloadFile("http://" + base + "/files/c.txt", activity, "dl", "", false, null));
    }
}
