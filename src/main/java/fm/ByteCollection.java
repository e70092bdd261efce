/*
 * Keeps bytes in an array that grows on demand, with count marking how many are in use. Every
 * index is checked against count, not against the array length.
 */
package fm;

import java.util.Arrays;

/**
 * A growable list of bytes.
 */
public class ByteCollection
{
    private byte[] items;
    private int count;

    public ByteCollection()
    {
        items = new byte[16];
    }

    public ByteCollection(byte[] bytes)
    {
        // Cloned, so later changes to the caller's array do not show here.
        items = bytes.clone();
        count = bytes.length;
    }

    private void ensureCapacity(int capacity)
    {
        if (capacity > items.length)
        {
            // Grows to double the size or to the needed size, whichever is more. With 16 bytes
            // full, adding one byte gives 32.
            items = Arrays.copyOf(items, Math.max(capacity, items.length * 2));
        }
    }

    public void add(byte b)
    {
        ensureCapacity(count + 1);
        items[count++] = b;
    }

    public void addRange(byte[] bytes)
    {
        insertRange(count, bytes);
    }

    public void insertRange(int index, byte[] bytes)
    {
        // A zero-length check lets index equal count, which appends.
        checkRange(index, 0);
        ensureCapacity(count + bytes.length);
        // The tail moves right first, making room for the inserted bytes.
        System.arraycopy(items, index, items, index + bytes.length, count - index);
        System.arraycopy(bytes, 0, items, index, bytes.length);
        count += bytes.length;
    }

    public void removeRange(int index, int removeCount)
    {
        checkRange(index, removeCount);
        // The tail moves left over the removed bytes. The array never shrinks.
        System.arraycopy(items, index + removeCount, items, index, count - index - removeCount);
        count -= removeCount;
    }

    public byte get(int index)
    {
        checkRange(index, 1);
        return items[index];
    }

    public byte[] getRange(int index, int rangeCount)
    {
        checkRange(index, rangeCount);
        return Arrays.copyOfRange(items, index, index + rangeCount);
    }

    public int getCount()
    {
        return count;
    }

    public byte[] toArray()
    {
        return Arrays.copyOf(items, count);
    }

    private void checkRange(int index, int rangeCount)
    {
        if (index < 0 || rangeCount < 0 || index + rangeCount > count)
        {
            throw new IndexOutOfBoundsException("Index " + index + " and count " + rangeCount + " do not denote a range within " + count + " bytes.");
        }
    }
}
