/*
 * Checks that AIError.describe builds a multi-line message from a JSON error payload, a stage
 * label and a request id: a headline chosen by the error code, then stage, code, optional field
 * and request lines.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class AIErrorTest {
    @Test
    public void mapsWrappedCodesAndKeepsOnlySafeFields() throws Exception {
        // The code and param sit two levels down under response.error, and are still found. param
        // becomes the field line.
        JSONObject wrapped = new JSONObject("{\"response\":{\"error\":{\"code\":\"subscription_sharing_usage_limit_exceeded\",\"param\":\"input[0]\"}}}");
        assertEquals("Bu uygulamanın veya planının kullanım sınırına ulaşıldı. ChatGPT kullanım ayarlarını kontrol et.\nAşama: HTTP 429\n"
                + "Hata kodu: subscription_sharing_usage_limit_exceeded\nAlan: input[0]\nİstek: req_1", AIError.describe(wrapped, "HTTP 429", "req_1"));
        // A plain string error is used as the code. The request id "bad id" is left out while
        // "req_1" above is shown.
        assertEquals("OpenAI isteği işlerken sunucu hatası bildirdi.\nAşama: error\nHata kodu: server_error",
                AIError.describe(new JSONObject().put("error", "server_error"), "error", "bad id"));
    }

    @Test
    public void fallsBackToIncompleteReasonThenToNotReported() throws Exception {
        // With no error code, the incomplete reason is reported as the code.
        assertEquals("Yanıt çıktı sınırına ulaştığı için tamamlanmadı.\nAşama: response.incomplete\nHata kodu: max_output_tokens",
                AIError.describe(new JSONObject("{\"response\":{\"incomplete_details\":{\"reason\":\"max_output_tokens\"}}}"), "response.incomplete", null));
        // The code "rate limit", which contains a space, is not used: the generic headline appears
        // with the code marked not reported. The empty request id adds no line.
        assertEquals("AI isteği tamamlanmadı; kod değiştirilmedi. Bu hata tek başına kullanım limitinin dolduğunu göstermez.\nAşama: x\nHata kodu: bildirilmedi",
                AIError.describe(new JSONObject("{\"error\":{\"code\":\"rate limit\"}}"), "x", ""));
    }
}
