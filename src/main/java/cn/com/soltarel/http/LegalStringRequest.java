/*
 * Volley string request that sends a Cookie header. The headers map starts empty, setCookie fills
 * it, and Volley reads it through getHeaders when the request is sent, so setCookie must be called
 * before the request is queued.
 */
package cn.com.soltarel.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Legal字符串请求，可以设置Cookie
 */

public class LegalStringRequest extends StringRequest {
    /**
     * Holds only the Cookie entry when setCookie has been called; otherwise no extra headers are
     * sent.
     */
    private Map<String, String> mHeaders;

    public LegalStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mHeaders = new HashMap<String, String>(1);
    }

    public LegalStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        mHeaders = new HashMap<String, String>(1);
    }

    public void setCookie(String cookie) {
        mHeaders.put("Cookie", cookie);
    }

    /**
     * Returns the live map rather than a copy, so a later setCookie before dispatch still takes
     * effect.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }
}
