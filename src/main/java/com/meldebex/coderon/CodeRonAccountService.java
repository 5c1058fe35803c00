/*
 * Defines how callers issue account requests, and through bind hands an implementation a
 * SessionWriter whose persist it may call with refreshed sessions; by default bind ignores the
 * writer.
 */
package com.meldebex.coderon;

import org.json.JSONObject;

/** Contract for authenticated CodeRon account requests. */
public interface CodeRonAccountService {
    /** Persists a refreshed session. */
    interface SessionWriter {
        void persist(JSONObject session) throws Exception;
    }

    /** Gives the implementation a writer for refreshed sessions; does nothing by default. */
    default void bind(SessionWriter writer) {}

    /** Performs one request against the given server path. */
    JSONObject request(String path, JSONObject signInOutput, JSONObject idempotentOperation)
            throws Exception;
}
