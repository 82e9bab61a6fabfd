package com.ellelia.xtest.flowanalysis.common.cache;

import com.ellelia.xtest.common.UObject;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * 
 * Implements a pool of immutable objects realized as a hash table of weak references.
 * Objects no longer referenced outside the pool are released by the garbage collector.
 */
public final class WeakPool<T> {

   /** The default initial capacity - MUST be a power of two. */
   private static final int DEFAULT_INITIAL_CAPACITY = 16;

   /** The maximum capacity. MUST be a power of two <= 1<<30. */
   private static final int MAXIMUM_CAPACITY = 1 << 30;

   /** The default load factor. */
   private static final float DEFAULT_LOAD_FACTOR = 0.75f;

   /** The table, resized as necessary. Length MUST Always be a power of two. */
   private Entry<T>[] _aEntries = null;

   /** The number of entries contained in this pool. */
   private int _size = 0;

   /** The next size value at which to resize. */
   private int _threshold = 0;

   /** The load factor for the hash table. */
   private final float _loadFactor;

   /** Reference queue for cleared WeakEntries. */
   private ReferenceQueue<T> _queue = null;

   /**
    * Constructs a new, empty <tt>WeakPool</tt> with the default initial capacity (16) and the default load factor (0.75).
    */
   public WeakPool() {
      _loadFactor = DEFAULT_LOAD_FACTOR;

      clear();
   }

   /**
    * Removes all of the entries from this pool. The pool will be empty after this call.
    */
   public void clear() {
      _size = 0;
      _queue = new ReferenceQueue<>();
      _threshold = DEFAULT_INITIAL_CAPACITY;
      _aEntries = new Entry[DEFAULT_INITIAL_CAPACITY];
   }

   /**
    * Add object to the pool. If no object is reachable outside the pool, it is automatically removed by the garbage collector.
    * Returns the equal object already present in the pool, or the given object if none was present.
    */
   public T add(T key) {
      if (key == null) {
         return null;
      }

      // The spread hash is stored per entry and compared first, so equals is only called on
      // entries whose hash matches.
      final int h = hash(key.hashCode());
      Entry<T>[] aEntries = getEntries();
      final int i = indexFor(h, aEntries.length);

      for (Entry<T> e = aEntries[i]; e != null; e = e._next) {
         if (h == e._hash) {
            // A cleared reference yields null here, and UObject.equals then compares the non-null
            // key against null, so a dead entry never matches.
            final T o = e.get();
            if (UObject.equals(key, o)) {
               return o;
            }
         }
      }

      // New entries go at the head of the bucket chain.
      aEntries[i] = new Entry<>(key, _queue, h, aEntries[i]);
      // With the initial threshold of 16 equal to the capacity, the first resize happens at 16
      // entries; after that the threshold is three quarters of the capacity, e.g. 24 for 32 slots.
      if (++_size >= _threshold) {
         resize(aEntries.length * 2);
      }

      return key;
   }

   /**
    * Expunges stale entries from the table.
    */
   private void expungeStaleEntries() {
      // Each polled reference is an Entry because every reference registered with this queue is
      // created in add.
      for (Reference<? extends T> r; (r = _queue.poll()) != null;) {
         @SuppressWarnings("unchecked")
         Entry<T> e = (Entry<T>)r;
         int h = e._hash;
         int i = indexFor(h, _aEntries.length);
         Entry<T> prev = _aEntries[i];
         Entry<T> p = prev;

         Entry<T> next;
         for (; p != null; p = next) {
            next = p._next;
            if (p == e) {
               // The entry is the bucket head, so the slot itself is relinked rather than a
               // predecessor.
               if (prev == e) {
                  _aEntries[i] = next;
               }
               else {
                  prev._next = next;
               }
               // Unlinking the entry lets it be collected even if another stale entry still points
               // to it.
               e._next = null;
               _size--;
               break;
            }
            prev = p;
         }

      }

   }

   /**
    * Returns the table after first expunging stale entries.
    */
   private Entry<T>[] getEntries() {
      expungeStaleEntries();
      return _aEntries;
   }

   /**
    * Rehashes the contents of this pool into a new table with a larger capacity. This method is called automatically when the number of
    * entries in this pool reaches its threshold.
    * <p>
    * If current capacity is MAXIMUM_CAPACITY, this method does not resize the pool, but sets threshold to Integer.MAX_VALUE. This has the
    * effect of preventing future calls.
    * 
    * @param newCapacity the new capacity, MUST be a power of two; must be greater than current capacity unless current capacity is
    *           MAXIMUM_CAPACITY (in which case value is irrelevant).
    */
   private void resize(int newCapacity) {
      // Expunging first lowers _size, which the shrink check below relies on.
      Entry<T>[] aOldEntries = getEntries();
      int oldCapacity = aOldEntries.length;
      if (oldCapacity == MAXIMUM_CAPACITY) {
         _threshold = Integer.MAX_VALUE;
         return;
      }

      Entry<T>[] aNewEntries = new Entry[newCapacity];
      transfer(aOldEntries, aNewEntries);
      _aEntries = aNewEntries;

      /*
       * If ignoring null elements and processing ref queue caused massive shrinkage, then restore old table. This should be rare, but is
       * - possible due to delays in enqueuing of refs after GC.
       */
      if (_size >= _threshold / 2) {
         _threshold = (int)(newCapacity * _loadFactor);
      }
      else {
         expungeStaleEntries();
         // Entries go back into the old array, which transfer emptied, so nothing is lost when the
         // larger table is discarded.
         transfer(aNewEntries, aOldEntries);
         _aEntries = aOldEntries;
      }

   }

   /**
    * Transfers all entries from src to dest tables.
    */
   private void transfer(Entry<T>[] aSrc, Entry<T>[] aDest) {
      int destLength = aDest.length;

      for (int j = 0; j < aSrc.length; ++j) {
         Entry<T> e = aSrc[j];
         // The source slot is cleared so entries survive only in the destination table.
         aSrc[j] = null;

         Entry<T> next;
         for (; e != null; e = next) {
            next = e._next;
            Object key = e.get();
            if (key == null) {
               e._next = null; // Help GC
               _size--;
            }
            else {
               int i = indexFor(e._hash, destLength);
               e._next = aDest[i];
               aDest[i] = e;
            }
         }
      }

   }

   /**
    * Applies a supplemental hash function to a given hashCode, which defends against poor quality hash functions.
    */
   private static int hash(int h) {
      // This function ensures that hashCodes that differ only by constant multiples at each bit position have a bounded
      // number of collisions (approximately 8 at default load factor).
      h ^= (h >>> 20) ^ (h >>> 12);
      return h ^ (h >>> 7) ^ (h >>> 4);
   }

   /**
    * Returns index for hash code h.
    */
   private static int indexFor(int h, int length) {
      // Masking equals a modulo only because the length is a power of two; e.g. h=37, length 16
      // gives 5.
      return h & (length - 1);
   }

   /**
    * The entries in this hash table extend WeakReference, using its main ref field as the key.
    */
   private static class Entry<T> extends WeakReference<T> {

      private final int _hash;
      private Entry<T> _next;

      Entry(T key, ReferenceQueue<T> queue, int hash, Entry<T> next) {
         // Registering with the queue is what lets expungeStaleEntries find this entry once its
         // referent is collected.
         super(key, queue);
         _hash = hash;
         _next = next;
      }

   }

}
