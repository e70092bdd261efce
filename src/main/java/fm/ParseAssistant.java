package fm;

public class ParseAssistant
{
    public static int parseIntegerValue(String s)
    {
        return Integer.parseInt(s);
    }

    public static long parseLongValue(String s)
    {
        return Long.parseLong(s);
    }

    /**
     * Returns whether the text is an integer; on failure the holder gets 0.
     */
    public static boolean tryParseIntegerValue(String s, IntegerHolder value)
    {
        try
        {
            value.setValue(Integer.parseInt(s));
            return true;
        }
        catch (NumberFormatException e)
        {
            value.setValue(0);
            return false;
        }
    }
}
