/*
 * Runs two Jetty servers on localhost at free ports picked at start. The proxy server serves HTTP
 * requests and sends every CONNECT tunnel to the MITM server, which terminates TLS with a keystore
 * from the app's raw resources. Both servers pass requests to a MITMProxyServlet built from the
 * same Config. Start and stop run on background threads that post state messages to a Handler,
 * which turns them into broadcast intents carrying this instance's hashCode and, on success, the
 * proxy port. The Context, error page and SSL connector type are static and shared by every
 * instance.
 */
package com.norsatix.exgate.lib.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * ローカルプロキシクラス。
 * <ul>
 *   <li>ローカルプロキシ(ProxyServer)。HTTPのリクエストを受け、CONNECTはMITMサーバへ転送する。ポートはランダムで決まる。</li>
 *   <li>MITMサーバ。HTTPSのリクエストを受ける。ポートはローカルプロキシと同じくランダムで取得する。</li>
 * </ul>
 * 起動・停止の結果はBroadcastIntentで通知される。
 *
 */
public class LocalProxy {

    /* プロキシサーバ、MITMサーバの情報 */
    private Server proxyServer = null;
    /**
     * Assigned before its start call, so a start that throws still leaves it set for the cleanup
     * in StarterThread to stop.
     */
    private Server mitmServer = null;
    /** The thread of the last start, which a stop waits for. */
    private Thread starterThread = null;
    /**
     * Stays -1 until startMITMServer picks a port; the proxy's CONNECT handler reads it, which is
     * why the MITM server is started first.
     */
    private int mitmServerPort = -1;

    private Config config;
    /**
     * Receives the start and stop results posted from the worker threads and broadcasts them on
     * the thread whose Looper it is bound to.
     */
    private Handler handler = null;

    /** Handlerのメッセージkey：状態(state) */
    private static final String MESSAGE_DATA_KEY_STATE = "state";
    /** 状態：ローカルプロキシ起動完了 */
    private static final int MESSAGE_STATE_STARTED = 0;
    /** 状態：ローカルプロキシ起動失敗 */
    private static final int MESSAGE_STATE_NOT_STARTED = 1;
    /** 状態：ローカルプロキシ停止完了 */
    private static final int MESSAGE_STATE_STOPPED = 2;
    /** 状態：ローカルプロキシ停止失敗 */
    private static final int MESSAGE_STATE_NOT_STOPPED = 3;
    /** Handlerのメッセージkey：ローカルプロキシポート */
    private static final String MESSAGE_DATA_KEY_LOCAL_PROXY_PORT = "localProxyPort";

    /** Context */
    private static Context context;

    /**
     * One error page is shared by every LocalProxy; getErrorPageContent returns an empty string
     * until one is set.
     */
    private static ErrorPage errorPage;

    /* ssl connectorをswitch用の変数 */
    public static boolean isSSLConnectorTypeSwitched = false;
    /**
     * Read only when a MITM server starts, so switching or resetting it affects the next start,
     * not a server already running.
     */
    private static SSLConnectorType sslConnectorType = SSLConnectorType.DEFAULT;

    /** ローカルプロキシ起動完了のIntent action。LocalProxyのhashCodeをextraに持つ。 */
    public static final String INTENT_ACTION_START = "jp.co.solsalix.exgate.proxy.start";
    /** ローカルプロキシ起動失敗のIntent action。LocalProxyのhashCodeをextraに持つ。 */
    public static final String INTENT_ACTION_START_FAILURE = "jp.co.solsalix.exgate.proxy.start.failure";
    /** ローカルプロキシ停止完了のIntent action。LocalProxyのhashCodeをextraに持つ。 */
    public static final String INTENT_ACTION_STOP = "jp.co.solsalix.exgate.proxy.stop";
    /** ローカルプロキシ停止失敗のIntent action。LocalProxyのhashCodeをextraに持つ。 */
    public static final String INTENT_ACTION_STOP_FAILURE = "jp.co.solsalix.exgate.proxy.stop.failure";
    /** Extraのkey：LocalProxyのhashCode */
    public static final String INTENT_EXTRA_KEY_LOCAL_PROXY_HASH_CODE = "hashCode";
    /** Extraのkey：ローカルプロキシポート */
    public static final String INTENT_EXTRA_KEY_LOCAL_PROXY_PORT = "localProxyPort";

    static {
        // Runs once when the class loads, before any server is built: turns off Jetty's XML
        // validation, routes Jetty logging to ProxyLogger, sets jetty.home to the device's data
        // directory and makes Java networking prefer IPv4 addresses.
        System.setProperty("org.eclipse.jetty.xml.XmlParser.Validating", "false");
        System.setProperty("org.eclipse.jetty.util.log.class", "jp.co.solsalix.opengate.proxy.ProxyLogger");
        Log.setLog(new ProxyLogger());
        System.setProperty("jetty.home", Environment.getDataDirectory().getAbsolutePath());
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /**
     * ローカルプロキシを起動する。
     * <p>起動結果はBroadcastIntentで返される。
     *
     * @param config
     */
    public static LocalProxy startNew(Config config) {
        // Returns as soon as the starter thread is launched; whether the servers came up, and on
        // which port, is known only from the broadcast.
        LocalProxy newProxy = new LocalProxy(config);
        newProxy.start();
        return newProxy;
    }

    /**
     * ローカルプロキシ用のAndroid Contextを設定する。
     * @param context
     */
    public static void setContext(Context context) {
        // Must be set before a proxy starts, because both the keystore loading and each broadcast
        // go through this Context.
        LocalProxy.context = context;
    }

    public static String getErrorPageContent() {
        if (errorPage != null) {
            return errorPage.getContent();
        } else {
            return "";
        }
    }

    public static void setErrorPage(ErrorPage errorPage) {
        LocalProxy.errorPage = errorPage;
    }

    /**
     * ssl connectorを切り替える。
     * 切り替えた種類はMITMサーバの起動時に使われる。
     *
     */
    public static void switchSSLConnectorType() {
        // Toggles between the two Jetty SSL connectors: DEFAULT is the same instance as SOCKET, so
        // the first switch from the default gives SELECT_CHANNEL and a second gives SOCKET again.
        isSSLConnectorTypeSwitched = true;

        if (sslConnectorType.equals(SSLConnectorType.SELECT_CHANNEL)) {
            sslConnectorType = SSLConnectorType.SOCKET;
        } else {
            sslConnectorType = SSLConnectorType.SELECT_CHANNEL;
        }
    }

    public static void resetSSLConnectorType() {
        // Restores the socket connector and clears the flag that records whether a switch happened
        // since the last reset.
        isSSLConnectorTypeSwitched = false;
        sslConnectorType = SSLConnectorType.DEFAULT;
    }

    public LocalProxy(Config config) {
        this.config = config;
        // new Handler() binds to the Looper of the thread running this constructor, so a
        // LocalProxy must be built on a thread with a Looper, such as the main thread, and
        // broadcasts are sent from there.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                int state = bundle.getInt(MESSAGE_DATA_KEY_STATE);
                com.norsatix.log.Log.d(Const.LOG_TAG, "LocalProxy.handler#handleMessage: state -> " + state);
                String action = null;
                Intent intent = new Intent();
                switch (state) {
                    case MESSAGE_STATE_STARTED:
                        action = INTENT_ACTION_START;
                        // Only the started state carries a real port; the failure message's -1 and
                        // the stop messages' missing key are never read.
                        int localProxyPort = bundle.getInt(MESSAGE_DATA_KEY_LOCAL_PROXY_PORT);
                        intent.putExtra(INTENT_EXTRA_KEY_LOCAL_PROXY_PORT, localProxyPort);
                        break;
                    case MESSAGE_STATE_NOT_STARTED:
                        action = INTENT_ACTION_START_FAILURE;
                        break;
                    case MESSAGE_STATE_STOPPED:
                        action = INTENT_ACTION_STOP;
                        break;
                    case MESSAGE_STATE_NOT_STOPPED:
                        action = INTENT_ACTION_STOP_FAILURE;
                        break;
                    default:
                        break;
                }
                // The hashCode extra lets a receiver match each broadcast to the LocalProxy that
                // sent it, since all instances share the same actions.
                int hashCode = LocalProxy.this.hashCode();
                intent.putExtra(INTENT_EXTRA_KEY_LOCAL_PROXY_HASH_CODE, hashCode);
                com.norsatix.log.Log.i(Const.LOG_TAG, "Send broadcast intent: action -> " + action + ", LocalProxy#hashCode() -> " + hashCode);
                intent.setAction(action);
                intent.addCategory("default");
                getContext().sendBroadcast(intent);
            }
        };
    }

    /**
     * ローカルプロキシとMITMサーバを起動する。
     */
    private void start() {
        com.norsatix.log.Log.i(Const.LOG_TAG, "LocalProxy(" + hashCode() + ")#start()");
        starterThread = new StarterThread(config);
        starterThread.start();
    }

    /**
     * プロキシサーバとMITMサーバが停止される。
     */
    public void stop() {
        com.norsatix.log.Log.i(Const.LOG_TAG, "LocalProxy(" + hashCode() + ")#stop()");
        // Each call starts its own thread; the result comes back as a stop or stop-failure
        // broadcast.
        new StopperThread().start();
    }

    /**
     * プロキシServletを生成する。
     * @return プロキシServlet
     */
    private Servlet newProxyServlet() {
    	// A new servlet on each call, so the proxy and MITM servers each get their own instance
    	// built from the same Config.
    	return new MITMProxyServlet(this.config);
    }

    private Context getContext() {
        return LocalProxy.context;
    }

    /**
     * MITMサーバを起動する。
     * @throws Exception
     */
    private void startMITMServer() throws Exception {
        // getLocalPort only probed this port and released it, so Jetty binds it when
        // mitmServer.start runs.
        mitmServerPort = getLocalPort();
        mitmServer = new Server();

        /* SSLのセットアップ */
        SslContextFactory sslContextFactory = new SslContextFactory();
        // A BKS keystore from the raw resources serves as both the key store and the trust store
        // of the TLS endpoint.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream keyStoreStream = getContext().getResources().openRawResource(R.raw.keystore)) {
            keyStore.load(keyStoreStream, "storepwd".toCharArray());
        }
        sslContextFactory.setKeyStore(keyStore);
        sslContextFactory.setTrustStore(keyStore);
        sslContextFactory.setKeyManagerPassword("OBF:1u2u1wml1z7s1z7a1wnl1u2g");

        /* ConnectorのPort, バッファサイズ, SSLContextを設定する */
        Connector mitmServerConnector = null;
        // SOCKET, which is also the default, selects the blocking SslSocketConnector;
        // SELECT_CHANNEL selects the NIO SslSelectChannelConnector.
        if (sslConnectorType.equals(SSLConnectorType.SOCKET)) {
            com.norsatix.log.Log.d(Const.LOG_TAG, "SslSocketConnector used.");
            mitmServerConnector = new SslSocketConnector(sslContextFactory);
        } else {
            com.norsatix.log.Log.d(Const.LOG_TAG, "SslSelectChannelConnector used.");
            mitmServerConnector = new SslSelectChannelConnector(sslContextFactory);
        }
        mitmServerConnector.setHost("localhost");
        mitmServerConnector.setPort(mitmServerPort);
        setBufferSize(mitmServerConnector);
        mitmServer.addConnector(mitmServerConnector);

        /* Handler, Servletを生成する */
        HandlerCollection mitmServerHandlers = new HandlerCollection();
        mitmServer.setHandler(mitmServerHandlers);
        // The context attaches itself to the handler collection passed here and maps the servlet
        // to every path.
        ServletContextHandler mitmServerContext = new ServletContextHandler(mitmServerHandlers, "/", ServletContextHandler.SESSIONS);
        ServletHolder mitmServerHolder = new ServletHolder(newProxyServlet());
        mitmServerContext.addServlet(mitmServerHolder, "/*");

        // MITMサーバのスタート
        mitmServer.start();
        com.norsatix.log.Log.d(Const.LOG_TAG, "MITM server[LocalProxy(" + hashCode() + ")] started at port: " + mitmServerPort);
    }


    /**
     * プロキシサーバをスタートする。
     * @return port
     * @throws Exception
     */
    private int startProxyServer() throws Exception {
        // A second free port, separate from the MITM port; this is the port reported in the
        // started broadcast.
        int port = getLocalPort();
        proxyServer = new Server();
        SelectChannelConnector selectChannelConnector = new SelectChannelConnector();
        selectChannelConnector.setHost("localhost");
        selectChannelConnector.setPort(port);
        setBufferSize(selectChannelConnector);

        proxyServer.addConnector(selectChannelConnector);
        HandlerCollection proxyServerHandlers = new HandlerCollection();
        proxyServer.setHandler(proxyServerHandlers);
        /* CONNECTハンドラ登録。接続先はすべてMITMサーバに置き換える */
        ConnectHandler proxyHandler = new ConnectHandler() {
            @Override
            protected void handleConnect(Request baseRequest, HttpServletRequest request, HttpServletResponse response, String serverAddress) throws ServletException, IOException {
            	// The requested address is ignored: a CONNECT for any host and port, say host:443,
            	// is tunnelled to localhost at the MITM port, e.g. localhost:50123.
            	String realServerAddress= "localhost" + ":" + mitmServerPort;
                com.norsatix.log.Log.d(Const.LOG_TAG, "CONNECT to MITM server.(" + realServerAddress + ")");
                super.handleConnect(baseRequest, request, response, realServerAddress);
            }
        };
        // 書き込み待ち時間を2分に設定
        proxyHandler.setWriteTimeout(120000);
        // The ConnectHandler sits first in the collection, ahead of the servlet context that
        // serves ordinary HTTP requests.
        proxyServerHandlers.addHandler(proxyHandler);
        ServletContextHandler proxyContext = new ServletContextHandler(proxyServerHandlers, "/", ServletContextHandler.SESSIONS);
        ServletHolder proxyServerHolder = new ServletHolder(newProxyServlet());
        proxyContext.addServlet(proxyServerHolder, "/*");

        // プロキシサーバのスタート
        proxyServer.start();
        com.norsatix.log.Log.d(Const.LOG_TAG, "Local proxy server[LocalProxy(" + hashCode() + ")] started at port: " + port);
        return port;
    }

    private void setBufferSize(Connector connector) {
        // リクエスト・レスポンスのヘッダバッファサイズを256Kに設定
        connector.setResponseHeaderSize(64*4096);
        connector.setRequestHeaderSize(64*4096);
    }

    /**
     * 空いているポートを一つ取得する。
     * @return port
     */
    private int getLocalPort() {
        int port = 0;
        Socket dummySocket = null;
        try {
            // The OS picks the ephemeral port; a bind failure becomes a RuntimeException, which
            // fails the whole start.
            dummySocket = new Socket();
            // nullでbindすると空いているポートが自動的に割り当てられる
            dummySocket.bind(null);
            port = dummySocket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (dummySocket != null) {
                try {
                    // Closing frees the port so the server can bind it; a close failure is only
                    // logged, as the number is already known.
                    dummySocket.close();
                } catch (IOException ex) {
                    com.norsatix.log.Log.w(Const.LOG_TAG, "Exception when dummy socket close. Ignore.", ex);
                }
            }
        }
        return port;
    }

    /**
     * A null server, never started or already stopped, makes this a no-op; stopProxyServer follows
     * the same rule.
     */
    private void stopMITMServer() throws Exception {
        if (mitmServer != null) {
            mitmServer.stop();
            mitmServer = null;
            com.norsatix.log.Log.d(Const.LOG_TAG, "MITM server stopped.");
        }
    }

    private void stopProxyServer() throws Exception {
        if (proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
            com.norsatix.log.Log.d(Const.LOG_TAG, "Local proxy server stopped");
        }
    }

    /**
     * ローカルプロキシ起動スレッド。
     *
     */
    private class StarterThread extends Thread {
        private Config config;

        public StarterThread(Config config) {
            this.config = config;
        }

        @Override
        public void run() {
            // The started message goes out only after both servers are up; an exception from
            // either start lands in the catch.
            try {
                // MITMサーバのスタート
                startMITMServer();

                // プロキシサーバのスタート
                int port = startProxyServer();

                sendMessage(MESSAGE_STATE_STARTED, port);
                com.norsatix.log.Log.i(Const.LOG_TAG, "LocalProxy(" + LocalProxy.this.hashCode() + ") started.");
            } catch (Exception e) {
                com.norsatix.log.Log.e(Const.LOG_TAG, "LocalProxy(" + LocalProxy.this.hashCode() + ") start failure", e);
                try {
                    // Stops a MITM server left running by the failed start; an error here is
                    // logged and does not hold back the failure broadcast.
                    stopMITMServer();
                } catch (Exception ex) {
                    com.norsatix.log.Log.w(Const.LOG_TAG, "Exception when MITM server stop. Ignore.", ex);
                }
                sendMessage(MESSAGE_STATE_NOT_STARTED, -1);
            }
        }

        public void sendMessage(int state, int port) {
            // obtainMessage reuses a pooled Message; the Bundle carries the state and port to the
            // handler's thread.
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt(MESSAGE_DATA_KEY_STATE, state);
            data.putInt(MESSAGE_DATA_KEY_LOCAL_PROXY_PORT, port);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * ローカルプロキシ停止スレッド。
     *
     */
    private class StopperThread extends Thread {
        @Override
        public void run() {
            try {
                // A start still under way finishes first, so that its servers are stopped too.
                if (starterThread != null) {
                    // An InterruptedException from join falls into the catch and is reported as a
                    // stop failure.
                    starterThread.join();
                }
                // MITMサーバの停止
                stopMITMServer();

                // プロキシサーバの停止
                stopProxyServer();
                sendMessage(MESSAGE_STATE_STOPPED);
                com.norsatix.log.Log.i(Const.LOG_TAG, "LocalProxy(" + LocalProxy.this.hashCode() + ") stopped.");
            } catch (Exception e) {
                com.norsatix.log.Log.e(Const.LOG_TAG, "LocalProxy(" + LocalProxy.this.hashCode() + ") stop failure", e);
                sendMessage(MESSAGE_STATE_NOT_STOPPED);
            }
        }

        public void sendMessage(int state) {
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt(MESSAGE_DATA_KEY_STATE, state);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * エラーページの内容を提供する。
     */
    public interface ErrorPage {
        /**
         * Each call to getErrorPageContent calls this again; nothing here caches the result.
         */
        String getContent();
    }


    /**
     * <ul>
     *   <li>socket: org.eclipse.jetty.server.ssl.SslSocketConnector.class</li>
     *   <li>selectChannel: org.eclipse.jetty.server.ssl.SslSelectChannelConnector.class</li>
     * </ul>
     */
    public static class SSLConnectorType {
        /**
         * Static fields initialize in order: SOCKET is null until the chained assignment on
         * DEFAULT creates the socket instance and stores it in both fields.
         */
        public static SSLConnectorType SOCKET;
        public static SSLConnectorType SELECT_CHANNEL = new SSLConnectorType("selectChannel");
        public static SSLConnectorType DEFAULT = SSLConnectorType.SOCKET = new SSLConnectorType("socket");
        private String type;

        private SSLConnectorType(String type) {
            this.type = type;
        }

        /**
         * Matches the exact, case-sensitive strings selectChannel and socket; null or any other
         * string gives null.
         */
        public static SSLConnectorType forType(String type) {
            if (type == null) {
                return null;
            }
            if (type.equals(SELECT_CHANNEL.toString())) {
                return SELECT_CHANNEL;
            } else if (type.equals(SOCKET.toString())) {
                return SOCKET;
            }
            return null;
        }

        public String toString() {
            return type;
        }

        /**
         * Equal when the other object is an SSLConnectorType with the same type string, which is
         * how sslConnectorType.equals compares the current choice.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof SSLConnectorType)) {
                return false;
            }
            return type.equals(o.toString());
        }
    }
}
