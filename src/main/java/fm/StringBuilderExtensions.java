package fm;

public class StringBuilderExtensions
{
    public static void append(StringBuilder sb, String s)
    {
        sb.append(s);
    }
}
