package jp.co.solsalix.opengate;

import org.junit.rules.ExternalResource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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

    @Override
    protected void after() {
        server.stop();
    }
}
