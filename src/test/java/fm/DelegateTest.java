/*
 * Checks Delegate.combine and Delegate.remove on the fm callback types. Combined handlers run in
 * the order added, duplicates included. remove drops only the last match and gives back the single
 * remaining handler, or null when none remain, or the same delegate when nothing matches. Each
 * handler from action records its name plus argument in calls, so the list shows the order of
 * invocation.
 */
package fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;

public class DelegateTest
{
    private final ArrayList<String> calls = new ArrayList<String>();

    private SingleAction<String> action(final String name)
    {
        return new SingleAction<String>()
        {
            public void invoke(String arg)
            {
                calls.add(name + arg);
            }
        };
    }

    @Test
    public void combineRunsEachAddedHandlerAndRemoveTakesTheLastOccurrence()
    {
        SingleAction<String> a = action("a"), b = action("b");
        // Starting from null builds the chain a then b.
        SingleAction<String> ab = Delegate.combine(Delegate.combine(null, a), b);
        SingleAction<String> aba = Delegate.combine(ab, a);
        aba.invoke("1");
        assertEquals("[a1, b1, a1]", calls.toString());

        calls.clear();
        ab.invoke("2");
        // Removing a from a,b,a drops the last a and leaves a,b, while removing b leaves a,a; that
        // gives a3, b3 and then a4, a4.
        Delegate.remove(aba, a).invoke("3");
        Delegate.remove(aba, b).invoke("4");
        assertEquals("[a2, b2, a3, b3, a4, a4]", calls.toString());

        assertSame(a, Delegate.remove(ab, b));
        assertNull(Delegate.remove(Delegate.remove(ab, a), b));
        assertSame(ab, Delegate.remove(ab, action("c")));
    }

    @Test
    public void doubleActionsAndFunctionsCombine()
    {
        DoubleAction<String, Integer> d = new DoubleAction<String, Integer>()
        {
            public void invoke(String s, Integer i)
            {
                calls.add(s + i);
            }
        };
        Delegate.combine(d, d).invoke("x", 1);
        assertEquals("[x1, x1]", calls.toString());

        SingleFunction<Integer, Integer> plusOne = new SingleFunction<Integer, Integer>()
        {
            public Integer invoke(Integer i)
            {
                calls.add("f" + i);
                return i + 1;
            }
        };
        SingleFunction<Integer, Integer> twice = new SingleFunction<Integer, Integer>()
        {
            public Integer invoke(Integer i)
            {
                return i * 2;
            }
        };
        // Combined functions all run, but only the last result returns: plusOne logs f5, and
        // twice, given the same 5, returns 10.
        assertEquals(Integer.valueOf(10), Delegate.combine(plusOne, twice).invoke(5));
        assertEquals("[x1, x1, f5]", calls.toString());
    }
}
