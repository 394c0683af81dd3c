package fr.sollafen.blackmagic;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ConcurrentHashMap that tells its listeners of each put, remove and clear, on the calling thread,
 * after the change.
 */
public class ObservableConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public interface OnEventListener<K, V> {
        void onPut(ObservableConcurrentHashMap<K, V> map, K key, V value);
        void onRemove(ObservableConcurrentHashMap<K, V> map, K key, V value);
        void onClear(ObservableConcurrentHashMap<K, V> map);
    }

    private final transient List<OnEventListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    public ObservableConcurrentHashMap() {
        super();
    }

    public ObservableConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public void addOnEventListener(OnEventListener<K, V> listener) {
        listeners.add(listener);
    }

    @Override
    public V put(K key, V value) {
        V previous = super.put(key, value);
        for (OnEventListener<K, V> l : listeners) l.onPut(this, key, value);
        return previous;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        V previous = super.remove(key);
        if (previous != null)
            for (OnEventListener<K, V> l : listeners) l.onRemove(this, (K) key, previous);
        return previous;
    }

    @Override
    public void clear() {
        super.clear();
        for (OnEventListener<K, V> l : listeners) l.onClear(this);
    }
}
