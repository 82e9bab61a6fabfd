/*
 * Wraps standard collections and maps so that a change to their contents wakes all threads waiting
 * on one shared monitor object. Each synchronizedX method first applies the matching
 * Collections.synchronizedX wrapper, which serialises single calls. It then puts a
 * ChangeNotification wrapper around that, which forwards every call and calls notifyAll on the
 * monitor after a mutating one. notifyStateChange triggers the same wake-up for changes made
 * outside the wrappers.
 */
package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.parallel.ICollectionSynchronizer;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Synchronizer wrapper for collections that notifies a given object 
 * when the state of modified collection changes, i.e. when elements are added or removed.
 */
public final class JavaCollectionSynchronizer implements ICollectionSynchronizer {

    /**
     * Shared by every wrapper this instance creates, including views derived from them, so all of
     * them wake the same waiters.
     */
    private final Object _monitor;
    
    /**
     * Create new collection synchronizer
     *
     * @param monitor the object notified on collection changes
     */
    public JavaCollectionSynchronizer(Object monitor) {
        _monitor = monitor;
    }
    
    /**
     * The monitor must be held to call notifyAll, otherwise it throws
     * IllegalMonitorStateException. Use this after changing state that is not kept in a wrapped
     * collection.
     */
    public void notifyStateChange() {
        synchronized (_monitor) {
            _monitor.notifyAll();
        }
    }
    
    /**
     * The inner Collections wrapper locks each single call. Notification happens after that call
     * returns, outside its lock.
     */
    public <T> Collection<T> synchronizedCollection(Collection<T> c) {
        return new ChangeNotificationCollection<T>(Collections.synchronizedCollection(c), _monitor);
    }
    
    public <T> Set<T> synchronizedSet(Set<T> s) {
        return new ChangeNotificationSet<T>(Collections.synchronizedSet(s), _monitor);
    }
    
    /**
     * Views returned by headSet, subSet and tailSet are wrapped again, so changes made through
     * them notify the same monitor.
     */
    public <T> SortedSet<T> synchronizedSortedSet(SortedSet<T> s) {
        return new ChangeNotificationSortedSet<T>(Collections.synchronizedSortedSet(s), _monitor);
    }

    public <T> List<T> synchronizedList(List<T> list) {
        return new ChangeNotificationList<T>(Collections.synchronizedList(list), _monitor);
    }

    public <K, V> Map<K, V> synchronizedMap(Map<K, V> m) {
        return new ChangeNotificationMap<K, V>(Collections.synchronizedMap(m), _monitor);
    }
    
    public <K, V> SortedMap<K, V> synchronizedSortedMap(SortedMap<K, V> m) {
        return new ChangeNotificationSortedMap<K, V>(Collections.synchronizedSortedMap(m), _monitor);
    }
    
    /**
     * Base wrapper that forwards every call to the wrapped collection and notifies after mutating
     * calls. Read-only calls never notify.
     */
    private static class ChangeNotificationCollection<E> implements Collection<E> {
        
        /**
         * Read by the subclasses, which also keep their own typed reference to the same object for
         * the methods of the richer interface.
         */
        final Collection<E> _collection;
        final Object _notifier;

        ChangeNotificationCollection(Collection<E> collection, Object notifier) {
            _collection = collection;
            _notifier = notifier;
        }
        
        public boolean add(E o) {
            boolean result = _collection.add(o);
            // Notifies only when the collection reports a change, so adding a duplicate to a set
            // wakes nobody.
            if (result) {
                // Holding the notifier is required to call notifyAll, and waiters can only proceed
                // once this block releases it.
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        public boolean addAll(Collection<? extends E> c) {
            boolean result = _collection.addAll(c);
            if (result) {
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        /**
         * clear returns nothing, so waiters are notified even when the collection was already
         * empty.
         */
        public void clear() {
            _collection.clear();
            synchronized (_notifier) { _notifier.notifyAll(); }
        }

        public boolean contains(Object o) {
            return _collection.contains(o);
        }

        public boolean containsAll(Collection<?> c) {
            return _collection.containsAll(c);
        }

        public boolean isEmpty() {
            return _collection.isEmpty();
        }

        /**
         * The iterator is not wrapped, so removals through it change the collection without
         * notifying.
         */
        public Iterator<E> iterator() {
            return _collection.iterator();
        }

        public boolean remove(Object o) {
            boolean result = _collection.remove(o);
            if (result) {
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        public boolean removeAll(Collection<?> c) {
            boolean result = _collection.removeAll(c);
            if (result) {
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        public boolean retainAll(Collection<?> c) {
            boolean result = _collection.retainAll(c);
            if (result) {
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        public int size() {
            return _collection.size();
        }

        public Object[] toArray() {
            return _collection.toArray();
        }

        public <T> T[] toArray(T[] a) {
            return _collection.toArray(a);
        }
        
        @Override
        public boolean equals(Object o) {
            // Equality, hash code and text are those of the wrapped collection.
            return _collection.equals(o);
        }
        
        @Override
        public int hashCode() {
            return _collection.hashCode();
        }
        
        @Override
        public String toString() {
            return _collection.toString();
        }
    }
    
    /**
     * Adds no behaviour of its own. Set semantics come from the wrapped set, whose add returns
     * false for a duplicate and so sends no notification.
     */
    private static class ChangeNotificationSet<T> extends ChangeNotificationCollection<T> implements Set<T> {

        ChangeNotificationSet(Set<T> set, Object notifier) {
            super(set, notifier);
        }
    }
    
    private static class ChangeNotificationSortedSet<T> extends ChangeNotificationSet<T> implements SortedSet<T> {

        /**
         * Same object as the inherited delegate, kept with its SortedSet type for the ordering
         * methods.
         */
        private final SortedSet<T> _sortedSet;

        ChangeNotificationSortedSet(SortedSet<T> sortedSet, Object notifier) {
            super(sortedSet, notifier);
            _sortedSet = sortedSet;
        }
        
        public Comparator<? super T> comparator() {
            return _sortedSet.comparator();
        }

        public T first() {
            return _sortedSet.first();
        }

        public SortedSet<T> headSet(T toElement) {
            return new ChangeNotificationSortedSet<T>(_sortedSet.headSet(toElement), _notifier);
        }

        public T last() {
            return _sortedSet.last();
        }

        public SortedSet<T> subSet(T fromElement, T toElement) {
            return new ChangeNotificationSortedSet<T>(_sortedSet.subSet(fromElement, toElement), _notifier);
        }

        public SortedSet<T> tailSet(T fromElement) {
            return new ChangeNotificationSortedSet<T>(_sortedSet.tailSet(fromElement), _notifier);
        }
    }

    /**
     * add and remove by index notify unconditionally, because they either change the list or
     * throw.
     */
    private static class ChangeNotificationList<T> extends ChangeNotificationCollection<T> implements List<T> {

        private final List<T> _list;

        ChangeNotificationList(List<T> list, Object notifier) {
            super(list, notifier);
            _list = list;
        }

        public void add(int index, T element) {
            _list.add(index, element);
            synchronized (_notifier) { _notifier.notifyAll(); }
        }

        public boolean addAll(int index, Collection<? extends T> c) {
            boolean result = _list.addAll(index, c);
            if (result) {
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        public T get(int index) {
            return _list.get(index);
        }

        public int indexOf(Object o) {
            return _list.indexOf(o);
        }

        public int lastIndexOf(Object o) {
            return _list.lastIndexOf(o);
        }

        /**
         * List iterators are not wrapped, so add, remove or set through them send no notification.
         */
        public ListIterator<T> listIterator() {
            return _list.listIterator();
        }

        public ListIterator<T> listIterator(int index) {
            return _list.listIterator(index);
        }

        public T remove(int index) {
            T result = _list.remove(index);
            synchronized (_notifier) { _notifier.notifyAll(); }
            return result;
        }

        public T set(int index, T element) {
            T result = _list.set(index, element);
            // Compares by reference. Setting the very object already at the index notifies nobody,
            // while an equal but distinct object counts as a change and notifies.
            if (result != element) {
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        /**
         * The sub-list view is wrapped, so changes through it notify as well.
         */
        public List<T> subList(int fromIndex, int toIndex) {
            return new ChangeNotificationList<T>(_list.subList(fromIndex, toIndex), _notifier);
        }
    }

    /**
     * Map counterpart of ChangeNotificationCollection, with the same delegation and shared
     * monitor.
     */
    private static class ChangeNotificationMap<K, V> implements Map<K, V> {

        final Map<K, V> _map;
        final Object _notifier;

        ChangeNotificationMap(Map<K, V> map, Object notifier) {
            _map = map;
            _notifier = notifier;
        }

        public void clear() {
            _map.clear();
            synchronized (_notifier) { _notifier.notifyAll(); }
        }

        public boolean containsKey(Object key) {
            return _map.containsKey(key);
        }

        public boolean containsValue(Object value) {
            return _map.containsValue(value);
        }

        /**
         * Entry and key sets are wrapped, so removing through them notifies. The values collection
         * below is returned unwrapped.
         */
        public Set<Entry<K, V>> entrySet() {
            return new ChangeNotificationSet<Entry<K, V>>(_map.entrySet(), _notifier);
        }

        public V get(Object key) {
            return _map.get(key);
        }

        public boolean isEmpty() {
            return _map.isEmpty();
        }

        public Set<K> keySet() {
            return new ChangeNotificationSet<K>(_map.keySet(), _notifier);
        }

        public V put(K key, V value) {
            V result = _map.put(key, value);
            // Uses a reference comparison. Putting the same value object under a key that already
            // maps to it returns that object and sends no notification.
            if (result != value) {
                synchronized (_notifier) { _notifier.notifyAll(); }
            }
            return result;
        }

        /**
         * Notifies unconditionally, even when the argument map is empty.
         */
        public void putAll(Map<? extends K, ? extends V> t) {
            _map.putAll(t);
            synchronized (_notifier) { _notifier.notifyAll(); }
        }

        /**
         * Notifies even when the key was absent and nothing was removed.
         */
        public V remove(Object o) {
            V result = _map.remove(o);
            synchronized (_notifier) { _notifier.notifyAll(); }
            return result;
        }

        public int size() {
            return _map.size();
        }

        public Collection<V> values() {
            return _map.values();
        }
        
        @Override
        public boolean equals(Object o) {
            return _map.equals(o);
        }
        
        @Override
        public int hashCode() {
            return _map.hashCode();
        }
        
        @Override
        public String toString() {
            return _map.toString();
        }
    }
    
    /**
     * Sorted map views returned by headMap, subMap and tailMap are wrapped with the same monitor.
     */
    private static class ChangeNotificationSortedMap<K, V> extends ChangeNotificationMap<K, V> implements SortedMap<K, V> {

        private final SortedMap<K, V> _sortedMap;

        ChangeNotificationSortedMap(SortedMap<K, V> sortedMap, Object notifier) {
            super(sortedMap, notifier);
            _sortedMap = sortedMap;
        }
        
        public Comparator<? super K> comparator() {
            return _sortedMap.comparator();
        }

        public K firstKey() {
            return _sortedMap.firstKey();
        }

        public SortedMap<K, V> headMap(K toKey) {
            return new ChangeNotificationSortedMap<K, V>(_sortedMap.headMap(toKey), _notifier);
        }

        public K lastKey() {
            return _sortedMap.lastKey();
        }

        public SortedMap<K, V> subMap(K fromKey, K toKey) {
            return new ChangeNotificationSortedMap<K, V>(_sortedMap.subMap(fromKey, toKey), _notifier);
        }

        public SortedMap<K, V> tailMap(K fromKey) {
            return new ChangeNotificationSortedMap<K, V>(_sortedMap.tailMap(fromKey), _notifier);
        }
    }
}
