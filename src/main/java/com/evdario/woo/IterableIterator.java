/*
 * Wraps the row iterator of a select so the same object works both as an Iterator and in a
 * for-each loop. iterator() returns this, so a result can be walked only once.
 */
package com.evdario.woo;

import java.util.Iterator;

/**
 * The rows of a select: callers walk it as an Iterator or through iterator().
 */
public class IterableIterator<T> implements Iterable<T>, Iterator<T> {
	private final Iterator<T> rows;

	IterableIterator(Iterator<T> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public T next() {
		return rows.next();
	}
}
