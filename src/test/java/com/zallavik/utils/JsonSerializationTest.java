/*
 * Checks that removeJsonFields cuts named top-level fields from JSON text, keeps nested same-named
 * keys and the other spacing, and gives null for a non-object or truncated input.
 */
package com.zallavik.utils;

import static com.zallavik.utils.JsonSerialization.removeJsonFields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JsonSerializationTest {

    @Test
    void removeJsonFieldsCutsOnlyTheNamedTopLevelFieldsAndKeepsTheRestOfTheText() {
        // The "sig" string hides a comma, a brace and an escaped quote, and "b" holds a brace, so
        // the cuts must skip string contents.
        String json = "{ \"a\": 1, \"sig\": \"x,}\\\"\" ,\"n\": {\"sig\": [1, {}]},\"b\":\"{\" }";
        assertEquals("{ \"a\": 1,\"n\": {\"sig\": [1, {}]},\"b\":\"{\" }", removeJsonFields(json, "sig"));
        assertEquals("{ \"sig\": \"x,}\\\"\" ,\"n\": {\"sig\": [1, {}]},\"b\":\"{\" }", removeJsonFields(json, "a"));
        // Cutting the last field also drops the comma before it.
        assertEquals("{ \"a\": 1,\"n\": {\"sig\": [1, {}]}}", removeJsonFields(json, "sig", "b"));
        assertEquals("{\"c\":3}", removeJsonFields("{\"a\":1,\"b\":2,\"c\":3}", "a", "b"));
        assertEquals("{}", removeJsonFields("{\"a\":1,\"b\":2}", "a", "b"));
        assertNull(removeJsonFields("[1]", "a"));
        assertNull(removeJsonFields("{\"a\":", "a"));
    }
}
