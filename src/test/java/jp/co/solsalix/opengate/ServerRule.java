package jp.co.solsalix.opengate;

import static org.junit.Assert.assertFalse;

import com.norsatix.exgate.lib.api.OpenGateAPI.APIResult;
import com.norsatix.exgate.lib.api.async.AsyncCallback;

import org.junit.rules.ExternalResource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Consumer;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import stub.exgate.ExgateServer;

/** The management-server stand-in on a free loopback port, with the data in stubs/server/data.json. */
public class ServerRule extends ExternalResource {
    public ExgateServer server;
    public String url;

    @Override
    protected void before() throws Exception {
        server = ExgateServer.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        url = server.start(0);
    }

    /** The app's shared API ("og.api"), created as the first screen would. */
    public OpenGateAPI api() {
        OpenGateApplication application = (OpenGateApplication) AppRule.context();
        if (application.getObject("og.api") == null) {
            application.setObject("og.api", OpenGateAPI.create(application).openGateAPI);
        }
        return (OpenGateAPI) application.getObject("og.api");
    }

    /** Setup against the stand-in, as the Setup screen runs it. */
    public void setUp(String name, String password, boolean biometricLogin) {
        APIResult result = call(callback -> api().doSetup(url, "demo", name, password, biometricLogin, callback));
        assertFalse(result.errorCode, result.error);
    }

    /** Setup, then login, as the Login screen runs it. */
    public void logIn(String name, String password) {
        setUp(name, password, false);
        APIResult result = call(callback -> api().doLogin(name, password, callback));
        assertFalse(result.errorCode, result.error);
    }

    /** Tenant "demo" of the stand-in's data, to change for a test. */
    public Map<String, Object> tenant() {
        return ExgateServer.map(ExgateServer.map(server.data.get("tenants")).get("demo"));
    }

    private static APIResult call(Consumer<AsyncCallback<APIResult>> call) {
        Object[] outcome = new Object[1];
        call.accept(new AsyncCallback<APIResult>() {
            @Override
            public void onResult(APIResult result) {
                outcome[0] = result;
            }

            @Override
            public void onException(Exception exception) {
                outcome[0] = exception;
            }
        });
        AppRule.await(() -> outcome[0] != null);
        if (outcome[0] instanceof Exception) {
            throw new AssertionError((Exception) outcome[0]);
        }
        return (APIResult) outcome[0];
    }

    @Override
    protected void after() {
        server.stop();
    }
}
