/*
 * Sends a multipart/form-data POST over HttpURLConnection and returns the reply as lines. The
 * constructor opens the connection and starts the body. addFormField and addFilePart each append
 * one part, in the order they are called. finish writes the closing boundary, reads the reply and
 * disconnects. Calls must keep that order, and finish may run only once, since it closes the
 * writer the other methods write through.
 */
package cn.com.soltarel.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data 的 POST 请求
 */

public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    /**
     * Opens the POST with the Cookie header. A non-empty formData goes first, as the field formData.
     */
    public MultipartUtility(String requestURL, String charset, String formData, String cookie)
            throws IOException {
        this.charset = charset;
        // The boundary includes the current time in milliseconds, so it is unlikely to occur
        // inside a part's data.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("Cookie", cookie);
        // getOutputStream connects, so it comes after every setRequestProperty; setting a header
        // after connecting throws IllegalStateException.
        outputStream = httpConn.getOutputStream();
        // Autoflush acts only on println and format, so the methods below flush by hand after
        // appending.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        if (formData != null && formData.length() > 0)
            addFormField("formData", formData);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        // Each part is laid out as dash-dash boundary, its headers, a blank line, the value and a
        // line end.
        writer.append(LINE_FEED).append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile, String fileName) throws IOException {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
        // The writer must be flushed before raw bytes go to outputStream; otherwise buffered
        // header text would land after the file data.
        writer.append(LINE_FEED).flush();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();
        writer.append(LINE_FEED).flush();
    }

    /**
     * Ends the request and returns the reply's lines. A status other than 200 throws IOException.
     */
    public List<String> finish() throws IOException {
        // The trailing "--" after the boundary tells the server that no more parts follow.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();
        int status = httpConn.getResponseCode();
        // Any status other than 200, including other 2xx codes, disconnects and throws.
        if (status != HttpURLConnection.HTTP_OK) {
            httpConn.disconnect();
            throw new IOException("Server returned status " + status);
        }
        List<String> response = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }
}
