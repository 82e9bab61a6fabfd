/*
 * Holds one change set: an id plus the files it touched. Each file is an Item that pairs a
 * repository path with a revision string.
 */
package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores information about a change set in a single revision.
 */
public class ChangeSet implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sId;
  private final List<Item> _items;
  
  public ChangeSet(String sId, List<Item> items) {
    // The caller's list is copied into a new ArrayList, so later edits to that list don't reach
    // this set. A null list makes addAll throw NullPointerException.
    _items = new ArrayList<Item>();
    _sId = sId;
    _items.addAll(items);
  }
  
  public String getId(){
    return _sId;
  }
  
  public Collection<Item> getItems(){
    // Returns the internal list itself, so changes made through it alter this change set.
    return _items;
  }

  /**
   * Contains information about file included in a single revision. 
   */
  public static final class Item implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final IRepositoryPath _path;
    private final String _sRevision;
    
    public Item(IRepositoryPath path, String sRevision) {
      _path = path;
      _sRevision = sRevision;
    }

    public IRepositoryPath getPath(){
      return _path;
    }
    
    public String getRevision(){
      return _sRevision;
    }
  }
}
