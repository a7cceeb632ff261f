/*
 * Static helpers that send Volley JSON and string requests, start DownloaderTask and UploaderTask,
 * and report every outcome through a callback. All Volley requests share one lazily created
 * RequestQueue built with LegalHurlStack. Each method first checks connectivity; when offline the
 * request methods answer at once with a failure value instead of queuing. Server errors are turned
 * into the same failure shapes, so callers receive success and failure through one callback method
 * keyed by requestCode.
 */
package cn.com.soltarel.http;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import cn.com.soltarel.global.Utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络助手，简化房CallBack调用,统一网络控制
 */

public class HttpNetWork {
    /**
     * Built once from the first Context passed in and reused by all later requests.
     */
    private static RequestQueue requestQueue;

    public interface JsonCallBack {
        public void onRequestComplete(JSONObject json, int requestCode);
    }

    public interface StringCallBack {
        public void onRequestComplete(String result, int requestCode);
    }

    /**
     * Not synchronized; requests issued from the main thread keep the single-creation check
     * consistent.
     */
    private static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new LegalHurlStack());
        }
        return requestQueue;
    }

    /**
     * 对象请求
     */
    public static void requestForJson(int method, HttpRequest request, Context context,
                                      final JsonCallBack callBack, final int requestCode) {

        // Offline callers get a synthetic JSON object with success_result false instead of an
        // exception, the same shape used for server errors below.
        if (!Utils.isOnline(context)) {
            try {
                JSONObject jsonObj = new JSONObject("{\"oper\":\"unknow\", \"action\":\"unknow\",\"message_result\":\"网络未连接\",\"success_result\":false }");
                callBack.onRequestComplete(jsonObj, requestCode);
            } catch (JSONException e) {
            }
            return;
        }

        // Reassigning the field is harmless because getRequestQueue returns the existing queue
        // after the first call.
        requestQueue = getRequestQueue(context);

        Utils.logi("Net","request is " + request.toString());

        String url = request.getUrl();
        // The URL and the form-encoded body are kept separate here, unlike getString, which sends
        // everything in the full URL.
        String body = request.toUrlString();

        LegalJsonRequest legalJsonRequest = new LegalJsonRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Utils.logi("response",json.toString());
                callBack.onRequestComplete(json, requestCode);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                JSONObject jsonObj = null;
                try {
                    // Any Volley failure (timeout, HTTP error, parse error) collapses to this one
                    // object, so the cause is not passed to the callback.
                    jsonObj = new JSONObject("{\"oper\":\"unknow\", \"action\":\"unknow\",\"message_result\":\"网络异常：服务器错误\",\"success_result\":false }");
                    callBack.onRequestComplete(jsonObj, requestCode);
                } catch (JSONException e) {
                }
            }
        });
        // Timeout of Utils.OUT_TIME milliseconds with one retry; caching is disabled so every call
        // reaches the server.
        legalJsonRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.OUT_TIME, 1, 1.0f));
        legalJsonRequest.setShouldCache(false);
        requestQueue.add(legalJsonRequest);
    }

    /*
     * 客户端字符串请求
     */
    public static void getString(HttpRequest request, final Activity context,
                                 final StringCallBack callBack, final int requestCode) {
        if (!Utils.isOnline(context)) {
            // The offline message arrives through onRequestComplete like a normal body, so callers
            // must compare the text to tell it apart.
            callBack.onRequestComplete("网络未连接", requestCode);
            return;
        }
        requestQueue = getRequestQueue(context);

        Utils.logi("Net","request is " + request.toString());

        // The three-argument StringRequest constructor issues a GET, so all parameters travel in
        // the full URL.
        String fullUrl = request.getFullUrl();

        try {
            LegalStringRequest stringRequest = new LegalStringRequest(fullUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    Utils.logi("response",result);
                    callBack.onRequestComplete(result, requestCode);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    callBack.onRequestComplete("网络异常：服务器错误", requestCode);
                }
            });

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.OUT_TIME, 1, 1.0f));
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            // Failures while building or queuing the request are shown as a toast and the callback
            // is never called.
            Utils.ToastMSG(context, e.toString());
        }
    }

    /*
     * 服务端字符串请求
     */
    public static void getString(HttpRequest request, String cookie, final Activity context,
                                 final StringCallBack callBack, final int requestCode) {
        if (!Utils.isOnline(context)) {
            callBack.onRequestComplete("网络未连接", requestCode);
            return;
        }
        requestQueue = getRequestQueue(context);

        Utils.logi("Net","request is " + request.toString());
        String fullUrl = request.getFullUrl();
        try {
            LegalStringRequest stringRequest = new LegalStringRequest(
                        fullUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            Utils.logi("response",result);
                            callBack.onRequestComplete(result, requestCode);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            callBack.onRequestComplete("网络异常：服务器错误", requestCode);
                        }
                    });

            // Only difference from the other overload: the cookie is sent as a Cookie header by
            // LegalStringRequest.
            stringRequest.setCookie(cookie);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(Utils.OUT_TIME, 1, 1.0f));
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            Utils.ToastMSG(context, e.toString());
        }
    }

    /**
     * 下载文件
     */
    public static boolean DownloadFile(String url, Activity context, String dst, String cookies, boolean checkPermission, DownloaderTask.DownloadCallBack callBack) {
        // Returns false only when offline; every other path returns true, even when no download
        // starts.
        if (!Utils.isOnline(context)) {
            return false;
        }
        if (checkPermission) {
            if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                Utils.ToastMSG(context, "需要SD卡。");
                // Returns true after the toast even though no task was started.
                return true;
            }
            // When Utils.checkStorage returns false no task starts, yet the method still returns
            // true.
            if (Utils.checkStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE, context, 0)) {
                // Argument order must match DownloaderTask.doInBackground: URL, cookies,
                // destination directory.
                new DownloaderTask(callBack).execute(url, cookies, dst);
            }
        } else
            new DownloaderTask(callBack).execute(url, cookies, dst);
        return true;
    }

    /**
     * 文件上传
     * url 服务器URL
     * filePath 本地要上传的文件绝对路径
     * formFields 表单字段名与值交替排列，以分号分割
     * field 文件字段名称
     */
    public static void uploadFile(Context context, String url, String filePath, String cookies,
                                  UploaderTask.UploadCallBack callBack, String formFields, String formData, String field) {
        if (!Utils.isOnline(context)) {
            // Offline uploads return silently, so the UploadCallBack is never called.
            return;
        }
        // Argument order must match UploaderTask.doInBackground; formFields is the fourth
        // parameter and is always supplied here.
        new UploaderTask(callBack).execute(url, filePath, cookies, formFields, formData, field);
    }
}
