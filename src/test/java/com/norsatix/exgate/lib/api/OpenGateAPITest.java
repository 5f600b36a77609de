/*
 * Robolectric tests of the app's API object against a local test server. They check that the
 * approval URL is fetched once and then reused, that an uploader setup failure comes back through
 * the callback instead of being thrown, and how ContentType picks a charset from a header value.
 */
package com.norsatix.exgate.lib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.context.ExgateContextKt;
import com.norsatix.exgate.lib.api.settings.uploader.APIKey;
import com.norsatix.http_client.headers.ContentType;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.solsalix.opengate.AppRule;
import jp.co.solsalix.opengate.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class OpenGateAPITest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule stub = new ServerRule();

    @Test
    public void requestApprovalUrlComesFromTheServerOnce() {
        stub.setUp("taro", "taro-pass", false);
        assertEquals("https://approval.example/request", approvalUrl());
        // The tenant data changes after the first answer, yet the second call must still give the
        // first URL, so the value is kept and not asked for again.
        stub.tenant().put("approvalUrl", "https://approval.example/changed");
        assertEquals("https://approval.example/request", approvalUrl());
    }

    private String approvalUrl() {
        // A one-element array lets the anonymous callback write the answer. A failure is stored as
        // its text, so the assertion shows it instead of waiting out the timeout.
        String[] url = new String[1];
        stub.api().getRequestApprovalUrl(new AsyncCallback<String>() {
            @Override
            public void onResult(String result) {
                url[0] = result;
            }

            @Override
            public void onException(Exception exception) {
                url[0] = exception.toString();
            }
        });
        // Runs the main looper until one of the callbacks has written, failing after 15 seconds.
        AppRule.await(() -> url[0] != null);
        return url[0];
    }

    @Test
    public void uploaderConfigFailuresReachTheCaller() {
        // an uploader API key but no server URL yet: the caller hears of it, nothing is thrown
        ExgateContextKt.getExgate(AppRule.context()).getUploader().setApiKey(new APIKey("fu-key", AppRule.context()));
        Exception[] failure = new Exception[1];
        stub.api().loadUploaderConfig(new AsyncCallback<Void>() {
            @Override
            public void onResult(Void result) {
            }

            @Override
            public void onException(Exception exception) {
                failure[0] = exception;
            }
        });
        AppRule.await(() -> failure[0] != null);
        // Only the "Server url" fragment of the message is matched.
        assertTrue(failure[0].getMessage().contains("Server url"));
    }

    @Test
    public void quotedOrUnknownCharsetsStillGiveACharset() {
        // The quotes around the charset name are stripped. An unknown name falls back to UTF-8
        // instead of throwing.
        assertEquals("Shift_JIS", new ContentType("text/html; charset=\"Shift_JIS\"").getCharset().name());
        assertEquals(StandardCharsets.UTF_8, new ContentType("text/html; charset=x-unknown-7").getCharset());
    }
}
