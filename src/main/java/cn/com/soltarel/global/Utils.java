/*
 * Static helpers used across the app: a background TCP reachability probe that reports back on the
 * main thread, toasts, manifest meta-data lookup, an MD5 hex digest, a connectivity check, logging
 * and a runtime permission check. appContext is state the helpers share: ToastMSG and isOnline
 * store the application context, and ToastMSGHandler shows its toast with it, so one of those two
 * must have run before ToastMSGHandler is used.
 */
package cn.com.soltarel.global;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 全局工具
 */

public class Utils {
    /**
     * Network timeout in milliseconds.
     */
    public static final int OUT_TIME = 5000;

    /**
     * The application's Context, kept from the Contexts handed to isOnline and ToastMSG, for
     * ToastMSGHandler.
     */
    private static Context appContext;

    public interface ReachabilityCallBack {
        public void onReachability(boolean isReachable, String ip, int port);
    }

    /**
     * Tries a TCP connection to host:port off the main thread; the callback runs on the main
     * thread. A timeout of 0 means OUT_TIME.
     */
    public static void checkReachability(Context context, final String host, final int port, int timeout,
                                         final ReachabilityCallBack callBack) {
        // Any timeout of zero or below falls back to OUT_TIME; for example, 0 gives 5000 ms and
        // 2000 stays 2000 ms.
        final int outTime = timeout > 0 ? timeout : OUT_TIME;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable;
                // Try-with-resources closes the socket whether or not connect succeeds; any
                // failure, such as an unknown host, a refused port or a timeout, counts as
                // unreachable.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), outTime);
                    reachable = true;
                } catch (Exception e) {
                    reachable = false;
                }
                final boolean isReachable = reachable;
                // The result is posted to the main looper, so the callback may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onReachability(isReachable, host, port);
                    }
                });
            }
        }).start();
    }

    public static void ToastMSG(Context context, String msg) {
        appContext = context.getApplicationContext();
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * ToastMSG from any thread.
     */
    public static void ToastMSGHandler(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getMetaValue(Context context, String key) {
        try {
            // Reads the key from the application's manifest meta-data; an absent key gives null
            // from Bundle.getString.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String MD5(String text) {
        try {
            // MD5 yields 16 bytes, so the result is 32 lowercase hex characters; a failure to get
            // the digest is rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as unsigned with a leading zero: 10 becomes "0a" and -1
                // becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isOnline(Context context) {
        appContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * True when permission is granted; else asks for it and returns false.
     */
    public static boolean checkStorage(String permission, Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The user's answer arrives later in the activity's onRequestPermissionsResult under
        // requestCode, so false here means "asked", not "denied".
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
