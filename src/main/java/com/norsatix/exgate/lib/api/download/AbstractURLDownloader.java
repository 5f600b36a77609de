/*
 * Downloads one URL to a local file on a background thread while a progress dialog runs on the UI
 * thread. onPreExecute shows the dialog, and doInBackground calls downloadFile. downloadFile
 * builds one HTTP client on first use, sends a GET with the stored user agent and copies the body
 * into the file from prepareDownloadFile, publishing percentages when the content length is known.
 * onPostExecute dismisses the dialog and passes the path to the context if it implements
 * Downloader. Cancelling the dialog cancels the task, and onCancelled dismisses it instead.
 */
package com.norsatix.exgate.lib.api.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.norsatix.exgate.lib.proxy.configurator.ProxySetting;
import com.norsatix.exgate.lib.proxy.configurator.WebViewProxyConfigurator;
import com.norsatix.http_client.CookieManager;
import com.norsatix.http_client.HTTPClient;
import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;
import com.norsatix.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

abstract public class AbstractURLDownloader extends AsyncTask<String, Integer, String> implements DialogInterface.OnCancelListener {

    protected Context context;
    protected String url;
    private String mimeType = null;
    /**
     * -1 means the length is unknown; any value below 1 switches the dialog to a spinner and
     * suppresses percentage updates.
     */
    private long contentLength = -1;
    private ProgressDialog progressDialog = null;
    /**
     * The last published percentage, kept so showProgressDialog starts the bar at this value; it
     * is 0 before any update.
     */
    private int progress = 0;
    private String userAgent;
    /**
     * Created on the first download by ensureHTTPClient and reused by later calls on this
     * instance.
     */
    private HTTPClient httpClient = null;

    /**
     * Leaves mimeType null and contentLength at -1, so a downloader built this way always shows a
     * spinner.
     */
    public AbstractURLDownloader(Context context, String url, String userAgent) {
        this.context = context;
        this.url = url;
        this.userAgent = userAgent;
    }

    /**
     * Shown for any failure other than an HTTP error status, and whenever downloadFile yields no
     * path.
     */
    abstract protected String getFileDownloadErrorMessage();

    abstract protected CookieManager createCookieManager();

    /**
     * Receives a status code of 400 or above; the returned text becomes the exception message
     * shown to the user.
     */
    abstract protected String getMessageWhenInvalidResponse(int responseCode);

    public AbstractURLDownloader(Context context, String url, String mimeType, long contentLength, String userAgent) {
        this.context = context;
        this.url = url;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
        this.userAgent = userAgent;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Interrupts the background thread; the copy loop also checks isCancelled after each read
        // and stops.
        this.cancel(true);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls this instead of onPostExecute after a cancel, so Downloader is not
        // notified of a cancelled download.
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        progressDialog.dismiss();
        // Only a context that implements Downloader is notified; a null path means the failure was
        // already reported through showMessage.
        if (filePath != null && context instanceof Downloader) {
            ((Downloader) context).onDownloadFinish(url, mimeType, filePath);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(getProgressDialogTitle());
        progressDialog.setMessage(getProgressDialogMessage());

        if (isContentLengthInvalid()) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);

        progressDialog.setMax(100);
        progressDialog.setProgress(progress);
        progressDialog.show();
    }

    /**
     * Example: the three-argument constructor leaves -1, so this is true; a known length of
     * 4,000,000 gives false and a horizontal bar from 0 to 100.
     */
    private boolean isContentLengthInvalid() {
        return contentLength < 1;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value is used, because downloadFile publishes one percentage per chunk.
        progress = values[0];
        progressDialog.setProgress(progress);
    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("EXGATE_LIB", "Download URL is: " + url);
        Log.d("EXGATE_LIB", "Download file mime type is: " + mimeType);
        Log.d("EXGATE_LIB", "Download file content length is: " + contentLength);

        String filePath = null;
        // This runs off the UI thread, so showMessage implementations are called from the
        // background thread here.
        try {

            filePath = downloadFile(url);

        } catch (InvalidResponseException e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
            showMessage(e.getMessage());
            return null;
        } catch (Exception e) {

            String defaultErrorMessage = getFileDownloadErrorMessage();
            Log.e("EXGATE_LIB", defaultErrorMessage, e);
            // A failed host lookup also has its full stack trace written to the log as one string.
            if (e instanceof UnknownHostException) {
                StringWriter error = new StringWriter();
                e.printStackTrace(new PrintWriter(error));
                Log.e("EXGATE_LIB", error.toString());
            }
            showMessage(defaultErrorMessage);
            return null;
        }

        Log.d("EXGATE_LIB", "Download file path is: " + filePath);
        if (filePath == null) {
            showMessage(getFileDownloadErrorMessage());
            return null;
        }

        return filePath;
    }

    private void ensureHTTPClient() {
        if (this.httpClient != null) {
            return;
        }
        this.httpClient = createHTTPClient();
    }

    /**
     * Routes traffic through the HTTP proxy that WebViewProxyConfigurator currently reports, if
     * any, and turns on cookies. Assigning CookieManager.instance sets a static field, so this
     * downloader's manager replaces whatever manager was set there before.
     */
    private HTTPClient createHTTPClient() {
        HTTPClient.Config config = new HTTPClient.Config();
        ProxySetting currentSetting = WebViewProxyConfigurator.Companion.getCurrentSetting();
        if (currentSetting != null) {
            config.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(currentSetting.getHost(), currentSetting.getPort()));
        }
        config.useCookieManager = true;
        CookieManager.instance = createCookieManager();
        return new HTTPClient(config);
    }

    private String downloadFile(String downloadURL) throws Exception {

        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        ensureHTTPClient();
        Request request = new Request(downloadURL, "GET");
        request.addHeader("User-Agent", this.userAgent);

        List<String> fileList = new ArrayList<>();

        Response response = httpClient.call(request);
        // Statuses of 400 and above end the download with the subclass's message. Lower statuses
        // are written to the file.
        if (response.getStatusCode() >= 400) {
            throw new InvalidResponseException(getMessageWhenInvalidResponse(response.getStatusCode()));
        }

        // The file is opened only after the status check, so an error response leaves any earlier
        // file untouched.
        File file = prepareDownloadFile(mimeType);

        try {
            in = new BufferedInputStream(response.getBody().asInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            // Each read takes up to 1 MiB.
            byte buf[] = new byte[1024 * 1024];
            int totalSize = 0;
            int read;
            while (true) {
                if (-1 == (read = in.read(buf))) {
                    break;
                }
                // Cancellation is checked after a read but before the write, so the chunk just
                // read is dropped; bytes already written stay in the file and are flushed below.
                if (isCancelled()) {
                    break;
                }
                out.write(buf, 0, read);

                totalSize += read;
                String message = totalSize + "bytes.";
                if (!isContentLengthInvalid()) {
                    // Example: with contentLength 4,000,000 and a first chunk of 1,048,576 bytes,
                    // 1048576 / 4000000 * 100 = 26.2, which truncates to 26.
                    int progress = (int) ((double) totalSize / contentLength * 100);
                    message += "(" + progress + "%)";
                    publishProgress(progress);
                }
                Log.d("EXGATE_LIB", "Downloaded " + message);
            }
            out.flush();
            // The path is recorded only when the loop ends without an exception; on an exception
            // the finally block closes both streams and the exception reaches doInBackground.
            fileList.add(file.getPath());
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return fileList.size() == 0 ? null : fileList.get(0);
    }

    /**
     * The default ignores mimeType and uses one fixed name in the app's internal files directory,
     * so each download overwrites the last; subclasses can override this to choose the file.
     */
    protected File prepareDownloadFile(String mimeType) {
        return new File(context.getFilesDir(), "downloadedFile");
    }

    abstract protected String getProgressDialogTitle();

    abstract protected String getProgressDialogMessage();

    /**
     * Receives the text from getFileDownloadErrorMessage or from getMessageWhenInvalidResponse.
     */
    abstract protected void showMessage(String message);

    /**
     * Marks an HTTP error status so that doInBackground can tell it apart from connection and file
     * errors.
     */
    private static class InvalidResponseException extends IOException {
        InvalidResponseException(String message) {
            super(message);
        }
    }

}
