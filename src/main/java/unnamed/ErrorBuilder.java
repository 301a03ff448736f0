package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Text helpers: "{n}" placeholder formatting, splitting, URL decoding and number conversion.
 */
public final class ErrorBuilder {

    private ErrorBuilder() {
    }

    /**
     * Replaces each "{n}" in the pattern with args[n]; other text, and placeholders without an
     * argument, are kept as they are.
     */
    public static String format(String pattern, String[] args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        StringBuffer sb = new StringBuffer(pattern.length() + 16);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            // Needs at least one char between the braces; "{}" and an unclosed "{" are copied as
            // text.
            if (close > i + 1) {
                // Non-numeric content gives -1 and is kept as is: "{a}" stays "{a}", while "Fel
                // {0}" with "42" gives "Fel 42".
                int n = toInt(pattern.substring(i + 1, close));
                if (n >= 0 && n < args.length) {
                    // A null argument appends "null".
                    sb.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * The user text of the exception (its message), formatted with the arguments.
     */
    public static String format(Throwable e, String[] args) {
        return format(e.getMessage(), args);
    }

    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        // The part after the last separator is always added: "a,,b" gives three parts, "" gives
        // one empty part.
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Decodes URL escapes: "%xx" bytes (read as UTF-8) and '+' as a blank.
     */
    public static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // A '%' needs two following chars, otherwise it is kept as a literal '%'.
                if (c == '%' && i + 2 < s.length()) {
                    // Non-hex digits after '%' throw NumberFormatException to the caller.
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else if (c == '+') {
                    out.write(' ');
                } else {
                    // Other chars are written as UTF-8 bytes, so they join the escaped bytes in
                    // one UTF-8 sequence.
                    byte[] b = String.valueOf(c).getBytes("UTF-8");
                    out.write(b, 0, b.length);
                }
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8 support the input comes back undecoded.
            return s;
        }
    }

    /**
     * The int value of an Integer, Short, Byte or decimal String; -1 for anything else.
     */
    public static int toInt(Object value) {
        if (value instanceof String) {
            try {
                // Decimal only: "0x10" or " 5" give -1, the same as a parsed "-1".
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return toInt(value, -1);
    }

    /** The int value of an Integer, Short or Byte; def for anything else. */
    public static int toInt(Object v, int def) {
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        if (v instanceof Short) {
            return ((Short) v).shortValue();
        }
        if (v instanceof Byte) {
            return ((Byte) v).byteValue();
        }
        return def;
    }
}
