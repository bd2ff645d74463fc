/*
 * Gson adapter that maps a LongDate to a bare JSON number and back, with JSON null kept as null in
 * both directions.
 */
package kr.co.sytarel.sma_g.vo.type;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A LongDate in JSON is its epoch milliseconds.
 */
public class LongDateTypeAdapter extends TypeAdapter<LongDate> {
    @Override
    public void write(JsonWriter out, LongDate value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.time);
        }
    }

    @Override
    public LongDate read(JsonReader in) throws IOException {
        // A JSON null must be consumed with nextNull before returning, or the reader stays on that
        // token.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // nextLong also accepts a numeric string such as "42", and a fractional value throws
        // NumberFormatException.
        return new LongDate(in.nextLong());
    }
}
