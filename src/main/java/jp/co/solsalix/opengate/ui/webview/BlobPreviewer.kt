/*
 * Previews a blob URL from a WebView by having page JavaScript fetch the blob, waiting for it to
 * appear as a temporary file, uploading that file and opening a delivery URL for it in a new
 * window. run() drives these steps in order on the main dispatcher, showing the progress dialog
 * throughout and closing it in finally. saveBlob() sets processId, which keys the temporary file
 * lookup, names the uploaded file and builds the delivery URL, so upload() and show() must come
 * after it. Cancelling the dialog cancels the shared job and with it the running coroutine.
 */
package jp.co.solsalix.opengate.ui.webview

import android.content.Context
import android.webkit.WebView

import com.norsatix.exgate.R
import com.norsatix.exgate.lib.api.context.exgate
import com.norsatix.exgate.lib.api.temporaryfile.TemporaryFile
import com.norsatix.exgate.lib.api.temporaryfile.TemporaryFiles
import com.norsatix.exgate.lib.api.upload.Uploader
import com.norsatix.exgate.lib.api.utils.ResourceUtils
import com.norsatix.log.Log

import java.util.UUID

import jp.co.solsalix.opengate.ui.util.ProgressDialogWrapper
import jp.co.solsalix.opengate.ui.util.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class BlobPreviewer(private val urlString: String, private val webView: WebView) {
    private val context: Context
        get() = webView.context
    private var uploader: Uploader = Uploader(this.context)
    private var temporaryFile: TemporaryFile? = null
    private lateinit var processId: String
    private val saveComplete: Boolean
        get() = this.temporaryFile?.saveComplete == true
    private val job: Job = Job()
    private val coroutineScope: CoroutineScope = CoroutineScope(job + Dispatchers.Main)
    private val progressDialog: ProgressDialogWrapper = ProgressDialogWrapper(
        this.context,
        context.getString(R.string.msgPreparingPreview)
    ) {
        // Cancelling job cancels every coroutine in coroutineScope, including an active run(),
        // whose finally block still closes the dialog.
        coroutineScope.launch {
            job.cancelAndJoin()
        }
    }

    fun run() {
        this.coroutineScope.launch {
            this@BlobPreviewer.progressDialog.show()

            try {
                if (!this@BlobPreviewer.available()) {
                    this@BlobPreviewer.showError("ERROR_UPLOADER_UNAVAILABLE")
                    return@launch
                }
                this@BlobPreviewer.saveBlob()

                // False here means the temporary file ended with an error; showError() then maps
                // its errorDescription, or shows nothing if there is none.
                if (!saveComplete) {
                    this@BlobPreviewer.showError()
                    return@launch
                }

                if (!this@BlobPreviewer.upload()) {
                    this@BlobPreviewer.showError("ERROR_UPLOADER_UNAVAILABLE")
                    return@launch
                }
                this@BlobPreviewer.show()
            } finally {
                this@BlobPreviewer.progressDialog.close()
            }
        }
    }

    private suspend fun available(): Boolean {
        val destDirName = this.context.exgate.fileDeliverer.destDirName.value
        return this.uploader.available(destDirName)
    }

    private suspend fun saveBlob() {
        this.processId = UUID.randomUUID().toString()

        // The script defines the function that the next call invokes, so it must be evaluated
        // first on the same WebView.
        this.defineFetchAndSendBlobToWebView()

        // JSONObject.quote turns the URL into an escaped JavaScript string literal; the UUID
        // processId needs no escaping inside single quotes.
        this.webView.evaluateJavascript(
            "exgate.fetchAndSendBlobToWebView('" + this.processId + "', " + JSONObject.quote(this.urlString) + ", " + this.maxFileSize + ");",
            null)

        // Wait until the save is complete.
        withContext(Dispatchers.IO) {
            var temporaryFile: TemporaryFile? = null

            // Polls every 100 ms until a file exists for processId and has either finished saving
            // or failed. It has no other exit, but delay is cancellable, so cancelling the job
            // ends the wait.
            while (temporaryFile == null || (!temporaryFile.saveComplete && !temporaryFile.error)) {
                temporaryFile = TemporaryFiles.get(this@BlobPreviewer.processId)
                delay(100)
            }

            this@BlobPreviewer.temporaryFile = temporaryFile

            if (temporaryFile.saveComplete) {
                Log.d("EXGATE_LIB", "Blob saved to path: " + temporaryFile.path)
            }
            if (temporaryFile.error) {
                Log.d("EXGATE_LIB", "Error saving blob. Error description: " + temporaryFile.errorDescription)
            }
        }
    }

    private fun defineFetchAndSendBlobToWebView() {
        val fetchScript = ResourceUtils.getAssetAsString(this.webView.context, "fetch-and-send-blob-to-web-view.js")
        this.webView.evaluateJavascript(fetchScript, null)
    }

    private suspend fun upload(): Boolean {
        // With no temporary file there is nothing to upload, so this reports failure.
        val temporaryFile = this.temporaryFile ?: return false
        val destDirName = this.context.exgate.fileDeliverer.destDirName.value

        if (!this.uploader.upload(temporaryFile.path, this.processId, destDirName)) {
            return false
        }
        Log.d("EXGATE_LIB", "Blob uploaded. File name is: " + this.processId)
        return true
    }

    private fun show() {
        val temporaryFile = this.temporaryFile ?: return
        val fileDeliverer = this.context.exgate.fileDeliverer
        // The URL points at the file uploaded under processId and carries its MIME type.
        val urlString = fileDeliverer.createUrlToFile(this.processId, temporaryFile.mimeType)

        this.webView.openUrlInNewWindow(urlString)
    }

    private fun showError() {
        val errorDescription = this.temporaryFile?.errorDescription ?: return
        this.showError(errorDescription)
    }

    private fun showError(errorCode: String) {
        this.context.toast.show(this.getErrorMessage(errorCode))
    }

    /**
     * For ERROR_SIZE_TOO_LARGE the limit is shown in whole MB by integer division; for example,
     * 10485760 bytes becomes 10.
     */
    private fun getErrorMessage(errorCode: String): String {
        return when (errorCode) {
            "ERROR_SIZE_TOO_LARGE" ->
                String.format(context.getString(R.string.msgBlobTooLarge), this.maxFileSize / 1024 / 1024)

            "ERROR_UPLOADER_UNAVAILABLE" ->
                context.getString(R.string.msgBlobPreviewUnavailable)

            "ERROR_OTHERS" ->
                context.getString(R.string.msgReadingBlob)

            else ->
                context.getString(R.string.msgUnknownError)
        }
    }

    private val maxFileSize: Long
        get() = this.context.exgate.uploader.maxFileSize.value
}
