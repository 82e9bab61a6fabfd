/*
 * Stores a fixed-depth forest of paths as nested hash maps: each upper level maps an element to
 * the map of the next level, and the level just above the leaves maps an element to a hash set of
 * leaf elements. A node that exists but has no children holds the shared Collections.EMPTY_MAP or
 * EMPTY_SET as a placeholder. addAll and subForest swap that placeholder for a real container
 * before writing, and remove puts it back when a container empties. The array-taking contains,
 * getAll, addAll and remove do the walking; the single-element overloads wrap their arguments with
 * UForest.path and delegate. A synchronized forest wraps the root and each nested container it
 * creates in Collections synchronized wrappers, and forests from subForest share the same nested
 * maps.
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
 * An implementation of {@link IModifiableForest} and subinterfaces that is backed by
 * {@link HashMap HashMap}s and {@link HashSet HashSet}s.
 * 
 * @see UForest#hashForest(int)
 *
 */
public class HashForest extends AbstractForest implements IModifiableForest {

  /**
   * Root of the nested structure. For depth 2 its values are leaf sets; for greater depths they
   * are maps. It is shared with any forest returned by subForest.
   */
  private final Map _map;
  /**
   * Decides whether the containers created later, in addAll and subForest, are also synchronized
   * wrappers; it is passed on to sub-forests.
   */
  private boolean _bSynchronized = false;

  public HashForest(int depth)
  {
    this(depth, false);
  }

  public HashForest(int depth, boolean bSynchronized)
  {
    super(depth);
    _bSynchronized = bSynchronized;
    if (_bSynchronized)
    {
      _map = Collections.synchronizedMap(new HashMap());
    } else
    {
      _map = new HashMap();
    }
  }

  /**
   * Wraps an existing nested map without copying it, so this forest and the one that built it see
   * each other's changes; subForest uses it.
   */
  private HashForest( int depth, Map map, boolean bSynchronized )
  {
    super( depth );
    _bSynchronized = bSynchronized;
    _map = map;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#contains(Object[])
   */
  public boolean contains( Object[] path )
  {
    // An empty path names the root, which every forest contains.
    if( path == null || path.length == 0 ) {
      return true;
    }
    if( path.length > getDepth() ) {
      return false;
    }

    Map map = _map;
    // Walks one map per element. Once the next index is the leaf level (i+1 == depth), the current
    // value is the leaf set and the final element is checked in it. For example, with depth 3 and
    // path [a,b,c], a yields a's map, b yields its leaf set, and c is looked up there. A
    // placeholder value counts as present, so [a] is contained even when a has no children.
    for( int i = 0;; )
    {
      Object cur = path[i];
      Object key = map.get( cur );
      if( key == null ) {
        return false;
      }

      if( ++i == path.length ) {
        return true;
      }
      else if( i+1 == getDepth() ) {
        return ((Set) key).contains( path[i] );
      }
      else {
        map = (Map) key; // $codepro.audit.disable badCast
      }
    }
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#add(Object[], boolean)
   */
  public boolean add( Object[] path, boolean removeChildren )
  {
    if( path == null || path.length == 0 ) {
      return false;
    }
    // Splits the path into a parent path and a one-element child set, e.g. [a,b,c] becomes parent
    // [a,b] and child {c}, and lets addAll pick the leaf-set or key handling.
    boolean modified = addAll(Arrays.asList(path).subList(0, path.length-1), Collections.singleton(path[path.length-1]), removeChildren);
    // Above the leaf level add reports whether the element was already present, as the interface
    // docs for add describe.
    return path.length < getDepth() ? !modified : modified;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#addAll(Object[],Collection,boolean)
   */
  public boolean addAll(Object[] parentPath, Collection children, boolean removeGrandChildren)
  {
    return addAll(parentPath == null ? Collections.EMPTY_LIST : Arrays.asList(parentPath), children, removeGrandChildren);
  }

  /**
   * Walks the parent path, creating missing or placeholder levels. It then either adds the
   * children to a leaf set, when the parent path reaches depth-1, or adds them as keys of the
   * reached map. fromDepth counts the levels still below the current map. An empty children
   * collection returns false before any level is created.
   */
  private boolean addAll( List parentPath, Collection children, boolean removeGrandChildren )
  {
    if (children.isEmpty()) {
      return false;
    }

    Map map = _map;
    int fromDepth = getDepth();
    Iterator iter = parentPath.iterator();
    boolean modified = false;
    while (iter.hasNext())
    {
      Object cur = iter.next();
      Object key = map.get(cur);
      // After the decrement, fromDepth 1 means cur is the last parent element and its value is the
      // leaf set; with depth 3 and parent [a,b] this happens at b. The break ignores any further
      // parent elements.
      if( --fromDepth == 1 ) {
        Set set;
        // The shared EMPTY_SET placeholder cannot be added to, so it is replaced just like a
        // missing entry.
        if( key != null && key != Collections.EMPTY_SET ) {
          set = (Set) key; // $codepro.audit.disable badCast
        }
        else if (_bSynchronized){
          set = Collections.synchronizedSet(new HashSet());
          map.put(cur, set);
        } else {
          set = new HashSet();
          map.put(cur, set);
        }

        // add all children to the innermost set
        if( set.addAll( children ) )
        {
          modified = true;
        }
        break;
      }
      else if( key == null || key == Collections.EMPTY_MAP ) {
        if (_bSynchronized)
        {
          Map curMap = map;
          // Locking the synchronized map's own monitor makes the lookup and the put one step, so
          // concurrent callers of this branch under the same key end up with the same nested map
          // rather than replacing each other's.
          synchronized (curMap) {
            Object existing = curMap.get(cur);
            if (existing == null || existing == Collections.EMPTY_MAP) {
              existing = Collections.synchronizedMap(new HashMap());
              curMap.put(cur, existing);
            }
            map = (Map) existing;
          }
        } else {
          Map nextMap = new HashMap();
          map.put(cur, nextMap);
          map = nextMap;
        }
      }
      else {
        map = (Map) key; // $codepro.audit.disable badCast
      }
    }

	boolean containKey;
    // A parent path shorter than depth-1 makes the children keys of the reached map. The
    // placeholder depends on what a child would hold: with fromDepth 2 its children are leaves, so
    // EMPTY_SET; otherwise EMPTY_MAP. removeGrandChildren overwrites an existing subtree with the
    // placeholder; without it, existing children keep their subtrees.
    if (fromDepth > 1) {

      // ensure all grand children exist as keys w/ empty values
      Object empty = (fromDepth == 2) ? Collections.EMPTY_SET : Collections.EMPTY_MAP;

      iter = children.iterator();
      while( iter.hasNext() ) {
        Object child = iter.next();
		containKey = map.containsKey(child);		
		// modified here reports whether the child was not already present, as at the leaf level.
		modified |= !containKey;
        if( removeGrandChildren || !containKey ) {
          map.put(child, empty);
        }
      }
    }

    return modified;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#get()
   */
  public final Set get()
  {
    // The top-level elements are level 0 with no prefix.
    return getAll(0, null);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#get(Object[])
   */
  public Set get( Object[] path )
  {
    // The children of a path are the elements at level path.length beneath it; e.g. get([a]) at
    // depth 3 returns the keys of a's map.
    return getAll(path == null ? 0 : path.length, path);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#getAll(int)
   */
  public final Set getAll( int level )
  {
    return getAll(level, null);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#getAll(int, Object[])
   */
  public Set getAll( int level, Object[] prefixPath )
  {
    if( prefixPath == null ) {
      prefixPath = IConstants.EMPTY_ARRAY;
    }
    // Levels are zero-based, so level depth or above has no elements. A level before the prefix's
    // last element gives the empty set, while level prefix.length-1 returns that last element only
    // if the prefix exists.
    if( level >=  getDepth() || level < prefixPath.length-1 ) {
      return Collections.EMPTY_SET;
    }

    // traverse through prefix
    Map map = _map;
    int curLevel = 0;
    if( prefixPath.length > 0 ) {
      // Walks the prefix one level at a time. If the requested level is reached inside the prefix,
      // the answer is just that element. When the next level is the leaf level the value is a set:
      // either the prefix ends there and the whole set is returned, or the last prefix element is
      // checked in it. Otherwise the walk descends, stopping at the end of the prefix.
      for(;;)
      {
        Object cur = prefixPath[curLevel];
        Object key = map.get(cur);
        if( key == null ) {
          return Collections.EMPTY_SET;
        }
        if( curLevel == level ) {
          return Collections.singleton(cur);
        }
        else if( ++curLevel == prefixPath.length ) {
          if( curLevel + 1 == getDepth() ) {
            Set set = (Set)key;
            return Collections.unmodifiableSet(set); // don't modify value in map
          }
          map = (Map)key;
          break;
        }
        else if( curLevel + 1 == getDepth() ) {
          Set set = (Set)key;
          return set.contains(prefixPath[curLevel]) ? Collections.singleton(prefixPath[curLevel]) : Collections.EMPTY_SET;
        }
        else {
          map = (Map)key;
        }
      }
    }

    // When level equals prefix.length, the direct children are wanted, and they are the keys of
    // the reached map; wrapping the key set stops callers from deleting entries through it.
    if( level == prefixPath.length ) {
      return Collections.unmodifiableSet(map.keySet()); // don't modify value in map
    }
    // cast net
    Set result = new HashSet();
    Collection values = map.values();
    for( ; curLevel < level; ++curLevel ) {
      boolean last = curLevel+1 == level;
      // True when the containers in values are leaf sets, i.e. when the level two below curLevel
      // is the depth.
      boolean set = curLevel+2 == getDepth();
      Set newValues = new HashSet();
      Iterator iter = values.iterator();
      while(iter.hasNext()) {
        if( set ) {
          Set s = (Set)iter.next(); // $codepro.audit.disable badCast
          result.addAll(s);
        }
        else {
          Map m = (Map)iter.next(); // $codepro.audit.disable badCast
          if( last ) {
            result.addAll(m.keySet());
          }
          else {
            // don't modify Collection returned by values(); this will NOT modify
            // value in map
            newValues.addAll(m.values());
          }
        }
      }
      values = newValues;
    }
    return Collections.unmodifiableSet(result);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#readOnly()
   */
  public IForest readOnly()
  {
    // A view that passes each IForest method to this forest, so it reflects later changes; its
    // declared type offers no mutating methods.
    return new IForest()
    {
      public int getDepth() { return HashForest.this.getDepth(); }
      public boolean contains(Object[] path) { return HashForest.this.contains(path); }
      public Set get() { return HashForest.this.get(); }
      public Set get(Object[] path) { return HashForest.this.get(path); }
      public Set getAll(int level) { return HashForest.this.getAll(level); }
      public Set getAll(int level, Object[] prefixPath) { return HashForest.this.getAll(level, prefixPath); }

      public String toString() { return HashForest.this.toString(); }
      public int hashCode() { return HashForest.this.hashCode(); }
      public boolean equals(Object o) { return HashForest.this.equals(o); }
      public boolean isEmpty() { return HashForest.this.isEmpty(); }
      public IForest subForest(Object[] parentPath) { return HashForest.this.subForest(parentPath); }

      public boolean contains(Object path0) { return HashForest.this.contains(path0); }
      public boolean contains(Object path0, Object path1) { return HashForest.this.contains(path0, path1); }
      public Set get(Object path0) { return HashForest.this.get(path0); }
      public Set getAll(int level, Object prefixPath0) { return HashForest.this.getAll(level, prefixPath0); }
    };
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#equals(java.lang.Object)
   */
  public boolean equals( Object obj )
  {
    if( !(obj instanceof IForest) ) {
      return false;
    }
    IForest forest = (IForest)obj;
    if( getDepth() != forest.getDepth() ) {
      return false;
    }
    // With equal depths, the forests are compared recursively, starting from the root path.
    return eq(new ArrayList(), forest);
  }

  private boolean eq( List pathList, IForest forest )
  {
    // Compares the children of the current path in both forests, then recurses into each child and
    // removes it from pathList afterwards. The recursion stops at full-length paths, where get
    // here returns the empty set.
    Object[] path = pathList.toArray();
    Set set1 = get(path);
    Set set2 = forest.get(path);
    if( !set1.equals(set2) ) {
      return false;
    }
    Iterator iter = set1.iterator();
    while(iter.hasNext()) {
      Object obj = iter.next();
      pathList.add(obj);
      if( !eq(pathList, forest) ) {
        return false;
      }
      pathList.remove(pathList.size()-1);
    }
    return true;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#hashCode()
   */
  public int hashCode()
  {
    return _map.hashCode();
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return _map.toString();
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#clear()
   */
  public final void clear()
  {
    _map.clear();
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#isEmpty()
   */
  public final boolean isEmpty()
  {
    return _map.isEmpty();
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#subForest(Object[])
   */
  public final IForest subForest(Object[] parentPath)
  {
    // Returns a forest rooted at parentPath that shares this forest's nested map, so writes
    // through either are seen by both. The depth drops by the path length, and a result of 1 or
    // less gives null. A path that is absent gives a separate empty forest that is not linked to
    // this one.
    Map map = _map;
    int newdepth = getDepth();
    if( parentPath != null ) {
      newdepth -= parentPath.length;
      if( newdepth <= 1 ) {
        return null;
      }
      for (Object element : parentPath) {
        Map parent = map;
        map = (Map)map.get(element);
        if (map == null) {
          return UForest.emptyForest(newdepth);
        }
        // An EMPTY_MAP placeholder is replaced in the parent by a real map, so the sub-forest gets
        // a container it can write into that is also linked into this forest.
        if (map == Collections.EMPTY_MAP) {
          map = _bSynchronized ? Collections.synchronizedMap(new HashMap()) : new HashMap();
          parent.put(element, map);
        }
      }
    }
    return new HashForest(newdepth, map, _bSynchronized);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#contains(Object)
   */
  public final boolean contains( Object path0 )
  {
    return contains(UForest.path(path0));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#contains(Object, Object)
   */
  public final boolean contains( Object path0, Object path1 )
  {
    return contains(UForest.path(path0, path1));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#get(Object)
   */
  public final Set get( Object path0 )
  {
    return get(UForest.path(path0));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#getAll(int,Object)
   */
  public final Set getAll( int level, Object prefixPath0 )
  {
    return getAll(level, UForest.path(prefixPath0));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#add(Object, boolean)
   */
  public final boolean add( Object path0, boolean removeChildren )
  {
    return add(UForest.path(path0), removeChildren);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#remove(Object)
   */
  public final boolean remove( Object path0 )
  {
    return remove(UForest.path(path0)); // $codepro.audit.disable booleanMethodNamingConvention
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#remove(Object, Object)
   */
  public final boolean remove( Object path0, Object path1 )
  {
    return remove(UForest.path(path0, path1)); // $codepro.audit.disable booleanMethodNamingConvention
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest#remove(Object[])
   */
  public boolean remove( Object[] path )
  {
    // Walks to the container holding the last element, keeping its parent map in fromMap. For
    // example, at depth 3 with path [a,b,c], cur ends as b's leaf set and fromMap as a's map.
    if( path == null || path.length > getDepth() ) {
      return false;
    }
    Map fromMap = null;
    Object cur= _map;
    for( int i = 0; i < path.length-1; ++i ) {
      fromMap = (Map)cur;
      cur = fromMap.get(path[i]);
      if( cur == null ) {
        return false;
      }
    }
    Object last = path[path.length-1];
    // A full-length path removes a leaf. When the set empties, the parent key stays, with an
    // EMPTY_SET placeholder, so [a,b] is still contained. A placeholder never reaches set.remove,
    // because contains fails first.
    if( path.length == getDepth() ) {
      // remove from innermost set
      Set set = (Set)cur;
      if( !set.contains(last) ) {
        return false;
      }
      set.remove(last);
      if( fromMap != null && set.isEmpty() ) {
        fromMap.put(path[path.length-2], Collections.EMPTY_SET);
      }
      return true;
    }
    else {
      // remove from intermediate map
      Map map = (Map)cur;
      if( !map.containsKey(last) ) {
        return false;
      }
      map.remove(last);
      if( fromMap != null && map.isEmpty() ) {
        fromMap.put(path[path.length-2], Collections.EMPTY_MAP);
      }
      return true;
    }
  }

}
