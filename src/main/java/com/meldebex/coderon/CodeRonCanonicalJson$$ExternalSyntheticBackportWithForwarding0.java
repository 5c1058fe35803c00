/*
 * Declares an empty public final class with no fields or methods.
 */
package com.meldebex.coderon;

public final class CodeRonCanonicalJson$$ExternalSyntheticBackportWithForwarding0 {
}
