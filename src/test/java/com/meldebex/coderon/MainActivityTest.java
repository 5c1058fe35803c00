/*
 * Starts the app host and checks what its WebView serves and what its bridge answers. Each page
 * request is passed to the WebView client's interceptor. Only files that exist under the app's own
 * https origin come back with content; other hosts, plain http and missing files get an empty
 * text/plain body. The bridge part checks the status reply and a write–read–clear cycle on the
 * stored account state.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds a minimal main-frame GET request for the URL and returns the intercepted response as
     * "mime body". The interceptor must return a response for every URL asked here, or getMimeType
     * throws.
     */
    static String served(AppHost host, String url) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse response = shadowOf(host.activity.web).getWebViewClient().shouldInterceptRequest(host.activity.web, request);
        return response.getMimeType() + " " + new String(response.getData().readAllBytes(), "UTF-8");
    }

    @Test
    public void startsOnItsPageServesOnlyItsAssetsAndAnswersTheBridge() throws Exception {
        AppHost host = AppHost.start(null);
        assertEquals("https://app.coderon.local/index.html", shadowOf(host.activity.web).getLastLoadedUrl());
        assertTrue(served(host, "https://app.coderon.local/index.html").startsWith("text/html <!doctype html>"));
        assertTrue(served(host, "https://app.coderon.local/js/app.js").contains("function nativeReply"));
        assertEquals("text/plain ", served(host, "https://evil.example/index.html"));
        assertEquals("text/plain ", served(host, "http://app.coderon.local/index.html"));
        assertEquals("text/plain ", served(host, "https://app.coderon.local/missing.js"));
        // The reply is looked up by the id 7 passed with the call.
        host.bridge.management(7, "status", "{}");
        JSONObject reply = host.reply(7);
        assertTrue(reply.isNull("error"));
        assertEquals(1, reply.getJSONObject("data").getLong("versionCode"));
        assertEquals("{\"data\":null}", host.bridge.accountStateRead("projects"));
        // A successful write returns an empty string. A name with a path component returns an
        // error message instead. Writing "null" clears the record, so the next read gives data
        // null again.
        assertEquals("", host.bridge.accountStateWrite("projects", "{\"list\":[1]}"));
        assertEquals("{\"data\":{\"list\":[1]}}", host.bridge.accountStateRead("projects"));
        assertEquals("Kayıt adı geçersiz.", host.bridge.accountStateWrite("../projects", "{}"));
        assertEquals("", host.bridge.accountStateWrite("projects", "null"));
        assertEquals("{\"data\":null}", host.bridge.accountStateRead("projects"));
    }
}
