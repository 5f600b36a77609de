// Copying text is not allowed: no selection outside input fields, no copy or cut.
(function () {
    ['copy', 'cut'].forEach(function (type) {
        document.addEventListener(type, function (event) {
            event.preventDefault();
        }, true);
    });
    document.addEventListener('DOMContentLoaded', function () {
        var style = document.createElement('style');
        style.textContent = '*:not(input):not(textarea) { -webkit-user-select: none !important; user-select: none !important; }';
        document.head.appendChild(style);
    });
})();
