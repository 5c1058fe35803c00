/*
 * The time the owner granted for sharing while the app is in the background. The grant is kept on
 * the elapsed-time clock, so a change of the wall clock can't stretch it, and belongs to one key
 * (account, session and share); any other key has no time left.
 */
package com.meldebex.coderon;

final class HostBackgroundLease {
    private String key;
    private long deadline;

    synchronized boolean active() {
        return key != null;
    }

    synchronized void clear() {
        key = null;
        deadline = 0;
    }

    synchronized void begin(String key, long untilWall, long nowWall, long nowElapsed) {
        this.key = key;
        deadline = nowElapsed + (untilWall - nowWall);
    }

    /** Moves the end of the current grant later; an inactive lease or another key is left alone. */
    synchronized void extend(String key, long untilWall, long nowWall, long nowElapsed) {
        if (key.equals(this.key)) deadline = Math.max(deadline, nowElapsed + (untilWall - nowWall));
    }

    synchronized long remaining(String key, long limitWall, long nowWall, long nowElapsed) {
        if (!key.equals(this.key)) return 0;
        return Math.max(0, Math.min(deadline - nowElapsed, limitWall - nowWall));
    }
}
