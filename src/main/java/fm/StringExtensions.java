package fm;

import java.util.ArrayList;
import java.util.Locale;

/**
 * String helpers with .NET semantics: substring takes a start and a length, split keeps empty
 * entries, format fills {0}-style placeholders and concat treats null as empty.
 */
public class StringExtensions
{
    public static final String empty = "";

    public static String concat(String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : parts)
        {
            if (part != null)
            {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces each {n} with the n-th argument's text (null gives an empty string).
     */
    public static String format(String format, Object... args)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < format.length())
        {
            int open = format.indexOf('{', i);
            int close = open < 0 ? -1 : format.indexOf('}', open);
            if (close < 0)
            {
                break;
            }
            sb.append(format, i, open);
            int index = Integer.parseInt(format.substring(open + 1, close).trim());
            if (index >= args.length)
            {
                throw new IllegalArgumentException("Index (zero based) must be less than the size of the argument list.");
            }
            sb.append(args[index] == null ? "" : args[index].toString());
            i = close + 1;
        }
        return sb.append(format.substring(i)).toString();
    }

    public static int getLength(String s)
    {
        return s.length();
    }

    public static int indexOf(String s, String value)
    {
        return s.indexOf(value);
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static String join(String separator, String[] parts)
    {
        return String.join(separator, parts);
    }

    /**
     * Splits at every separator character, keeping empty entries.
     */
    public static String[] split(String s, char[] separators)
    {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (new String(separators).indexOf(s.charAt(i)) >= 0)
            {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Returns length characters from start.
     */
    public static String substring(String s, int start, int length)
    {
        return s.substring(start, start + length);
    }

    public static String toLower(String s)
    {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String toUpper(String s)
    {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    public static String trimEnd(String s, char[] trimChars)
    {
        int end = s.length();
        while (end > 0 && new String(trimChars).indexOf(s.charAt(end - 1)) >= 0)
        {
            end--;
        }
        return s.substring(0, end);
    }
}
