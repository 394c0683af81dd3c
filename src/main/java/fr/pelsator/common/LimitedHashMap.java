package fr.pelsator.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map kept in insertion order that holds at most maxSize entries: putting one more drops the
 * eldest.
 */
public class LimitedHashMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int maxSize;

	public LimitedHashMap(int maxSize) {
		super();
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
