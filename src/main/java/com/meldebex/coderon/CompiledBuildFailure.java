/*
 * A sender-side build failure with a category for diagnostics (local_busy, compiler_failed,
 * compiler_exception, ...), a user-facing message, and the compiler's details, which may be empty.
 */
package com.meldebex.coderon;

final class CompiledBuildFailure extends Exception {
    final String category;
    final String details;

    CompiledBuildFailure(String category, String message, String details) {
        super(message);
        this.category = category;
        this.details = details;
    }
}
