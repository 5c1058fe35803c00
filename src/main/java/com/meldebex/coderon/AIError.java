/*
 * Turns an AI service error response into a multi-line, user-facing message. It finds the error
 * object, picks a code, and maps known codes to fixed texts. It then appends the stage, the code,
 * any parameter name and the request id.
 */
package com.meldebex.coderon;

import org.json.JSONObject;

final class AIError {
    /**
     * Returns the value only when it is 1 to 160 letters, digits, underscores, dots, brackets or
     * hyphens; anything else, including null, becomes empty and is left out of the message.
     * Example: "rate limit" has a space, so it yields "".
     */
    static String identifier(String value) {
        return value != null && value.matches("[A-Za-z0-9_.\\[\\]-]{1,160}") ? value : "";
    }

    static String describe(JSONObject response, String stage, String request) {
        // Accepts both a wrapped shape {response:{error:{...}}} and a bare one; without a nested
        // object the enclosing object itself is searched for code and param.
        JSONObject body = response.optJSONObject("response");
        if (body == null) body = response;
        JSONObject err = body.optJSONObject("error");
        if (err == null) err = body;
        String code = identifier(err.optString("code"));
        // A plain string error such as "error":"server_error" is used only when no object code was
        // found, and incomplete_details.reason, such as max_output_tokens, is the last fallback.
        if (code.isEmpty() && body.opt("error") instanceof String)
            code = identifier(body.optString("error"));
        JSONObject details = body.optJSONObject("incomplete_details");
        if (code.isEmpty() && details != null) code = identifier(details.optString("reason"));
        String message;
        if (code.equals("subscription_sharing_usage_limit_exceeded"))
            message = "Bu uygulamanın veya planının kullanım sınırına ulaşıldı. ChatGPT kullanım ayarlarını kontrol et.";
        else if (code.equals("subscription_sharing_usage_unavailable"))
            message = "OpenAI kullanım hakkını şu anda kontrol edemiyor. Daha sonra tekrar dene.";
        else if (code.equals("subscription_sharing_user_not_eligible"))
            message = "Seçili hesap veya çalışma alanı bu kullanıma uygun bulunmadı.";
        else if (code.equals("subscription_sharing_unsupported_capability"))
            message = "İstek içindeki bir özellik veya model desteklenmiyor.";
        else if (code.equals("server_error") || code.equals("internal_error"))
            message = "OpenAI isteği işlerken sunucu hatası bildirdi.";
        else if (code.equals("max_output_tokens"))
            message = "Yanıt çıktı sınırına ulaştığı için tamamlanmadı.";
        else message = "AI isteği tamamlanmadı; kod değiştirilmedi. Bu hata tek başına kullanım limitinin dolduğunu göstermez.";
        String param = identifier(err.optString("param"));
        String id = identifier(request);
        // An empty code prints the not-reported placeholder, and empty param or request id lines
        // are dropped.
        return message + "\nAşama: " + stage + "\nHata kodu: " + (code.isEmpty() ? "bildirilmedi" : code) +
            (param.isEmpty() ? "" : "\nAlan: " + param) + (id.isEmpty() ? "" : "\nİstek: " + id);
    }
}
