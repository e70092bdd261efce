/*
 * Keeps items in a binary min-heap stored in one ArrayList, ordered by a caller-supplied comparer
 * that returns a CompareResult. enqueue adds an item at the end and moves it up. dequeue moves the
 * last item to the root and moves it down. peek reads the root without removing it. exists and
 * isConsistent scan the whole list, for lookup and for checking the heap order.
 */
package fm.icelink;

import fm.ArrayListExtensions;
import fm.DoubleFunction;

import java.util.ArrayList;

class PriorityQueue {

	/**
	 * Heap layout: the children of index p sit at 2p+1 and 2p+2, and no parent should compare
	 * Positive against either child.
	 */
	private ArrayList _data;
	/**
	 * Called with two items and returns a CompareResult; Negative means the first item belongs
	 * nearer the root, and a null result matches no case.
	 */
	private DoubleFunction _comparer;

	/**
	 * Has no empty check, unlike peek, so callers must make sure getCount is above zero first.
	 */
	public Object dequeue() {
		int i = ArrayListExtensions.getCount(_data) - 1;
		Object peekValue = ArrayListExtensions.getItem(_data).get(0);

		Object t1 = peekValue;
		Object t2 = ArrayListExtensions.getItem(_data).get(i);
		ArrayListExtensions.getItem(_data).set(0, t2);
		ArrayListExtensions.removeAt(_data, i);
		// i is now the last valid index; with one item it becomes -1 and the loop below stops at
		// once.
		i--;

		// Example: [1,3,2,5] becomes [5,3,2]; 2 beats 3, so min=2; 5 vs 2 is Positive, giving
		// [2,3,5]; then left=5>2 stops it, and 1 is returned.
		int p = 0;
		while (true) {
			int left = (p * 2 + 1);
			if (left > i) { break; }
			int right = left + 1;
			int min = left;

			if (right <= i) {
				CompareResult e2 = (CompareResult)_comparer.invoke(
					ArrayListExtensions.getItem(_data).get(right),
					ArrayListExtensions.getItem(_data).get(left));
				// The right child is chosen only when it is strictly smaller; on a tie the left
				// child is kept.
				if ((e2 == null ? e2 == CompareResult.Negative : e2.equals(CompareResult.Negative))) { min = right; }
			}

			CompareResult e1 = (CompareResult)_comparer.invoke(
				ArrayListExtensions.getItem(_data).get(p),
				ArrayListExtensions.getItem(_data).get(min));
			// Only Positive causes a swap, so a parent equal to its smaller child stops the sift.
			if ((e1 == null ? e1 == CompareResult.Positive : e1.equals(CompareResult.Positive))) {
				Object t3 = ArrayListExtensions.getItem(_data).get(p);
				Object t4 = ArrayListExtensions.getItem(_data).get(min);
				ArrayListExtensions.getItem(_data).set(p, t4);
				ArrayListExtensions.getItem(_data).set(min, t3);
				p = min;
			}
			else { break; }
		}

		return t1;
	}

	/**
	 * Example: [2,3,5] plus 1 gives ci=3 and pi=1; 1<3 swaps to [2,1,5,3], then 1<2 swaps to
	 * [1,2,5,3], and the loop ends at ci=0.
	 */
	public void enqueue(Object el1) {
		_data.add(el1);

		int ci = ArrayListExtensions.getCount(_data) - 1;
		while (ci > 0) {
			int pi = (ci - 1) / 2;
			CompareResult e1 = (CompareResult)_comparer.invoke(
				ArrayListExtensions.getItem(_data).get(ci),
				ArrayListExtensions.getItem(_data).get(pi));
			// Stops on Equal, Positive or null, so an equal item stays below its parent.
			if (!(e1 == null ? e1 == CompareResult.Negative : e1.equals(CompareResult.Negative))) { break; }

			Object t1 = ArrayListExtensions.getItem(_data).get(ci);
			Object t2 = ArrayListExtensions.getItem(_data).get(pi);
			ArrayListExtensions.getItem(_data).set(ci, t2);
			ArrayListExtensions.getItem(_data).set(pi, t1);

			ci = pi;
		}
	}

	/**
	 * Linear search of every slot with the stored item passed first; the heap order is not used.
	 */
	public boolean exists(Object el1) {
		for (Object el2 : _data) {
			CompareResult e1 = (CompareResult)_comparer.invoke(el2, el1);
			if ((e1 == null ? e1 == CompareResult.Equal : e1.equals(CompareResult.Equal))) {
				return true;
			}
		}
		return false;
	}

	public int getCount() {
		return ArrayListExtensions.getCount(_data);
	}

	public boolean isConsistent() {
		if (ArrayListExtensions.getCount(_data) == 0) { return true; }

		int li = ArrayListExtensions.getCount(_data) - 1;
		// Every index is visited, and child indexes past li are skipped.
		for (int pi = 0; pi < ArrayListExtensions.getCount(_data); pi++) {
			int ci = pi * 2 + 1;
			if (ci <= li) {
				CompareResult e1 = (CompareResult)_comparer.invoke(
					ArrayListExtensions.getItem(_data).get(pi),
					ArrayListExtensions.getItem(_data).get(ci));
				if ((e1 == null ? e1 == CompareResult.Positive : e1.equals(CompareResult.Positive))) { return false; }
			}

			ci++;
			if (ci <= li) {
				CompareResult e2 = (CompareResult)_comparer.invoke(
					ArrayListExtensions.getItem(_data).get(pi),
					ArrayListExtensions.getItem(_data).get(ci));
				if ((e2 == null ? e2 == CompareResult.Positive : e2.equals(CompareResult.Positive))) { return false; }
			}
		}

		return true;
	}

	public Object peek() {
		if (ArrayListExtensions.getCount(_data) == 0) { return null; }

		Object rootValue = ArrayListExtensions.getItem(_data).get(0);
		return rootValue;
	}

	public PriorityQueue(DoubleFunction comparisonCallback) {
		_data = new ArrayList();
		_comparer = comparisonCallback;
	}

}
