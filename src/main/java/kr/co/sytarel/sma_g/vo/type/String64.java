/*
 * Stores the plain text and encodes it anew on each valueOf call; the JSON form comes from
 * String64TypeAdapter.
 */
package kr.co.sytarel.sma_g.vo.type;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Text that travels as the Base64 of its UTF-8 bytes, so that it can't break the script string it
 * is put in.
 */
public class String64 {
    private final String text;

    public String64(String text) {
        this.text = text;
    }

    /**
     * The Base64 text, with line breaks.
     */
    public String valueOf() {
        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, and a null text
        // throws here.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
