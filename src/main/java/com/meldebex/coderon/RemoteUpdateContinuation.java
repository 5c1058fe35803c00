/*
 * Holds at most one admitted remote update between its admission and the use of its build result.
 * capture validates the signed-in state against the admission record and returns an Admission
 * snapshot. prepared stores that snapshot with the build id once the build is compiling. consume
 * takes it out exactly once and succeeds only for the same user, session, epoch and build within
 * 15 minutes. The revision counter, bumped by every clear, makes snapshots taken before a clear
 * unusable.
 */
package com.meldebex.coderon;

import org.json.JSONObject;

final class RemoteUpdateContinuation {
    /**
     * 15 minutes, 900,000 ms.
     */
    static final long MAX_AGE_MS = 15 * 60_000L;

    private Admission admission;
    private long revision;
    private String buildId = "";

    /**
     * Accepts only lowercase version-4 UUIDs whose variant digit is 8, 9, a or b; uppercase forms
     * fail.
     */
    static boolean uuid(String value) {
        return value != null && value.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    }

    /**
     * Returns "" unless the state is not a development one and emailVerified is Boolean true; a
     * string "true" does not count.
     */
    private static String uid(JSONObject state) {
        JSONObject profile = state == null ? null : state.optJSONObject("profile");
        return profile != null && !state.optBoolean("development")
                && Boolean.TRUE.equals(profile.opt("emailVerified"))
                ? profile.optString("id")
                : "";
    }

    /**
     * A clock earlier than started fails. With started 1,000, a now of 900,999 passes, since
     * 899,999 is less than 900,000, while 901,000 fails.
     */
    private static boolean current(Admission captured, JSONObject state, long capturedEpoch, long now) {
        return captured != null && captured.epoch == capturedEpoch
                && now >= captured.started && now - captured.started < MAX_AGE_MS
                && captured.uid.equals(uid(state))
                && captured.sid.equals(state == null ? "" : state.optString("sessionId"));
    }

    /**
     * Returns null on any failed check and stores nothing. The snapshot records the current
     * revision so prepared can detect a clear in between.
     */
    synchronized Admission capture(JSONObject state, long capturedEpoch, JSONObject admission,
            long now) {
        String capturedUid = uid(state);
        String capturedSid = state == null ? "" : state.optString("sessionId");
        String admissionShare = admission.optString("sessionId");
        String admissionSha = admission.optString("sha256");
        if (!uuid(capturedUid) || capturedSid.isEmpty()
                || capturedSid.length() > 256
                || !capturedUid.equals(admission.optString("owner"))
                || !uuid(admissionShare)
                || !admissionSha.matches("[a-f0-9]{64}")
                || now < 0) return null;
        return new Admission(capturedUid, capturedSid, admissionShare, admissionSha,
                capturedEpoch, now, revision);
    }

    /**
     * A snapshot taken before any clear, including an earlier consume, is silently dropped here.
     */
    synchronized void prepared(Admission captured, JSONObject state, long capturedEpoch,
            JSONObject build, long now) {
        if (current(captured, state, capturedEpoch, now) && captured.revision == revision
                && build != null && "compiling".equals(build.optString("status"))
                && uuid(build.optString("buildId"))) {
            admission = captured;
            buildId = build.optString("buildId");
        }
    }

    /**
     * State is cleared before the checks, so each prepared admission can be consumed once whether
     * or not it matches. With nothing prepared, captured is null and the result is false.
     */
    synchronized boolean consume(JSONObject state, long capturedEpoch, JSONObject build,
            long now) {
        Admission captured = admission;
        String preparedBuildId = buildId;
        clear();
        return current(captured, state, capturedEpoch, now)
                && preparedBuildId.equals(build.optString("buildId"))
                && captured.uid.equals(build.optString("owner"))
                && captured.share.equals(build.optString("sessionId"))
                && captured.sha.equals(build.optString("sha256"));
    }

    synchronized void clear() {
        revision += 1;
        admission = null;
        buildId = "";
    }

    /**
     * Immutable snapshot: the user id and session id come from the state, share and sha from the
     * admission record.
     */
    static final class Admission {
        final String uid;
        final String sid;
        final String share;
        final String sha;
        final long epoch;
        final long started;
        final long revision;

        Admission(String uid, String sid, String share, String sha, long epoch, long started,
                long revision) {
            this.uid = uid;
            this.sid = sid;
            this.share = share;
            this.sha = sha;
            this.epoch = epoch;
            this.started = started;
            this.revision = revision;
        }
    }
}
