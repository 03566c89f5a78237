/*
 * A synchronized list of weak references whose items may be collected while still listed. Lookups
 * skip collected entries, and add prunes them first, so size counts live items plus any collected
 * since the last add.
 */
package com.jalvedex.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A list that holds its items weakly. get returns null for an item that has been collected; add
 * drops such entries.
 */
public class WeakArrayList<T> {
	private final ArrayList<WeakReference<T>> list;

	public WeakArrayList(int capacity) {
		list = new ArrayList<WeakReference<T>>(capacity);
	}

	public synchronized void add(T item) {
		// Walks backwards so that removing index i does not shift the entries still to be checked.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).get() == null)
				list.remove(i);
		}
		list.add(new WeakReference<T>(item));
	}

	public synchronized boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	public synchronized T get(int i) {
		// i indexes the raw list, which can include collected entries; an index out of range
		// throws as ArrayList does.
		return list.get(i).get();
	}

	public synchronized boolean remove(Object o) {
		int i = indexOf(o);
		if (i >= 0)
			list.remove(i);
		return i >= 0;
	}

	public synchronized int size() {
		return list.size();
	}

	public void addAll(WeakArrayList<T> other) {
		ArrayList<WeakReference<T>> refs;
		// Copies the other list's references under its lock, then appends under this one; never
		// holding both locks at once avoids a deadlock when two lists call addAll on each other.
		synchronized (other) {
			refs = new ArrayList<WeakReference<T>>(other.list);
		}
		synchronized (this) {
			list.addAll(refs);
		}
	}

	private int indexOf(Object o) {
		for (int i = 0; i < list.size(); i++) {
			T item = list.get(i).get();
			// Uses equals, not identity, and collected entries never match, so contains(null) is
			// false and remove(null) removes nothing.
			if (item != null && item.equals(o))
				return i;
		}
		return -1;
	}
}
