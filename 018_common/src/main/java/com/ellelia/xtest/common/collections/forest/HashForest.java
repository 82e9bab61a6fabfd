/*
 * Keeps a fixed-depth forest in nested hash maps. Top-level keys are level-0 elements; elements
 * above level depth-2 map to maps of their children, elements at level depth-2 map to sets of
 * leaves, and a childless node holds the shared immutable EMPTY_MAP or EMPTY_SET placeholder.
 * addAll creates missing containers and replaces placeholders before writing, remove puts a
 * placeholder back when a container empties, and the readers walk the nesting by comparing the
 * current level with getDepth. Sub-forests share inner maps with this forest, so changes show in
 * both.
 */
package com.ellelia.xtest.common.collections.forest;

import com.ellelia.xtest.common.IConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of IModifiableForest based on nested HashMap/HashSet.
 */
public class HashForest extends AbstractForest implements IModifiableForest
{

  //////////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////////
  
  private final Map _map;
  private boolean _bSynchronized = false;

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  public HashForest(int depth)
  {
    this(depth, false);
  }
  
  public HashForest(int depth, boolean synchronizedAccess) {
    super(depth);
    _bSynchronized = synchronizedAccess;
    _map = _bSynchronized ? Collections.synchronizedMap(new HashMap()) : new HashMap();
  }
  
  private HashForest(int depth, Map map, boolean synchronizedAccess)
  {
    super(depth);
    _bSynchronized = synchronizedAccess;
    _map = map;
  }

  /**
   * {@inheritDoc}
   */
  public boolean contains(Object[] path) {
    if (path == null || path.length == 0) {
      return true;  // the empty path is always contained in a trie
    }
    if (path.length > getDepth()) {
      return false;
    }
    // When the index after the current element reaches depth-1, the value is the leaf set. With
    // depth 3 and path [a,b,c], the walk reads a's map, then b's set, and checks that set for c. A
    // placeholder map returns null on lookup, so a path through a childless node ends as false.
    Map curMap = _map;
    for (int i = 0; ; ) {
      Object cur = path[i];
      Object key = curMap.get(cur);
      if (key == null) {
        break;
      }
      if (++i == path.length) {
        return true;
      } else if (i+1 == getDepth()) {
        return ((Set)key).contains(path[i]);
      }
      curMap = (Map)key;
    }
    return false;
  }
  
  public boolean add(Object[] path, boolean removeChildren)
  {
    if (path == null || path.length == 0) {
      return false;
    }
    // The last element becomes a one-element child collection under the rest of the path.
    boolean bModified = addAll(Arrays.asList(path).subList(0, path.length-1), Collections.singleton(path[path.length-1]), removeChildren);
    // Above the leaf level add reports whether the element was already present, as the interface
    // docs for add describe.
    return path.length < getDepth() ? !bModified : bModified;
  }
  
  public boolean addAll(Object[] parentPath, Collection children, boolean removeGrandChildren) {
    return addAll(parentPath == null ? Collections.EMPTY_LIST : Arrays.asList(parentPath), children, removeGrandChildren);
  }
  
  private boolean addAll(List parentPath, Collection children, boolean removeGrandChildren)
  {
    if (children.isEmpty()) {
      return false;
    }
    boolean bModified = false;
    Map curMap = _map;
    // fromDepth counts the levels left below the current map, and when it reaches 1 the element's
    // value is its leaf set. For example, depth 3 with parent [a,b] reaches that point at b.
    int fromDepth = getDepth();
    for (Iterator iter = parentPath.iterator(); iter.hasNext();) {
      Object cur = iter.next();
      Object key = curMap.get(cur);
      if (--fromDepth == 1) {
        Set set;
        // Placeholders are immutable, so a missing entry or EMPTY_SET is replaced by a new set
        // before the children are added.
        if (key == null || key == Collections.EMPTY_SET) {
          curMap.put(cur, set = _bSynchronized ? Collections.synchronizedSet(new HashSet()) : new HashSet());
        } else {
          set = (Set)key;
        }
        if (set.addAll(children)) {
          bModified = true;
        }
        break;
      }
      if (key == null || key == Collections.EMPTY_MAP) {
        // The entry is read again under the map's monitor, which is the same lock a
        // synchronizedMap wrapper uses for its own methods, so callers racing here create only one
        // child map per element.
        synchronized (curMap) {
          key = curMap.get(cur);
          if (key == null || key == Collections.EMPTY_MAP) {
            curMap.put(cur, key = _bSynchronized ? Collections.synchronizedMap(new HashMap()) : new HashMap());
          }
        }
      }
      curMap = (Map)key;
    }
    // The parent path ended above the leaf level. Each child becomes a node of curMap with the
    // placeholder its own children need: EMPTY_SET one level above the leaves, EMPTY_MAP higher
    // up.
    if (fromDepth > 1) {
      Object empty = fromDepth == 2 ? Collections.EMPTY_SET : (Object)Collections.EMPTY_MAP;
      for (Iterator iter = children.iterator(); iter.hasNext(); ) {
        Object child = iter.next();
        // Counts as modified when the child was not already present, as at the leaf level.
        bModified |= !curMap.containsKey(child);
        // With removeGrandChildren set, an existing child is reset to the placeholder, which drops
        // its whole subtree.
        if (removeGrandChildren || !curMap.containsKey(child)) {
          curMap.put(child, empty);
        }
      }
    }
    return bModified;
  }
  
  /**
   * {@inheritDoc}
   */
  public final Set get() {
    return getAll(0, null);
  }
  
  /**
   * {@inheritDoc}
   */
  public Set get(Object[] path) {
    return getAll(path == null ? 0 : path.length, path);
  }
  
  /**
   * {@inheritDoc}
   */
  public final Set getAll(int level) {
    return getAll(level, null);
  }
  
  /**
   * {@inheritDoc}
   */
  public Set getAll(int level, Object[] path) {
    if (path == null) {
      path = IConstants.EMPTY_ARRAY;
    }
    // The prefix's last element sits at level path.length-1. A higher level gives the empty set,
    // and that exact level gives a singleton of the element when the path exists.
    if (level >= getDepth() || level < path.length-1) {
      return Collections.EMPTY_SET;
    }
    int curLevel = 0;
    Map curMap = _map;
    if (path.length > 0) {
      for (;;) {
        Object cur = path[curLevel];
        Object key = curMap.get(cur);
        if (key == null) {
          return Collections.EMPTY_SET;
        }
        if (curLevel == level) {
          return Collections.singleton(cur);
        }
        curLevel++;
        boolean last = curLevel == path.length;
        // The walk is at the leaf set's parent. A prefix ending here returns a read-only view of
        // the leaves, and a prefix one longer returns its last element alone if present; for
        // example, depth 3 with [a,b] gives b's leaves.
        if (curLevel+1 == getDepth()) {
          Set set = (Set)key;
          if (last) {
            return Collections.unmodifiableSet(set);
          }
          if (set.contains(path[curLevel])) {
            return Collections.singleton(path[curLevel]);
          }
          return Collections.EMPTY_SET;
        }
        curMap = (Map)key;
        if (last) {
          break;
        }
      }
    }
    // When the level is directly below the prefix, the result is a read-only live view of the keys
    // where the prefix ends.
    if (level == path.length) {
      return Collections.unmodifiableSet(curMap.keySet());
    }
    
    // Deeper levels are expanded one level per pass into a new set. For example, with depth 3,
    // getAll(2) without a prefix: pass one gathers the leaf sets from every level-1 map, and pass
    // two adds their elements.
    Set result = new HashSet();
    Collection values = curMap.values();
    for(; curLevel < level; curLevel++) {
      boolean last = curLevel+1 == level;
      boolean lastDepth = curLevel+2 == getDepth();
      Set newValues = new HashSet();
      for (Iterator iter = values.iterator(); iter.hasNext(); ) {
        if (lastDepth) {
          Set set = (Set)iter.next();
          result.addAll(set);
        } else {
          Map map = (Map)iter.next();
          if (last) {
            result.addAll(map.keySet());
          } else {
            newValues.addAll(map.values());
          }
        }
      }
      values = newValues;
    }
    return Collections.unmodifiableSet(result);
  }

  /**
   * Each IForest call, including equals, hashCode and toString, is forwarded to this forest, so
   * the view tracks later changes while offering only IForest's methods.
   */
  public IForest readOnly() {
    return new IForest() {

      public int getDepth() {
        return HashForest.this.getDepth();
      }

      public boolean contains(Object[] path) {
        return HashForest.this.contains(path);
      }

      public Set get() {
        return HashForest.this.get();
      }

      public Set get(Object[] path) {
        return HashForest.this.get(path);
      }

      public Set getAll(int level) {
        return HashForest.this.getAll(level);
      }

      public Set getAll(int level, Object[] prefixPath) {
        return HashForest.this.getAll(level, prefixPath);
      }

      public String toString() {
        return HashForest.this.toString();
      }

      public int hashCode() {
        return HashForest.this.hashCode();
      }

      public boolean equals(Object obj) {
        return HashForest.this.equals(obj);
      }

      public boolean isEmpty() {
        return HashForest.this.isEmpty();
      }

      public IForest subForest(Object[] path) {
        return HashForest.this.subForest(path);
      }

      public boolean contains(Object element) {
        return HashForest.this.contains(element);
      }

      public boolean contains(Object element1, Object element2) {
        return HashForest.this.contains(element1, element2);
      }

      public Set get(Object element) {
        return HashForest.this.get(element);
      }

      public Set getAll(int level, Object element) {
        return HashForest.this.getAll(level, element);
      }
    };
  }
  
  /**
   * Depths must match and every prefix must yield equal child sets. Only get is used, so any
   * IForest can be compared, EmptyForest included.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof IForest)) {
      return false;
    }
    IForest forest = (IForest)obj;
    if (getDepth() != forest.getDepth()) {
      return false;
    }
    return eq(new ArrayList(), forest);
  }

  /**
   * Walks depth-first: pathList gains a child before each recursive call and loses it afterwards.
   * A full-depth path gets the empty set, which ends the recursion.
   */
  private boolean eq(List pathList, IForest forest) {
    Object[] path = pathList.toArray();
    Set set1 = get(path);
    Set set2 = forest.get(path);
    if (!set1.equals(set2)) {
      return false;
    }
    for (Iterator iter = set1.iterator(); iter.hasNext();) {
      Object obj = iter.next();
      pathList.add(obj);
      if (!eq(pathList, forest)) {
        return false;
      }
      pathList.remove(pathList.size()-1);
    }
    return true;
  }
  
  public int hashCode() {
    return _map.hashCode();
  }
  
  public String toString() {
    return _map.toString();
  }
  
  /**
   * {@inheritDoc}
   */
  public final void clear()
  {
    _map.clear();
  }

  /**
   * {@inheritDoc}
   */
  public final boolean isEmpty()
  {
    return _map.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  public boolean remove(Object[] path)
  {
    if (path == null || path.length > getDepth()) {
      return false;
    }
    // Walks to the container holding the last element, and returns false as soon as a prefix
    // element is missing.
    Map parentMap = null;
    Object cur = _map;
    for (int i = 0; i < path.length-1; ++i) {
      parentMap = (Map)cur;
      cur = parentMap.get(path[i]);
      if (cur == null) {
        return false;
      }
    }
    Object last = path[path.length-1];
    // A full-length path ends in a leaf set; a shorter one ends in a map, and removing the key
    // takes the element's whole subtree with it. Placeholders never contain the element, so they
    // are never mutated. A container emptied here is swapped for a placeholder in its parent,
    // which leaves the parent element present but childless.
    if (path.length == getDepth()) {
      Set set = (Set)cur;
      if (!set.contains(last)) {
        return false;
      }
      set.remove(last);
      if (parentMap != null && set.isEmpty()) {
        parentMap.put(path[path.length-2], Collections.EMPTY_SET);
      }
      return true;
    }
    Map map = (Map)cur;
    if (!map.containsKey(last)) {
      return false;
    }
    map.remove(last);
    if (parentMap != null && map.isEmpty()) {
      parentMap.put(path[path.length-2], Collections.EMPTY_MAP);
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public final IForest subForest(Object[] path)
  {
    Map curMap = _map;
    int newdepth = getDepth();
    // As in EmptyForest, the remaining depth must exceed 1. For example, depth 4 with a 2-element
    // prefix gives a depth-2 forest, while a 3-element prefix gives null.
    if( path != null ) {
      if( (newdepth -= path.length) <= 1 ) {
        return null;
      }
      for( Object element : path ) {
        Map parentMap = curMap;
        curMap = (Map)curMap.get( element );
        if (curMap == null) {
          return UForest.emptyForest( newdepth );
        }
        // The shared immutable placeholder is replaced, so the sub-forest can take new elements.
        if (curMap == Collections.EMPTY_MAP) {
          parentMap.put( element, curMap = _bSynchronized ? Collections.synchronizedMap(new HashMap()) : new HashMap() );
        }
      }
    }
    // The result shares curMap and the synchronized flag, so changes made through it reach this
    // forest; a null prefix shares the whole map.
    return new HashForest( newdepth, curMap, _bSynchronized );
  }

  /**
   * {@inheritDoc}
   */
  public final boolean contains(Object element)
  {
    // The fixed-arity overloads pack their arguments with UForest.path and forward to the
    // array-based methods.
    return contains(UForest.path(element));
  }

  /**
   * {@inheritDoc}
   */
  public final boolean contains(Object element1, Object element2)
  {
    return contains(UForest.path(element1, element2));
  }

  /**
   * {@inheritDoc}
   */
  public final Set get(Object element)
  {
    return get(UForest.path(element));
  }

  /**
   * {@inheritDoc}
   */
  public final Set getAll(int level, Object element)
  {
    return getAll(level, UForest.path(element));
  }

  /**
   * {@inheritDoc}
   */
  public final boolean add(Object element, boolean removeChildren)
  {
    return add(UForest.path(element), removeChildren);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean remove(Object element)
  {
    return remove(UForest.path(element));
  }

  /**
   * {@inheritDoc}
   */
  public final boolean remove(Object element0, Object element1)
  {
    return remove(UForest.path(element0, element1));
  }

}
