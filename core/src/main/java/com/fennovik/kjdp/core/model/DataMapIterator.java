/*
 * Adapts a list of Map rows to Iterator<DataMap>, wrapping each row only when it is reached.
 */
package com.fennovik.kjdp.core.model;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DataList的迭代器, 每行以DataMap返回.
 */
@SuppressWarnings("rawtypes")
public class DataMapIterator implements Iterator<DataMap> {

	private Iterator<Map> iterator;

	public DataMapIterator(List<Map> list) {
		this.iterator = list.iterator();
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public DataMap next() {
		// Returns a new wrapper on each call that shares the row map. remove is not overridden, so
		// the Iterator default throws UnsupportedOperationException.
		return new DataMap(iterator.next());
	}
}
