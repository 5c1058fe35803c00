package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CodeRonCanonicalJsonTest {
    @Test
    public void ordersKeysIndexFirstWhateverTheInsertionOrder() throws Exception {
        JSONObject value = new JSONObject().put("b", 1).put("10", 2).put("2", 3).put("01", 4).put("a", new JSONObject().put("z", true).put("y", JSONObject.NULL));
        assertEquals("{\"2\":3,\"10\":2,\"01\":4,\"a\":{\"y\":null,\"z\":true},\"b\":1}", CodeRonCanonicalJson.stringify(value));
    }

    @Test
    public void writesNumbersAsTheShortestRoundTrip() throws Exception {
        JSONArray numbers = new JSONArray().put(0.1).put(-0.0).put(100).put(1e21).put(1.5e22).put(123.45).put(0.000001).put(1e-7).put(9007199254740993L);
        assertEquals("[0.1,0,100,1e+21,1.5e+22,123.45,0.000001,1e-7,9007199254740992]", CodeRonCanonicalJson.stringify(numbers));
    }

    @Test
    public void escapesControlsAndLoneSurrogatesOnly() throws Exception {
        assertEquals("\"a\\\"\\\\\\n\\u0001\ud83d\ude00\\ud83d|\\ude00\"", CodeRonCanonicalJson.stringify("a\"\\\n\u0001\ud83d\ude00\ud83d|\ude00"));
    }

    @Test
    public void refusesNestingBeyondTheLimit() throws Exception {
        JSONArray deep = new JSONArray();
        for (int i = 0; i < 300; i++) deep = new JSONArray().put(deep);
        JSONArray tooDeep = deep;
        assertThrows(Exception.class, () -> CodeRonCanonicalJson.stringify(tooDeep));
    }
}
