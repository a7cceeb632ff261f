package cn.com.soltarel.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of HttpNetWork's request queue.
 */

public class LegalHurlStack extends HurlStack {
}
