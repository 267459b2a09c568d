package Extensions;

import java.nio.charset.Charset;

public class StringFormatter {

    /**
     * Returns the UTF-8 bytes of the text as chars 0-255. DataOutputStream.writeBytes keeps only
     * the low byte of each char, so the text then goes out as UTF-8.
     */
    public static String convertStringToUTF8(String text) {
        return new String(text.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
    }
}
