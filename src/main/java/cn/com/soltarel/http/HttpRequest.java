package cn.com.soltarel.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求：服务器地址、路径与参数
 */

public class HttpRequest {
    private String base;
    private String path = "";
    private Map<String, Object> content = new HashMap<>();

    /**
     * A base with no scheme gets http://.
     */
    public HttpRequest(String base) {
        this.base = base.startsWith("http://") || base.startsWith("https://") ? base : "http://" + base;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public String getUrl() {
        return base + path;
    }

    /**
     * The content as UTF-8 URL-encoded name=value pairs joined by &amp;.
     */
    public String toUrlString() {
        StringBuilder builder = new StringBuilder();
        try {
            // HashMap order is unspecified, so the pairs may come out in any order; a null value
            // is written as the text "null".
            for (Map.Entry<String, Object> entry : content.entrySet()) {
                if (builder.length() > 0)
                    builder.append('&');
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }
        return builder.toString();
    }

    public String getFullUrl() {
        return getUrl() + "?" + toUrlString();
    }

    @Override
    public String toString() {
        return getFullUrl();
    }
}
