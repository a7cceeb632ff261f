/*
 * Downloads one file over HTTP GET in the background and reports the saved path to an optional
 * callback. doInBackground takes the URL, cookie and target directory, and names the target file
 * after the URL's last path segment. It refuses names that resolve outside that directory, deletes
 * any old copy and calls downloadFile to stream the body to disk. The resulting path, or an empty
 * string on any failure, reaches onPostExecute, which AsyncTask runs on the main thread and which
 * passes it to the DownloadCallBack.
 */
package cn.com.soltarel.http;

import android.os.AsyncTask;
import android.util.Log;

import cn.com.soltarel.global.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/*
 * 下载任务
 */

public class DownloaderTask extends AsyncTask<String, Void, String> {

    /**
     * Receives the absolute saved path on success, or an empty string when the directory, name,
     * request or write failed.
     */
    public interface DownloadCallBack {
        public void onDownloadComplete(String fileName);
    }

    private static final int BUFFER_SIZE = 4096;
    /**
     * Stays null with the no-argument constructor, in which case onPostExecute delivers the result
     * nowhere.
     */
    private DownloadCallBack callBack = null;

    public DownloaderTask() {

    }

    public DownloaderTask(DownloadCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Downloads a file from a URL
     *
     * @param fileURL   HTTP URL of the file to be downloaded
     * @param saveFilePath path of the file to save to
     * @param cookie    value of the Cookie request header
     * @throws IOException
     */
    public void downloadFile(String fileURL, String saveFilePath, String cookie)
            throws IOException {
        // Opens the connection, sends the cookie and follows redirects; getResponseCode below is
        // what actually sends the request.
        URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setAllowUserInteraction(false);
        httpConn.setInstanceFollowRedirects(true);
        httpConn.setRequestProperty("content-type", "binary/data");
        httpConn.setRequestProperty("Cookie", cookie);
        httpConn.setRequestMethod("GET");
        int responseCode = httpConn.getResponseCode();

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName = "";
            String disposition = httpConn.getHeaderField("Content-Disposition");
            String contentType = httpConn.getContentType();
            int contentLength = httpConn.getContentLength();
            if (disposition != null) {
                int index = disposition.indexOf("filename=");
                // The check is > 0, so a header that begins with "filename=" at index 0 leaves the
                // name empty.
                if (index > 0) {
                    // Skips the nine characters of filename= plus an opening quote and drops the
                    // last character as the closing quote, so attachment; filename="a.pdf" gives
                    // a.pdf.
                    fileName = disposition.substring(index + 10,
                            disposition.length() - 1);
                }
            } else {
                // extracts file name from URL
                fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
                        fileURL.length());
            }

            // Turns percent escapes into characters, so a%20b.pdf becomes a b.pdf.
            fileName = URLDecoder.decode(fileName, "UTF-8");
            System.out.println("Content-Type = " + contentType);
            System.out.println("Content-Disposition = " + disposition);
            System.out.println("Content-Length = " + contentLength);
            System.out.println("fileName = " + fileName);

            // opens input stream from the HTTP connection
            BufferedInputStream inputStream = new BufferedInputStream(httpConn.getInputStream());

            // opens an output stream to save into file
            FileOutputStream outputStream = new FileOutputStream(saveFilePath);

            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Copies at most 4096 bytes per read until read returns -1 at end of stream, writing
            // only the bytesRead actually filled.
            while ((bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

            System.out.println("File downloaded");
        } else {
            // A non-200 reply writes no file and throws nothing, so doInBackground detects the
            // failure only by the file being absent.
            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
        }
        httpConn.disconnect();
    }

    @Override
    protected String doInBackground(String... params) {
        String filePath = "";
        // Parameters arrive in the order HttpNetWork.DownloadFile passes them: URL, cookie,
        // destination directory.
        String fileURL = params[0];
        String cookie=params[1];
        String dst = params[2];
        String fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1);
        File downDir = null;
        try {
            // Decoding can turn %2F or ..%2F into real path separators, which is why the resolved
            // file is checked against the directory below.
            fileName=URLDecoder.decode(fileName,"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        Log.i("tag","fileName="+fileName);
        try {
            downDir=new File(dst);
            if (!downDir.exists()) downDir.mkdirs();
            // Checked again after mkdirs because creation can fail, for example when no storage is
            // mounted.
            if(!downDir.exists()) {
                Utils.ToastMSGHandler("没有找到存储器，下载失败");
                return "";
            }
            File saveFile = new File(downDir,fileName);
            // Rejects names such as ../x that resolve to a path outside dst.
            if (!isInsideDir(downDir, saveFile)) {
                Log.i("err","invalid file name: "+fileName);
                return "";
            }
            String saveFilePath = saveFile.getAbsolutePath();
            // The old copy is deleted first so that the existence check after the download only
            // succeeds for a freshly written file.
            if(saveFile.exists()) saveFile.delete();
            downloadFile(fileURL, saveFilePath , cookie);
            // The old file is gone, so a file there now is the download; a reply other than 200
            // leaves none and "" is returned.
            if (saveFile.exists()) filePath=saveFilePath;
        } catch (IOException ex) {
            Log.i("err",ex.getMessage());
            Utils.ToastMSGHandler("权限未设置，请设置权限");
        }
        return filePath;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // Appending the separator keeps /sd/dl from matching /sd/dl2/x, since only paths beginning
        // /sd/dl/ pass.
        if (!base.endsWith(File.separator)) base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String fileName) {
        super.onPostExecute(fileName);
        // Runs on the main thread after doInBackground returns, so the callback may touch views.
        if (callBack != null) {
            callBack.onDownloadComplete(fileName);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
