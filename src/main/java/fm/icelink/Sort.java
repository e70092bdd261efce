/*
 * Sorts an ArrayList in place with recursive quicksort, ordering items by a two-argument function
 * that returns a CompareResult. Each pass takes the middle item of the range as pivot, partitions
 * the range around it, then recurses on both sides.
 */
package fm.icelink;

import fm.ArrayListExtensions;
import fm.DoubleFunction;

import java.util.ArrayList;

public class Sort {

    public static void quickSort(ArrayList lst, DoubleFunction fnc) {
        // An empty list gives right = -1, so the range check fails and nothing is touched.
        quickSort(lst, 0, ArrayListExtensions.getCount(lst) - 1, fnc);
    }

    private static int partition(
        ArrayList lst,
        int left,
        int right, 
        int pivotIndex,
        DoubleFunction fnc)
    {
        Object pivotValue = ArrayListExtensions.getItem(lst).get(pivotIndex);
        swap(lst, pivotIndex, right);
        int storeIndex = left;

        for (int i = left; i < right; i++ )
        {
            CompareResult result = (CompareResult)fnc.invoke(ArrayListExtensions.getItem(lst).get(i), pivotValue);
            // Only items comparing Negative against the pivot move left; equal items stay on the
            // right.
            if (result == null ? result == CompareResult.Negative : result.equals(CompareResult.Negative))
            {
                swap(lst, i, storeIndex);
                storeIndex++;
            }
        }

        swap(lst, storeIndex, right);
        return storeIndex; 
    }

    private static void quickSort(ArrayList lst, int left, int right, DoubleFunction fnc)
    {
        if (left < right)
        {
            // For left 2 and right 7 this gives 2 + 5/2 = 4.
            int pivotIndex = left + ((right - left) / 2);
            pivotIndex = partition(lst, left, right, pivotIndex, fnc);
            quickSort(lst, left, pivotIndex - 1, fnc);
            quickSort(lst, pivotIndex + 1, right, fnc);
        }
    }

    private static void swap(ArrayList lst, int i, int j)
    {
        Object tempValue = ArrayListExtensions.getItem(lst).get(i);
        ArrayListExtensions.getItem(lst).set(i, ArrayListExtensions.getItem(lst).get(j));
        ArrayListExtensions.getItem(lst).set(j, tempValue);
    }
}
