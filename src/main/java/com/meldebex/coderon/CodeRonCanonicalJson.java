/*
 * Serializes org.json values into one fixed text form. stringify walks the value through append,
 * which dispatches on type, sorts object keys with arrayIndex, escapes strings through quote and
 * formats numbers through number. No state is shared between calls, so the output depends only on
 * the value and never on JSONObject key enumeration order. Nesting beyond 256 levels or an
 * unsupported type throws instead of returning text.
 */
package com.meldebex.coderon;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deterministic JSON formatting with sorted object keys, independent of
 * {@link JSONObject} enumeration order.
 */
final class CodeRonCanonicalJson {
    private CodeRonCanonicalJson() {}

    static String stringify(Object value) throws Exception {
        StringBuilder out = new StringBuilder();
        append(out, value, 0);
        return out.toString();
    }

    private static void append(StringBuilder out, Object value, int depth) throws Exception {
        // Each array or object adds one level, so recursion is bounded and over-deep input fails
        // with an exception rather than exhausting the stack.
        if (depth > 256) throw new Exception("Canonical JSON nesting limit exceeded.");
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            // Every Number, longs included, is formatted from its double value.
            out.append(number(((Number) value).doubleValue()));
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i != 0) out.append(',');
                append(out, array.get(i), depth + 1);
            }
            out.append(']');
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            // Keys are copied into a list because JSONObject iteration order is not fixed.
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            Collections.sort(keys, (left, right) -> {
                // Array-index keys come first in numeric order, then the rest by string order,
                // as JavaScript orders ordinary object keys.
                long leftIndex = arrayIndex(left), rightIndex = arrayIndex(right);
                if (leftIndex >= 0 && rightIndex >= 0) return Long.compare(leftIndex, rightIndex);
                // An index key always precedes other keys, so {"b":1,"10":2,"2":3} is written as
                // {"2":3,"10":2,"b":1}.
                if (leftIndex >= 0) return -1;
                if (rightIndex >= 0) return 1;
                return left.compareTo(right);
            });
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i != 0) out.append(',');
                String key = keys.get(i);
                quote(out, key);
                out.append(':');
                append(out, object.get(key), depth + 1);
            }
            out.append('}');
        } else {
            throw new Exception("Unsupported canonical JSON value.");
        }
    }

    /**
     * Returns the key's numeric value when it is a canonical decimal array index, else -1; "0"
     * qualifies, but "01", "" and "1a" do not. Ten digits at most cannot overflow a long.
     */
    private static long arrayIndex(String key) {
        if (key.isEmpty() || key.length() > 10 || (key.length() > 1 && key.charAt(0) == '0')) return -1;
        long value = 0;
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (ch < '0' || ch > '9') return -1;
            value = value * 10 + (ch - '0');
        }
        // 4294967294 is the largest accepted index; "4294967295" is an ordinary key.
        return value < 4_294_967_295L ? value : -1;
    }

    private static void quote(StringBuilder out, String value) {
        char[] hex = "0123456789abcdef".toCharArray();
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // Only a proper surrogate pair is emitted as text; every
                    // isolated high/low surrogate code unit is escaped.
                    boolean isolatedSurrogate;
                    // A high surrogate is isolated when it is last or not followed by a low one; a
                    // low surrogate is isolated when it is first or not preceded by a high one.
                    if (Character.isHighSurrogate(ch)) isolatedSurrogate = i + 1 >= value.length() ||
                            !Character.isLowSurrogate(value.charAt(i + 1));
                    else isolatedSurrogate = Character.isLowSurrogate(ch) &&
                            (i == 0 || !Character.isHighSurrogate(value.charAt(i - 1)));
                    if (ch < 0x20 || isolatedSurrogate) {
                        out.append("\\u").append(hex[(ch >>> 12) & 0xf])
                                .append(hex[(ch >>> 8) & 0xf]).append(hex[(ch >>> 4) & 0xf])
                                .append(hex[ch & 0xf]);
                    } else out.append(ch);
                    break;
            }
        }
        out.append('"');
    }

    private static String number(double value) {
        if (!Double.isFinite(value)) return "null";
        // This also catches -0.0, which compares equal to 0.0 and is written as "0".
        if (value == 0.0) return "0";
        boolean negative = value < 0;
        BigDecimal shortest = null;
        // Find the shortest correctly rounded decimal whose binary64 parse
        // returns the exact same bit pattern.
        BigDecimal original = new BigDecimal(Math.abs(value));
        // Precision rises from 1, so the first round-tripping candidate is the shortest; for 0.1,
        // precision 1 already parses back to identical bits.
        for (int precision = 1; precision <= 17; precision++) {
            BigDecimal candidate = original.round(new MathContext(precision, RoundingMode.HALF_EVEN))
                    .stripTrailingZeros();
            if (Double.doubleToLongBits(Double.parseDouble(candidate.toString())) ==
                    Double.doubleToLongBits(Math.abs(value))) {
                shortest = candidate;
                break;
            }
        }
        if (shortest == null) throw new IllegalStateException("No binary64 decimal representation.");
        // The value equals digits times 10^-scale, and decimalPoint is where the point falls after
        // the first digit: 123.45 gives "12345", scale 2, decimalPoint 3.
        String digits = shortest.unscaledValue().toString();
        int length = digits.length();
        int decimalPoint = length - shortest.scale();
        StringBuilder out = new StringBuilder();
        if (negative) out.append('-');
        // Integers pad zeros up to 21 digits: 100 strips to "1" with decimalPoint 3, giving "100";
        // 1e21 has decimalPoint 22 and falls to exponent form.
        if (length <= decimalPoint && decimalPoint <= 21) {
            out.append(digits);
            for (int i = length; i < decimalPoint; i++) out.append('0');
        } else if (0 < decimalPoint && decimalPoint <= 21) {
            out.append(digits, 0, decimalPoint).append('.').append(digits, decimalPoint, length);
        } else if (-6 < decimalPoint && decimalPoint <= 0) {
            out.append("0.");
            for (int i = 0; i < -decimalPoint; i++) out.append('0');
            out.append(digits);
        } else {
            // Exponent form writes one digit, an optional fraction and a signed exponent, for
            // example "1.5e+22".
            out.append(digits.charAt(0));
            if (length > 1) out.append('.').append(digits, 1, length);
            out.append('e');
            int exponent = decimalPoint - 1;
            if (exponent >= 0) out.append('+');
            out.append(exponent);
        }
        return out.toString();
    }
}
