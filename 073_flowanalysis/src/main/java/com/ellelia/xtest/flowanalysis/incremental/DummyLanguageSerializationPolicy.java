/*
 * Serialization policy that swaps model elements and general types for small index mementos and
 * swaps them back on read, while the real objects stay in memory. Indices come from an identity
 * map and a list that are kept in step under a read-write lock. Resolution therefore works only
 * within the same instance, and only until clear or close empties both.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DummyLanguageSerializationPolicy implements ISerializationPolicy {

  private final Map<Object, Integer> _objectToIdentifiersMap = new IdentityHashMap<>();
  private final ArrayList<Object> _objects = new ArrayList<>();
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  private final Lock _readlock = _lock.readLock();
  private final Lock _writelock = _lock.writeLock();

  @Override
  public Object replaceObject(Object obj) throws IOException {
    if (obj instanceof IModelElement || obj instanceof IModelGeneralType) {
      return new LanguageElementMemento(getIndex(obj));
    } else {
      return obj;
    }
  }

  @Override
  public Object resolveObject(Object obj) throws IOException {
    // A memento's index points into _objects. After clear, an old index either throws
    // IndexOutOfBoundsException or resolves to whatever object now holds that slot.
    if (obj instanceof LanguageElementMemento) {
      LanguageElementMemento memento = (LanguageElementMemento)obj;
      _readlock.lock();
      try {
        return _objects.get(memento.getIndex());
      } finally {
        _readlock.unlock();
      }
    } else {
      return obj;
    }
  }

  @Override
  public void close() {
    clear();
  }

  public void clear() {
    _writelock.lock();
    try {
      _objectToIdentifiersMap.clear();
      _objects.clear();
    } finally {
      _writelock.unlock();
    }
  }

  /**
   * Example: the first object gets 0, a second distinct object gets 1, and the first object again
   * gets 0. Equal but distinct objects get separate indices, because lookup is by identity.
   */
  private int getIndex(Object obj) {
    _readlock.lock();
    try {
      Integer index = _objectToIdentifiersMap.get(obj);
      if (index != null) {
        return index.intValue();
      }
    } finally {
      _readlock.unlock();
    }
    // The read lock has to be released before this because a read lock cannot be upgraded. The key
    // is checked again because another thread may have added it in between.
    _writelock.lock();
    try {
      Integer index = _objectToIdentifiersMap.get(obj);
      if (index == null) {
        // Taking the list size before adding keeps index k equal to the object's position in
        // _objects.
        index = _objects.size();
        _objectToIdentifiersMap.put(obj, index);
        _objects.add(obj);
      }
      return index.intValue();
    } finally {
      _writelock.unlock();
    }
  }

  private static final class LanguageElementMemento implements Serializable {

    private final int _index;

    LanguageElementMemento(int index) {
      this._index = index;
    }

    int getIndex() {
      return _index;
    }

    private static final long serialVersionUID = 1;

  }

}
