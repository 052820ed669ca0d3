package svc.common.tools;

/**
 * Escapes XML's special characters in a text.
 */
public class XMLEncoder {

    /**
     * The text with &amp;, &lt; and &gt; escaped, and the quotes too when quotes is true; null stays null.
     */
    public static String xmlEncode(String text, boolean quotes) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (quotes && c == '"') sb.append("&quot;");
            else if (quotes && c == '\'') sb.append("&apos;");
            else sb.append(c);
        }
        return sb.toString();
    }
}
