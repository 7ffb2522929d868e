package org.selvarix.util.joe;

/**
 * String helpers of the messaging layer.
 */
public class StringUtil
{
    /**
     * Returns s with each control character replaced by its Java unicode escape, so that it can be
     * logged; null gives "null".
     */
    public static String toPrintableString(String s)
    {
        if (s == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (Character.isISOControl(c))
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
