// Copy, cut and paste inside the app only: the text goes to the app's own clipboard through
// CallbackClipboard, never to the device's. copy() and cut() also return the text.
(function () {
    window.exgate = window.exgate || {};

    function field() {
        var element = document.activeElement;
        return element && typeof element.selectionStart === 'number' ? element : null;
    }

    function selectedText() {
        var input = field();
        return input ? input.value.substring(input.selectionStart, input.selectionEnd) : String(window.getSelection());
    }

    function keep(text) {
        if (window.CallbackClipboard) {
            CallbackClipboard.setCopiedText(text);
        }
        return text;
    }

    function replaceSelection(text) {
        var input = field();
        if (input) {
            var start = input.selectionStart;
            input.value = input.value.substring(0, start) + text + input.value.substring(input.selectionEnd);
            input.selectionStart = input.selectionEnd = start + text.length;
            input.dispatchEvent(new Event('input', {bubbles: true}));
        } else if (document.activeElement && document.activeElement.isContentEditable) {
            document.execCommand('insertText', false, text);
        }
    }

    window.exgate.clipboard = {
        copy: function () {
            return keep(selectedText());
        },
        cut: function () {
            var text = keep(selectedText());
            replaceSelection('');
            return text;
        },
        paste: function (text) {
            replaceSelection(text);
        }
    };

    ['copy', 'cut'].forEach(function (type) {
        document.addEventListener(type, function (event) {
            window.exgate.clipboard[type]();
            event.preventDefault();
        }, true);
    });
})();
