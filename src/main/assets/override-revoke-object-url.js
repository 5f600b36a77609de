// Keeps blob: URLs alive for a minute after the page revokes them, so that the download listener
// can still read a blob the page has just handed to it.
(function () {
    if (URL.revokeObjectURL.exgateDeferred) {
        return;
    }
    var revoke = URL.revokeObjectURL.bind(URL);
    var deferred = function (url) {
        setTimeout(function () {
            revoke(url);
        }, 60000);
    };
    deferred.exgateDeferred = true;
    URL.revokeObjectURL = deferred;
})();
