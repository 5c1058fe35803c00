/*
 * Unit tests for AppUpdatePolicy. validate accepts or refuses a policy against a given time, and
 * view derives the update, announcement, freshness and analytics flags for a fetch time, current
 * time and version code. policy() builds a valid base, and each refusal test changes one field to
 * break it. downloadUrl and push are checked on their own inputs.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppUpdatePolicyTest {
    /**
     * A fixed time keeps every result independent of the real clock.
     */
    static final long NOW = 1_800_000_000_000L, HOUR = 3_600_000L;

    /**
     * Issued an hour ago and expiring in a day, with minimum 3 and latest 5. There are three
     * announcements: one current, one starting in two hours, and one current but only for version
     * code 4 and up.
     */
    static JSONObject policy() throws Exception {
        return new JSONObject().put("schema", 1).put("revision", "r-7").put("issuedAtMs", NOW - HOUR).put("expiresAtMs", NOW + 24 * HOUR)
                .put("android", new JSONObject().put("package", "com.meldebex.coderon").put("channel", "stable")
                        .put("latestVersionCode", 5).put("minimumVersionCode", 3).put("latestVersion", "1.5")
                        .put("downloadUrl", "https://releases.example/coderon/releases/1.5.apk"))
                .put("announcements", new JSONArray()
                        .put(new JSONObject().put("id", "now").put("title", "T").put("body", "B").put("popup", true)
                                .put("startsAtMs", NOW - HOUR).put("endsAtMs", NOW + HOUR))
                        .put(new JSONObject().put("id", "later").put("title", "T").put("body", "B").put("popup", false)
                                .put("startsAtMs", NOW + 2 * HOUR).put("endsAtMs", NOW + 3 * HOUR))
                        .put(new JSONObject().put("id", "new-only").put("title", "T").put("body", "B").put("popup", false)
                                .put("minVersionCode", 4).put("startsAtMs", NOW - HOUR).put("endsAtMs", NOW + HOUR)))
                .put("analytics", new JSONObject().put("enabled", true).put("intervalSeconds", 120).put("maxBatchBytes", 2048));
    }

    @Test
    public void viewRequiresUpdateBelowMinimumAndShowsCurrentNotices() throws Exception {
        JSONObject valid = AppUpdatePolicy.validate(policy(), NOW);
        // Version code 2 is below the minimum 3 and the latest 5, so an update is both required
        // and available.
        JSONObject view = AppUpdatePolicy.view(valid, NOW, NOW + 1000, 2);
        assertTrue(view.getBoolean("required"));
        assertTrue(view.getBoolean("updateAvailable"));
        // Only "now" shows: "later" hasn't started, and "new-only" needs version code 4.
        assertEquals(1, view.getJSONArray("announcements").length());
        assertEquals("now", view.getJSONArray("announcements").getJSONObject(0).getString("id"));
        // The next notice time is the start of "later".
        assertEquals(NOW + 2 * HOUR, view.getLong("nextNoticeAtMs"));
        assertTrue(view.getJSONObject("analytics").getBoolean("enabled"));
        // Version code 3 equals the minimum and is not required to update.
        assertFalse(AppUpdatePolicy.view(valid, NOW, NOW + 1000, 3).getBoolean("required"));
        // Freshness lasts six hours after the fetch time passed to view.
        assertEquals(NOW + 6 * HOUR, view.getLong("freshUntilMs"));
    }

    @Test
    public void staleOrMissingPolicyGivesNoControlFlags() throws Exception {
        JSONObject valid = AppUpdatePolicy.validate(policy(), NOW);
        // Viewed exactly six hours after the fetch, the policy is no longer fresh, so the
        // freshUntil boundary itself counts as stale.
        JSONObject stale = AppUpdatePolicy.view(valid, NOW, NOW + 6 * HOUR, 1);
        assertFalse(stale.getBoolean("fresh"));
        assertFalse(stale.getBoolean("required"));
        assertFalse(stale.getJSONObject("analytics").getBoolean("enabled"));
        // A stale policy still reports its revision, but sets no control flags.
        assertEquals("r-7", stale.getString("revision"));
        assertFalse(AppUpdatePolicy.view(null, 0, NOW, 1).getBoolean("required"));
    }

    @Test
    public void refusesPoliciesOutsideTheirRules() throws Exception {
        // Expiry equal to the validation time is refused.
        assertThrows(Exception.class, () -> AppUpdatePolicy.validate(policy().put("expiresAtMs", NOW), NOW));
        // A policy issued eight days before the validation time is refused.
        assertThrows(Exception.class, () -> AppUpdatePolicy.validate(policy().put("issuedAtMs", NOW - 8 * 24 * HOUR), NOW));
        assertThrows(Exception.class, () -> AppUpdatePolicy.validate(policy().put("schema", 2), NOW));
        JSONObject otherPackage = policy();
        otherPackage.getJSONObject("android").put("package", "com.example");
        assertThrows(Exception.class, () -> AppUpdatePolicy.validate(otherPackage, NOW));
        JSONObject minimumAboveLatest = policy();
        minimumAboveLatest.getJSONObject("android").put("minimumVersionCode", 6);
        assertThrows(Exception.class, () -> AppUpdatePolicy.validate(minimumAboveLatest, NOW));
        // An interval of 60 s is refused while 120 s in the base policy passes.
        JSONObject badAnalytics = policy().put("analytics", new JSONObject().put("enabled", true).put("intervalSeconds", 60).put("maxBatchBytes", 2048));
        assertThrows(Exception.class, () -> AppUpdatePolicy.validate(badAnalytics, NOW));
    }

    @Test
    public void downloadUrlsStayOnTheAllowedHostsAndPaths() throws Exception {
        assertEquals("https://downloads.example/a.apk", AppUpdatePolicy.downloadUrl("https://downloads.example/a.apk"));
        // Refused, in order: plain http, another path on the release host, an explicit port, user
        // info, a dot segment, an encoded dot segment, and another host.
        for (String bad : new String[] {"http://downloads.example/a.apk", "https://releases.example/other/a.apk",
                "https://downloads.example:8443/a.apk", "https://u@downloads.example/a.apk", "https://downloads.example/a/../b.apk",
                "https://releases.example/coderon/releases/%2e%2e/x", "https://evil.example/a.apk"})
            assertThrows(bad, Exception.class, () -> AppUpdatePolicy.downloadUrl(bad));
    }

    @Test
    public void pushSectionNeedsConsistentPublicOptions() throws Exception {
        JSONObject push = new JSONObject().put("enabled", true).put("appId", "1:123456789:android:abcdef12").put("apiKey", "AIza" + "x".repeat(35))
                .put("projectId", "coderon-push").put("senderId", "123456789");
        assertTrue(AppUpdatePolicy.push(push).getBoolean("enabled"));
        // An appId whose middle number differs from senderId is refused.
        assertThrows(Exception.class, () -> AppUpdatePolicy.push(new JSONObject(push.toString()).put("appId", "1:987654321:android:abcdef12")));
        // A disabled push section needs no other fields.
        assertFalse(AppUpdatePolicy.push(new JSONObject().put("enabled", false)).getBoolean("enabled"));
    }
}
