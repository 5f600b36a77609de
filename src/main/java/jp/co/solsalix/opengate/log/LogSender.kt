/*
 * Collects the app's log directory into one zip and delivers it. send() builds the zip
 * synchronously, then runs a coroutine on the main dispatcher. When the uploader reports
 * client-logs available, the zip is uploaded; otherwise it goes to a mail app as an attachment. A
 * failed upload also takes the mail path.
 */
package jp.co.solsalix.opengate.log

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import com.norsatix.exgate.R
import com.norsatix.exgate.lib.api.context.exgate
import com.norsatix.exgate.lib.api.upload.Uploader

import java.io.File

import jp.co.solsalix.opengate.ui.util.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.zeroturnaround.zip.ZipUtil

class LogSender(private val context:Context) {

    private val job = Job()
    private val coroutineScope = CoroutineScope(job + Dispatchers.Main)

    private val uploader = Uploader(context)

    fun send() {
        // A null zip means a toast has already been shown, so nothing is sent.
        val zipFile = createZipFile() ?: return

        coroutineScope.launch {
            if (!uploader.available(DEST_DIR_NAME)) {
                sendByIntent(zipFile)
            } else {
                upload(zipFile)
            }
        }
    }

    private suspend fun upload(zipFile:File) {
        // A failed upload falls back to the mail share too.
        if (!uploader.upload(
            zipFile.absolutePath,
            context.exgate.terminalId.value,
            DEST_DIR_NAME
        )) {
            sendByIntent(zipFile)
        }
    }

    /**
     * Returns null with a toast when files/logs is missing, is not a directory, or is empty.
     * Otherwise it packs that directory into files/temp/logs.zip.
     */
    private fun createZipFile():File? {
        val logDirectory = File(context.filesDir,"logs")
        if (!(logDirectory.exists() && logDirectory.isDirectory)) {
            context.toast.show(R.string.msgLogsDirNotExist)
            return null
        }

        val files = logDirectory.listFiles()
        if(files.isEmpty()) {
            context.toast.show(R.string.msgLogsNotExists)
            return null
        }

        val logZipFile = File(context.filesDir,"temp/logs.zip")
        // The old zip is deleted first so the pack writes a fresh archive, and the temp parent
        // directory is created if it is absent.
        if(logZipFile.exists()) {
            logZipFile.delete()
        }

        if (!logZipFile.parentFile.exists()) {
            logZipFile.parentFile.mkdirs()
        }

        ZipUtil.pack(logDirectory,logZipFile)
        return logZipFile
    }

    private fun sendByIntent(zipFile:File){
        // This authority must match a FileProvider declared for this app whose paths cover the
        // temp directory, or getUriForFile throws.
        val fileUri: Uri = FileProvider.getUriForFile(
            context,
            "jp.oneoffice.safegate.provider",
            zipFile
        )

        // The subject and the body are both formatted with the app name.
        val subject:String = context.getString(
            R.string.msgMailSubjectLogs,
            context.getString(com.norsatix.log.R.string.app_name))

        val message:String = context.getString(
            R.string.msgMailBodyLogs,
            context.getString(com.norsatix.log.R.string.app_name))
        sendMailIntent(
            subject,
            arrayListOf(message),
            arrayListOf(fileUri)
        )
    }

    private fun sendMailIntent(subject:String,bodies:ArrayList<String>,attachmentFileUris:ArrayList<Uri>){
        // SEND_MULTIPLE with an rfc822 type offers mail apps and carries the attachment list in
        // EXTRA_STREAM.
        val mailIntent =Intent(Intent.ACTION_SEND_MULTIPLE).apply{
            type = "message/rfc822"
            putExtra(Intent.EXTRA_SUBJECT,subject)
            putExtra(Intent.EXTRA_TEXT,bodies)
            putParcelableArrayListExtra(Intent.EXTRA_STREAM,attachmentFileUris)
        }
        context.startActivity(mailIntent)
    }
    companion object {
        const val DEST_DIR_NAME = "client-logs"
    }
}
