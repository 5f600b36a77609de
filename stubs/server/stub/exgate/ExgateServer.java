/*
 * Stand-in for the EXGATE management server, which cannot be had here: a small HTTP server on
 * loopback that answers the endpoints the client calls (setup, login and menu, timeout, logout,
 * notifications, terminal updates, network events), the file uploader and file deliverer beside
 * it, files to download, and the remote proxy: its settings, forward proxying of absolute-URI
 * requests and reverse proxying of requests naming their target in X-Exgate-Request-Url, for
 * callers with a tenant's proxy token in the header the settings name. It answers from the data it is given (see data.json), checks the
 * tenant, user and password of each call, and keeps what clients register and send. It also
 * serves the same over TLS on a second loopback port, with the self-signed key in tls.p12 beside
 * data.json. In menu entries and options, {server} stands for this server's own URL and
 * {secureServer} for its TLS one.
 *
 * By hand: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=stub.exgate.ExgateServer -Dexec.args="stubs/server/data.json 8080"
 */
package stub.exgate;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.arnx.jsonic.JSON;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ExgateServer {
    /** Key of the protocol's password encoding (AES/ECB/PKCS5 then Base64), as the client has it. */
    static final String PASSWORD_KEY = "YOUR_AES128_KEY_";

    /** The data answered from; tests may change it. */
    public final Map<String, Object> data;
    private HttpServer server;
    private HttpsServer secureServer;

    /** Terminals registered by setup: tenantCode, loginName, terminalId, model, telNo, notificationToken. */
    public final List<Map<String, String>> terminals = Collections.synchronizedList(new ArrayList<>());
    /** Logouts: loginName and logoutType. */
    public final List<Map<String, String>> logouts = Collections.synchronizedList(new ArrayList<>());
    /** networkEvent/fileUpload calls: loginName, fileName, fileSize, contentsId, url. */
    public final List<Map<String, String>> fileUploadEvents = Collections.synchronizedList(new ArrayList<>());
    /** Files sent to the file uploader, by "destination/file name". */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Requests that reached the proxy: "url" and their headers (names in lower case). */
    public final List<Map<String, String>> proxied = Collections.synchronizedList(new ArrayList<>());
    /** Files to download, by path. */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    public ExgateServer(Map<String, Object> data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public static ExgateServer fromJson(String json) {
        return new ExgateServer(JSON.decode(json, Map.class));
    }

    public static void main(String[] args) throws Exception {
        ExgateServer server = fromJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.println("EXGATE server stand-in at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0) + " and " + server.secureUrl());
    }

    /** Starts on loopback (port 0: a free one), and over TLS on a free port, and gives the server URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.createContext("/", this::handle);
            each.setExecutor(Executors.newCachedThreadPool()); // the proxy may call this server itself
            each.start();
        }
        return url();
    }

    /** The self-signed key for 127.0.0.1 in stubs/server/tls.p12 (made with keytool). */
    private static SSLContext tlsContext() throws IOException {
        char[] password = "stand-in-tls".toCharArray();
        try (InputStream in = new FileInputStream("stubs/server/tls.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String secureUrl() {
        return "https://127.0.0.1:" + secureServer.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
    }

    /** Serves the bytes at path (a download). */
    public void addFile(String path, String contentType, byte[] content) {
        addFile(path, contentType, null, content);
    }

    /** Serves the bytes at path as they are, with a Content-Encoding (gzip, say). */
    public void addFile(String path, String contentType, String contentEncoding, byte[] content) {
        files.put(path, new Object[] {contentType, content, contentEncoding});
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestURI().isAbsolute() || exchange.getRequestHeaders().containsKey("X-Exgate-Request-Url")) {
            proxy(exchange, body);
            return;
        }
        if ("1".equals(exchange.getRequestHeaders().getFirst("X-Exgate-Request-Settings"))) {
            send(exchange, 200, "text/plain", encrypt(JSON.encode(map(data.get("proxySettings")))).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, Object> tenant = map(map(data.get("tenants")).get(form.get("tenantCode")));
        Map<String, Object> user = authenticatedUser(tenant, form);

        if (path.startsWith("/upload/apis/")) {
            uploader(exchange, path.substring("/upload/apis/".length()), body);
            return;
        }
        switch (path) {
            case "/":
                json(exchange, Map.of("isExgate", "YES"));
                return;
            case "/isValidTenantCode":
                json(exchange, Map.of("isValidTenantCode", tenant.isEmpty() ? "NO" : "YES"));
                return;
            case "/isValidUserNameAndPassword":
                json(exchange, user == null ? failure(tenant, "isValidUserNameAndPassword", "NO")
                        : Map.of("isValidUserNameAndPassword", "YES"));
                return;
            case "/userAndTerminalRegisted":
                json(exchange, Map.of("userAndTerminalRegisted", user != null && terminal(form) != null ? "YES" : "NO"));
                return;
            case "/registTerminal":
                if (denied(exchange, user)) return;
                terminals.add(terminalRecord(form));
                json(exchange, Map.of());
                return;
            case "/updateTerminal":
                Map<String, String> known = terminal(form);
                if (known == null) {
                    send(exchange, 404, "application/json", "{\"error\":\"unknown terminal\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                terminals.set(terminals.indexOf(known), terminalRecord(form));
                json(exchange, Map.of());
                return;
            case "/loadDesignCode":
                json(exchange, Collections.singletonMap("designCode", tenant.get("designCode")));
                return;
            case "/redirectUrlScheme/":
                redirectUrlScheme(exchange, tenant, form);
                return;
            case "/getMenu":
                json(exchange, user == null ? failure(tenant, "checkResultCode", "FAILURE") : menu(tenant, user));
                return;
            case "/getTimeoutSecond":
                json(exchange, Collections.singletonMap("timeout", tenant.get("timeoutSecond")));
                return;
            case "/getRequestApprovalUrl":
                json(exchange, Collections.singletonMap("reqestApprovalUrl", tenant.get("approvalUrl")));
                return;
            case "/logout":
                Map<String, String> logout = new LinkedHashMap<>();
                logout.put("loginName", form.get("loginName"));
                logout.put("logoutType", form.get("logoutType"));
                logouts.add(logout);
                json(exchange, Map.of());
                return;
            case "/notification/data":
                if (denied(exchange, user)) return;
                List<Object> notifications = list(user.get("notifications"));
                json(exchange, Map.of("countAll", notifications.size(),
                        "countNew", notifications.stream().filter(n -> !Boolean.TRUE.equals(map(n).get("read"))).count()));
                return;
            case "/notification/":
                if (denied(exchange, user)) return;
                StringBuilder page = new StringBuilder("<html><body><h1>お知らせ</h1><ul>");
                for (Object notification : list(user.get("notifications"))) {
                    page.append("<li>").append(map(notification).get("title")).append("</li>");
                }
                send(exchange, 200, "text/html; charset=UTF-8", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
                return;
            case "/networkEvent/fileUpload":
                if (denied(exchange, user)) return;
                Map<String, String> event = new LinkedHashMap<>();
                for (String key : new String[] {"loginName", "fileName", "fileSize", "contentsId", "url"}) {
                    event.put(key, form.get(key));
                }
                fileUploadEvents.add(event);
                json(exchange, Map.of());
                return;
            case "/getfile":
                getFile(exchange, form);
                return;
            default:
                Object[] file = files.get(path);
                if (file == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    if (file[2] != null) {
                        exchange.getResponseHeaders().set("Content-Encoding", (String) file[2]);
                    }
                    send(exchange, 200, (String) file[0], (byte[]) file[1]);
                }
        }
    }

    /** The remote proxy: passes the request on to its target and the answer back, as they are. */
    private void proxy(HttpExchange exchange, byte[] body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String target = exchange.getRequestURI().isAbsolute() ? exchange.getRequestURI().toString() : headers.getFirst("X-Exgate-Request-Url");
        Map<String, String> record = new LinkedHashMap<>();
        record.put("url", target);
        headers.forEach((name, values) -> record.put(name.toLowerCase(), values.get(0)));
        proxied.add(record);
        if (!proxyTokenGiven(headers)) {
            send(exchange, 407, "text/plain", "proxy token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(exchange.getRequestMethod());
        headers.forEach((name, values) -> {
            if (!name.matches("(?i)host|connection|content-length|proxy-.*|x-exgate-request-url")) {
                values.forEach(value -> connection.addRequestProperty(name, value));
            }
        });
        if (body.length > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        int status = connection.getResponseCode();
        byte[] answer = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        connection.getHeaderFields().forEach((name, values) -> {
            if (name != null && !name.matches("(?i)transfer-encoding|connection|content-length")) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
    }

    /** Base64 of a tenant's "proxyUserId:proxyPassword", in the header the proxy settings name. */
    private boolean proxyTokenGiven(Headers headers) {
        Map<String, Object> keys = map(map(data.get("proxySettings")).get("authHeaderKeys"));
        Object key = keys.containsKey("android") ? keys.get("android") : keys.getOrDefault("default", "user-agent");
        String header = String.valueOf(key instanceof List ? ((List<?>) key).get(0) : key).trim();
        String given = headers.getFirst(header);
        for (Object tenant : map(data.get("tenants")).values()) {
            Map<String, Object> options = map(map(tenant).get("options"));
            String token = Base64.getEncoder().encodeToString((options.get("proxyUserId") + ":" + options.get("proxyPassword")).getBytes(StandardCharsets.UTF_8));
            if (given != null && (header.equalsIgnoreCase("user-agent") ? given.endsWith(" " + token) : given.equals(token))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> authenticatedUser(Map<String, Object> tenant, Map<String, String> form) {
        Map<String, Object> user = map(map(tenant.get("users")).get(form.get("loginName")));
        if (user.isEmpty() || !sha1(String.valueOf(user.get("password"))).equals(form.get("loginPassword"))) {
            return null;
        }
        return user;
    }

    private boolean denied(HttpExchange exchange, Map<String, Object> user) throws IOException {
        if (user == null) {
            send(exchange, 403, "application/json", JSON.encode(Map.of("error", "authentication failed")).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    /** A refusal: the key with the given value, and the tenant's message for it when it has one. */
    private Map<String, Object> failure(Map<String, Object> tenant, String key, String value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(key, value);
        Object message = map(tenant.get("messages")).get(key);
        if (message != null) {
            answer.put("checkResultMessage", message);
        }
        return answer;
    }

    private Map<String, String> terminal(Map<String, String> form) {
        synchronized (terminals) {
            for (Map<String, String> terminal : terminals) {
                if (terminal.get("tenantCode").equals(form.get("tenantCode"))
                        && terminal.get("loginName").equals(form.get("loginName"))
                        && terminal.get("terminalId").equals(form.get("terminalId"))) {
                    return terminal;
                }
            }
        }
        return null;
    }

    private Map<String, String> terminalRecord(Map<String, String> form) {
        Map<String, String> record = new LinkedHashMap<>();
        for (String key : new String[] {"tenantCode", "loginName", "terminalId", "model", "telNo", "managedDeviceId", "notificationToken"}) {
            record.put(key, form.getOrDefault(key, ""));
        }
        return record;
    }

    /** Redirects to an exgate:// link for this server with the login name of the mail address. */
    private void redirectUrlScheme(HttpExchange exchange, Map<String, Object> tenant, Map<String, String> form) throws IOException {
        String loginName = form.get("loginName");
        for (Map.Entry<String, Object> user : map(tenant.get("users")).entrySet()) {
            if (String.valueOf(map(user.getValue()).get("mailAddress")).equalsIgnoreCase(form.get("mailAddress"))) {
                loginName = user.getKey();
            }
        }
        if (loginName == null || loginName.isEmpty()) {
            send(exchange, 404, "text/plain", "no user".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", "exgate://" + exchange.getRequestHeaders().getFirst("Host")
                + "?tenantCode=" + encode(form.get("tenantCode")) + "&loginName=" + encode(loginName));
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /** The value with {server} and {secureServer} replaced by this server's URLs. */
    private Object filled(Object value) {
        return value instanceof String ? ((String) value).replace("{server}", url()).replace("{secureServer}", secureUrl()) : value;
    }

    /** getMenu: the tenant's options, the uploader and deliverer settings, and its menu entries. */
    private Map<String, Object> menu(Map<String, Object> tenant, Map<String, Object> user) {
        Map<String, Object> answer = new LinkedHashMap<>(map(tenant.get("options")));
        answer.replaceAll((key, value) -> filled(value));
        if (answer.containsKey("proxyPassword")) {
            answer.put("proxyPassword", encrypt(String.valueOf(answer.get("proxyPassword"))));
        }
        Map<String, Object> uploader = map(data.get("uploader"));
        if (uploader.containsKey("apiKey")) {
            answer.put("uploaderAPIKey", uploader.get("apiKey"));
        }
        Map<String, Object> deliverer = map(data.get("fileDeliverer"));
        if (deliverer.containsKey("token")) {
            answer.put("fileDeliverer.token", deliverer.get("token"));
            answer.put("fileDeliverer.destDirName", deliverer.get("destDirName"));
        }
        answer.put("checkResultCode", "SUCCESS");
        if (user.get("message") != null) {
            answer.put("checkResultMessage", user.get("message"));
        }
        List<Object> menu = new ArrayList<>();
        for (Object entry : list(tenant.get("menu"))) {
            Map<String, Object> item = new LinkedHashMap<>(map(entry));
            item.replaceAll((key, value) -> filled(value));
            if (item.get("loginPassword") != null) {
                item.put("loginPassword", encrypt(String.valueOf(item.get("loginPassword"))));
            }
            Object hooks = item.remove("hooks");
            for (Map.Entry<String, Object> hook : map(hooks).entrySet()) {
                answer.put("contents.hook.android." + hook.getKey() + "." + item.get("id"), hook.getValue());
            }
            menu.add(item);
        }
        answer.put("menu", menu);
        return answer;
    }

    /** File uploader: about (maxFileSize), about/<destination>, file/<destination> (multipart). */
    private void uploader(HttpExchange exchange, String api, byte[] body) throws IOException {
        Map<String, Object> uploader = map(data.get("uploader"));
        if (uploader.get("apiKey") == null || !uploader.get("apiKey").equals(exchange.getRequestHeaders().getFirst("x-fu-api-key"))) {
            send(exchange, 401, "application/json", "{\"error\":\"api key\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (api.equals("about")) {
            json(exchange, Collections.singletonMap("maxFileSize", uploader.get("maxFileSize")));
            return;
        }
        String[] parts = api.split("/", 2);
        if (parts.length < 2 || !list(uploader.get("destinations")).contains(parts[1])) {
            send(exchange, 404, "application/json", "{\"error\":\"destination\"}".getBytes(StandardCharsets.UTF_8));
        } else if (parts[0].equals("about")) {
            json(exchange, Map.of("destDirName", parts[1]));
        } else if (parts[0].equals("file") && "POST".equals(exchange.getRequestMethod())) {
            String name = storeMultipart(parts[1], exchange.getRequestHeaders().getFirst("Content-Type"), body);
            json(exchange, Map.of("fileName", name));
        } else {
            send(exchange, 405, "text/plain", new byte[0]);
        }
    }

    private String storeMultipart(String destination, String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("filename=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 10, part.indexOf('"', nameStart + 10));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            uploads.put(destination + "/" + name, content.getBytes(StandardCharsets.ISO_8859_1));
            return name;
        }
        throw new IllegalArgumentException("no file part");
    }

    /** File deliverer: the uploaded file f of the deliverer's destination, for the right token. */
    private void getFile(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, Object> deliverer = map(data.get("fileDeliverer"));
        byte[] file = uploads.get(deliverer.get("destDirName") + "/" + form.get("f"));
        if (!String.valueOf(deliverer.get("token")).equals(form.get("t")) || file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, form.getOrDefault("ct", "application/octet-stream"), file);
    }

    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    private static void json(HttpExchange exchange, Object answer) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", JSON.encode(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
