package com.norsatix.exgate.lib.api;

import static org.junit.Assert.assertEquals;

import com.norsatix.exgate.lib.api.async.AsyncCallback;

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
        stub.tenant().put("approvalUrl", "https://approval.example/changed");
        assertEquals("https://approval.example/request", approvalUrl());
    }

    private String approvalUrl() {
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
        AppRule.await(() -> url[0] != null);
        return url[0];
    }
}
