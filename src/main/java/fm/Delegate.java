/*
 * Delegates are flattened into plain handler lists by handlers, edited as lists, and rebuilt by
 * create into a multicast wrapper of the first argument's kind. Because handlers always copies
 * into a fresh list, the handler arrays inside existing wrappers are never modified. A wrapper
 * only ever holds two or more handlers, since a list of one comes back as that handler itself.
 */
package fm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multicast delegates: combine builds a new delegate that runs both sides' handlers in order, so a
 * handler combined twice runs twice; remove takes out the last occurrence and gives null when
 * nothing is left. Neither changes its arguments, and handlers are compared by reference.
 */
public class Delegate
{
    /**
     * Null on either side yields the other side unchanged; otherwise a's handlers come first, so
     * combining [x, y] with [z] gives [x, y, z].
     */
    public static <T> T combine(T a, T b)
    {
        if (a == null)
        {
            return b;
        }
        if (b == null)
        {
            return a;
        }
        ArrayList<Object> list = handlers(a);
        list.addAll(handlers(b));
        return create(a, list);
    }

    /**
     * b may itself be a multicast; its whole handler sequence must appear contiguously and in
     * order within a for anything to be removed, otherwise a is returned as is.
     */
    public static <T> T remove(T a, T b)
    {
        if (a == null || b == null)
        {
            return a;
        }
        ArrayList<Object> list = handlers(a);
        ArrayList<Object> removed = handlers(b);
        // Windows are tried from the end backward, and if b has more handlers than a the start is
        // negative and the loop never runs. Example: a = [x, y, x] and b = [x] tests i = 2 first,
        // so the result is [x, y].
        for (int i = list.size() - removed.size(); i >= 0; i--)
        {
            List<Object> part = list.subList(i, i + removed.size());
            if (sameHandlers(part, removed))
            {
                // Clearing the subList view deletes those entries from list itself.
                part.clear();
                // Removing every handler gives null rather than an empty wrapper; one handler left
                // comes back alone, unwrapped.
                return list.isEmpty() ? null : create(a, list);
            }
        }
        return a;
    }

    /**
     * Both lists have the same length here, and comparison is by identity, so an equal but
     * distinct handler object does not match.
     */
    private static boolean sameHandlers(List<Object> a, List<Object> b)
    {
        for (int i = 0; i < a.size(); i++)
        {
            if (a.get(i) != b.get(i))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A multicast is opened into its handlers; any other object counts as a single handler.
     */
    private static ArrayList<Object> handlers(Object d)
    {
        return new ArrayList<Object>(d instanceof Multicast ? Arrays.asList(((Multicast)d).getHandlers()) : Arrays.asList(d));
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(T kind, ArrayList<Object> list)
    {
        // One handler needs no wrapper.
        if (list.size() == 1)
        {
            return (T)list.get(0);
        }
        Object[] handlers = list.toArray();
        if (kind instanceof SingleAction)
        {
            return (T)new MulticastSingleAction(handlers);
        }
        if (kind instanceof DoubleAction)
        {
            return (T)new MulticastDoubleAction(handlers);
        }
        if (kind instanceof SingleFunction)
        {
            return (T)new MulticastSingleFunction(handlers);
        }
        // Any kind other than the three above reaches this once two or more handlers remain.
        throw new IllegalArgumentException("Cannot combine delegates of type " + kind.getClass().getName() + ".");
    }

    /**
     * Lets handlers see through a wrapper to the handler array it runs.
     */
    private interface Multicast
    {
        Object[] getHandlers();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class MulticastSingleAction extends SingleAction implements Multicast
    {
        private final Object[] handlers;

        MulticastSingleAction(Object[] handlers)
        {
            this.handlers = handlers;
        }

        public Object[] getHandlers()
        {
            return handlers;
        }

        @Override
        public void invoke(Object arg)
        {
            // Handlers run in order on the calling thread; an exception from one stops the rest.
            for (Object h : handlers)
            {
                ((SingleAction)h).invoke(arg);
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class MulticastDoubleAction extends DoubleAction implements Multicast
    {
        private final Object[] handlers;

        MulticastDoubleAction(Object[] handlers)
        {
            this.handlers = handlers;
        }

        public Object[] getHandlers()
        {
            return handlers;
        }

        @Override
        public void invoke(Object arg1, Object arg2)
        {
            for (Object h : handlers)
            {
                ((DoubleAction)h).invoke(arg1, arg2);
            }
        }
    }

    /**
     * Runs every handler and returns the last one's result.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class MulticastSingleFunction extends SingleFunction implements Multicast
    {
        private final Object[] handlers;

        MulticastSingleFunction(Object[] handlers)
        {
            this.handlers = handlers;
        }

        public Object[] getHandlers()
        {
            return handlers;
        }

        @Override
        public Object invoke(Object arg)
        {
            // Null is returned only with no handlers, which create never produces.
            Object result = null;
            for (Object h : handlers)
            {
                result = ((SingleFunction)h).invoke(arg);
            }
            return result;
        }
    }
}
