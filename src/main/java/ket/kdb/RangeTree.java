package ket.kdb;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Elements that each cover a range of pages, ordered by where they start.
 */
class RangeTree<T extends RangeIndexed> implements Iterable<T> {
	private final TreeMap<Integer, T> tree = new TreeMap<Integer, T>();
	private int pageCount = 0;

	public void add(T t) {
		tree.put(t.range().from, t);
		pageCount += t.range().size();
	}

	/**
	 * The element whose range holds pageIndex, or null.
	 */
	public T get(int pageIndex) {
		Map.Entry<Integer, T> e = tree.floorEntry(pageIndex);
		return e != null && e.getValue().range().contains(pageIndex) ? e.getValue() : null;
	}

	public boolean contains(int pageIndex) {
		return get(pageIndex) != null;
	}

	public void remove(RangeIndexed t) {
		if (tree.get(t.range().from) == t) {
			tree.remove(t.range().from);
			pageCount -= t.range().size();
		}
	}

	public int size() {
		return tree.size();
	}

	/**
	 * Pages held by all elements.
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * True when no two ranges overlap.
	 */
	public boolean testConsistency() {
		int to = Integer.MIN_VALUE;
		for (T t : tree.values()) {
			if (t.range().from < to) {
				return false;
			}
			to = t.range().to;
		}
		return true;
	}

	@Override
	public Iterator<T> iterator() {
		return tree.values().iterator();
	}
}
