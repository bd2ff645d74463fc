/*
 * Gson adapter for String64. Writing gives single-line Base64, reading decodes the Base64 back to
 * text as UTF-8, and JSON null stays null.
 */
package kr.co.sytarel.sma_g.vo.type;

import android.util.Base64;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A String64 in JSON is its Base64 text.
 */
public class String64TypeAdapter extends TypeAdapter<String64> {
    @Override
    public void write(JsonWriter out, String64 value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Removing the newlines still leaves valid Base64, because decoding with DEFAULT
            // ignores line breaks. Example: the text hi is written as aGk=.
            out.value(value.valueOf().replaceAll("\n", ""));
        }
    }

    @Override
    public String64 read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Input that is not valid Base64 throws IllegalArgumentException out of read.
        return new String64(new String(Base64.decode(in.nextString(), Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
