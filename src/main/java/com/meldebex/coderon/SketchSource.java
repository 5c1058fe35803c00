/*
 * Turns one Arduino sketch into C++ the way the Arduino builder does: Arduino.h is included first,
 * forward prototypes of the sketch's top-level functions are placed before its first function, so
 * functions may be defined in any order, and #line directives keep compiler messages on the lines
 * of "CodeRon.ino", which callers replace with the sketch's real name.
 */
package com.meldebex.coderon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SketchSource {
    /**
     * A top-level header such as "static int speed(int left, int right) const" before its body;
     * the return part must end in a space, * or &, so qualified names like Robot::run never match.
     */
    static final Pattern FUNCTION = Pattern.compile(
            "\\s*([A-Za-z_][\\w\\s*&<>,:]*?[\\s*&])([A-Za-z_]\\w*)\\s*\\(([^()]*)\\)\\s*(const\\s*)?", Pattern.DOTALL);
    static final Pattern NOT_FUNCTION = Pattern.compile(
            "\\b(struct|class|enum|union|namespace|typedef|template|operator|return|else|new)\\b|=|::\\s*$");
    static final Pattern KEYWORD = Pattern.compile("if|for|while|switch|catch|sizeof|return");

    private SketchSource() {
    }

    static String prepare(String sketch) throws Exception {
        String code = blank(sketch);
        StringBuilder prototypes = new StringBuilder();
        int first = -1, depth = 0, start = 0;
        for (int index = 0; index < code.length(); index++) {
            char ch = code.charAt(index);
            if (ch == '{') {
                if (depth == 0) {
                    String header = code.substring(start, index);
                    Matcher function = FUNCTION.matcher(header);
                    if (function.matches() && !NOT_FUNCTION.matcher(function.group(1)).find()
                            && !KEYWORD.matcher(function.group(2)).matches()
                            && !function.group(3).contains("=")) {
                        if (first < 0) first = sketch.lastIndexOf('\n', start + header.length()
                                - header.replaceAll("^\\s+", "").length()) + 1;
                        prototypes.append(function.group(1).trim().replaceAll("\\s+", " ")).append(' ')
                                .append(function.group(2)).append('(')
                                .append(function.group(3).trim().replaceAll("\\s+", " ")).append(')')
                                .append(function.group(4) == null ? "" : " const").append(";\n");
                    }
                }
                depth++;
            } else if (ch == '}') {
                if (depth > 0) depth--;
                if (depth == 0) start = index + 1;
            } else if (ch == ';' && depth == 0) {
                start = index + 1;
            }
        }
        StringBuilder out = new StringBuilder("#include <Arduino.h>\n#line 1 \"CodeRon.ino\"\n");
        if (first < 0) return out.append(sketch).append('\n').toString();
        int line = 1;
        for (int index = 0; index < first; index++) if (sketch.charAt(index) == '\n') line++;
        String mark = "#line " + line + " \"CodeRon.ino\"\n";
        return out.append(sketch, 0, first).append(mark).append(prototypes).append(mark).append(sketch.substring(first)).append('\n').toString();
    }

    /**
     * Replaces comments, string and character literals and preprocessor lines with spaces, keeping
     * every newline, so offsets and line numbers stay those of the sketch.
     */
    static String blank(String sketch) {
        char[] out = sketch.toCharArray();
        int index = 0;
        boolean lineStart = true;
        while (index < out.length) {
            char ch = out[index];
            int end = index + 1;
            if (ch == '/' && index + 1 < out.length && out[index + 1] == '/') {
                end = sketch.indexOf('\n', index);
            } else if (ch == '/' && index + 1 < out.length && out[index + 1] == '*') {
                end = sketch.indexOf("*/", index + 2);
                end = end < 0 ? -1 : end + 2;
            } else if (ch == '"' || ch == '\'') {
                end = index + 1;
                while (end < out.length && out[end] != ch && out[end] != '\n') end += out[end] == '\\' ? 2 : 1;
                end = Math.min(out.length, end + 1);
            } else if (ch == '#' && lineStart) {
                end = index;
                while (end < out.length && (out[end] != '\n' || out[end - 1] == '\\')) end++;
            } else {
                if (ch == '\n') lineStart = true;
                else if (!Character.isWhitespace(ch)) lineStart = false;
                index++;
                continue;
            }
            if (end < 0) end = out.length;
            for (int at = index; at < end; at++) if (out[at] != '\n') out[at] = ' ';
            index = end;
        }
        return new String(out);
    }
}
