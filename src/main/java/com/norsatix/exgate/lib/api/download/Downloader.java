/*
 * Callback that a context implements to receive the URL, MIME type and local path of a finished
 * download.
 */
package com.norsatix.exgate.lib.api.download;

public interface Downloader {

    void onDownloadFinish(String url, String mimeType, String filePath);

}
