// Reads a blob: URL of the page and sends it to the app (exgateBlobInterface): first its MIME
// type, then its bytes in Base64 chunks, the last one with end set; or an error code:
// ERROR_SIZE_TOO_LARGE over maxFileSize (bytes; 0 for no limit), ERROR_OTHERS when it cannot be read.
(function () {
    window.exgate = window.exgate || {};
    var CHUNK = 3 * 256 * 1024; // a multiple of 3, so that each chunk is Base64 of its own

    function send(method, data) {
        exgateBlobInterface[method](JSON.stringify(data));
    }

    window.exgate.fetchAndSendBlobToWebView = function (processId, url, maxFileSize) {
        fetch(url).then(function (response) {
            return response.blob();
        }).then(function (blob) {
            if (maxFileSize > 0 && blob.size > maxFileSize) {
                send('onErrorReceived', {processId: processId, errorCode: 'ERROR_SIZE_TOO_LARGE'});
                return;
            }
            send('onMetaDataReceived', {processId: processId, type: blob.type});
            return blob.arrayBuffer().then(function (buffer) {
                var bytes = new Uint8Array(buffer);
                var offset = 0;
                do {
                    var chunk = bytes.subarray(offset, offset + CHUNK);
                    var binary = '';
                    for (var i = 0; i < chunk.length; i++) {
                        binary += String.fromCharCode(chunk[i]);
                    }
                    offset += CHUNK;
                    send('onDataReceived', {processId: processId, base64Data: btoa(binary), end: offset >= bytes.length});
                } while (offset < bytes.length);
            });
        }).catch(function () {
            send('onErrorReceived', {processId: processId, errorCode: 'ERROR_OTHERS'});
        });
    };
})();
