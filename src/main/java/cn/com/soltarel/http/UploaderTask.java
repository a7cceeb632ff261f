/*
 * Uploads one local file as a multipart form in the background and passes the server's reply to an
 * optional callback. onPreExecute notifies the callback first, then doInBackground reads the
 * parameters and calls uploadFile, which builds the request with MultipartUtility, adds the file
 * and paired form fields, and joins the response lines. onPostExecute delivers the joined text, or
 * a failure message, to onUploadComplete on the main thread.
 */
package cn.com.soltarel.http;

import android.os.AsyncTask;

import java.io.File;
import java.util.List;

public class UploaderTask extends AsyncTask<String, Void, String> {

    /**
     * Null with the no-argument constructor, in which case both callback notifications are
     * skipped.
     */
    private UploadCallBack callBack=null;

    public interface UploadCallBack {
        public void onPreUpload();
        public void onUploadComplete(String result);
    }

    public UploaderTask() {

    }

    public UploaderTask(UploadCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        // Requires at least four parameters: URL, file path, cookie and formFields; formData and
        // field are optional.
        String url = params[0];
        String filePath = params[1];
        String cookie = params[2];
        String fileName = new File(filePath).getName();
        String formFields = params[3];
        String formData  ="";
        // File part name used when no sixth parameter is given.
        String field = "file1";
        if(params.length>4)
            formData = params[4];
        if(params.length>5)
            field=params[5];

        result = uploadFile(url, filePath, fileName, cookie, formFields, formData, field);
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (callBack != null) {
            callBack.onUploadComplete(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground starts.
        if (callBack != null) {
            callBack.onPreUpload() ;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    private String uploadFile(String url, String filePath, String fileName, String cookie, String formFields,String formData, String field) {
        String result = "";
        try {
            // creates a new multipart upload request
            MultipartUtility uploader = new MultipartUtility(url, "UTF-8",formData, cookie);
            // adds a file field to form
            uploader.addFilePart(field, new File(filePath),fileName);

            // Fields alternate name and value: a;1;b;2 adds a=1 and b=2, while a;1;b adds only a=1
            // because the loop stops when no value follows a name.
            String[] forms = formFields.split(";");
            for (int i = 0; i < forms.length-1; i++) {
                // adds form fields
                uploader.addFormField(forms[i], forms[i+1]);
                // Together with the loop increment this advances two entries per pass, keeping i
                // on a name.
                i++;
            }
            StringBuffer stringBuffer = new StringBuffer();
            // executes multipart upload request
            List<String> serverResponse = uploader.finish();
            // Response lines are joined with no separator between them.
            for (int i=0;i<serverResponse.size();i++) {
                stringBuffer.append(serverResponse.get(i));
            }
            result = stringBuffer.toString();
        } catch (Exception e) {
            // Any exception becomes a message string, so onUploadComplete receives text in both
            // the success and failure cases.
            result = "上传失败" + e;
        }
        return result;
    }
}
