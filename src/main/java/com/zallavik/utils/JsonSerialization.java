/*
 * Builds Gson instances that map camelCase fields to snake_case names and write ZonedDateTime as
 * its toString text, reading it back with ZonedDateTime.parse. removeJsonFields edits the raw text
 * instead of re-serializing it. It scans character by character, tracking depth, the current
 * top-level key and whether an earlier member was kept, then deletes the recorded spans.
 */
package com.zallavik.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zallavik.ZallaVikConfiguration;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JSON forms the licence API speaks: snake_case names, dates as ISO text.
 */
public final class JsonSerialization {

    /**
     * nullSafe makes JSON null read as null and a null value write as null, so write and read
     * never see null.
     */
    private static final TypeAdapter<ZonedDateTime> ZONED_DATE_TIME = new TypeAdapter<ZonedDateTime>() {
        @Override
        public void write(JsonWriter out, ZonedDateTime value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public ZonedDateTime read(JsonReader in) throws IOException {
            return ZonedDateTime.parse(in.nextString());
        }
    }.nullSafe();

    private JsonSerialization() {
    }

    public static Gson createGson(ZallaVikConfiguration configuration) {
        return builder().create();
    }

    /**
     * Same naming and date handling, but null fields are written as null instead of being left
     * out.
     */
    public static Gson createGsonSerializeNulls(ZallaVikConfiguration configuration) {
        return builder().serializeNulls().create();
    }

    private static GsonBuilder builder() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(ZonedDateTime.class, ZONED_DATE_TIME);
    }

    /**
     * Cuts the given top-level fields out of a JSON object's text, leaving every other character
     * as it was, so that a signature over the remaining text still holds.
     *
     * @return the text without those fields, or null when it is not a JSON object
     */
    public static String removeJsonFields(String json, String... fields) {
        try {
            if (!JsonParser.parseString(json).isJsonObject())
                return null;
            List<String> remove = Arrays.asList(fields);
            // Each cut is a member with one comma beside it: the comma before it when a member
            // before it stays, else the comma after it.
            List<int[]> cuts = new ArrayList<>();
            int depth = 0;
            int memberStart = -1;
            boolean kept = false;
            String key = null;
            for (int i = 0; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '"') {
                    int end = i + 1;
                    // Jumps two characters past each backslash, so an escaped quote does not end
                    // the string; a key is taken raw, escapes included.
                    while (json.charAt(end) != '"')
                        end += json.charAt(end) == '\\' ? 2 : 1;
                    // Only the first string of a top-level member is its key; later strings there
                    // are values, and nested strings sit at deeper depth.
                    if (depth == 1 && key == null)
                        key = json.substring(i + 1, end);
                    i = end;
                } else if (c == '{' || c == '[') {
                    if (++depth == 1)
                        memberStart = i + 1;
                } else if ((c == ',' && depth == 1) || ((c == '}' || c == ']') && --depth == 0)) {
                    // Reached at the end of a top-level member. For {"a":1,"b":2}, dropping b cuts
                    // from the comma at 6 to the brace at 12, since a was kept, giving {"a":1}.
                    // Dropping a cuts 1 to 7, the member and its trailing comma, giving {"b":2}.
                    if (key != null && remove.contains(key))
                        cuts.add(kept ? new int[]{memberStart - 1, i} : new int[]{memberStart, c == ',' ? i + 1 : i});
                    else
                        kept |= key != null;
                    key = null;
                    memberStart = i + 1;
                }
            }
            StringBuilder text = new StringBuilder(json);
            // Cuts are recorded left to right and never overlap, so deleting from the last one
            // backward keeps earlier offsets valid.
            for (int i = cuts.size() - 1; i >= 0; i--)
                text.delete(cuts.get(i)[0], cuts.get(i)[1]);
            return text.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
