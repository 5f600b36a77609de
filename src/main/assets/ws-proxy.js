// The page's WebSockets go through the proxy forward URL: the target URL, the proxy's auth token
// and the target's cookies (from exgateCookieProvider) travel as query parameters, since a
// WebSocket takes no headers. Without a proxy forward URL nothing changes.
(function () {
    var proxyURL = '${exgateProxyURL}';
    var token = '${exgateProxyAuthToken}';
    var NativeWebSocket = window.WebSocket;
    if (!proxyURL || !NativeWebSocket || NativeWebSocket.exgateProxied) {
        return;
    }

    function ProxiedWebSocket(url, protocols) {
        var target = new URL(url, location.href).href;
        var cookie = window.exgateCookieProvider ? exgateCookieProvider.get(target) : '';
        var proxy = proxyURL.replace(/^http/, 'ws');
        var proxied = proxy + (proxy.indexOf('?') < 0 ? '?' : '&')
            + 'url=' + encodeURIComponent(target)
            + '&token=' + encodeURIComponent(token)
            + '&cookie=' + encodeURIComponent(cookie || '');
        return protocols === undefined ? new NativeWebSocket(proxied) : new NativeWebSocket(proxied, protocols);
    }

    ProxiedWebSocket.prototype = NativeWebSocket.prototype;
    ['CONNECTING', 'OPEN', 'CLOSING', 'CLOSED'].forEach(function (name) {
        ProxiedWebSocket[name] = NativeWebSocket[name];
    });
    ProxiedWebSocket.exgateProxied = true;
    window.WebSocket = ProxiedWebSocket;
})();
