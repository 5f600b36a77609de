// Sends a chosen file's name and size, and the page's URL, to the app (CallbackUploadLog).
(function () {
    window.exgate = window.exgate || {};
    window.exgate.sendFileMetaData = function (file) {
        if (window.CallbackUploadLog) {
            CallbackUploadLog.onMetaDataReceivedAsJson(JSON.stringify({
                name: file.name,
                size: file.size,
                url: location.href
            }));
        }
    };
})();
