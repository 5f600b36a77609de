// Reports each file the user chooses in a file input (see send-data-to-web-view.js).
(function () {
    document.addEventListener('change', function (event) {
        var input = event.target;
        if (!input || input.type !== 'file' || !input.files) {
            return;
        }
        for (var i = 0; i < input.files.length; i++) {
            window.exgate.sendFileMetaData(input.files[i]);
        }
    }, true);
})();
