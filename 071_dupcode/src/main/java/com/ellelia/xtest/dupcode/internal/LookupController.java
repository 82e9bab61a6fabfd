package com.ellelia.xtest.dupcode.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controls creation of lookup IDs.
 */
public class LookupController {
  
  /**
   * @param startLookupIndex IDs should start from the given value plus 1
   */
  public LookupController(int startLookupIndex) {
    // IDs handed out start at startLookupIndex + 1.
    _startLookupIdIndex = startLookupIndex;
  }

  /**
   * Creates new lookup ID for the given text.
   * If an ID already exists for the given text the existing one is returned.  
   * Thread safe.
   * @param sNodeText lookup ID string
   * @return generated or existing ID
   */
  public int putNewLookup(String sNodeText){
    // This is double-checked locking. The lock-free read is the fast path, and the second read
    // inside the lock stops two threads from giving one text two IDs.
    Integer id = getId(sNodeText);
    if(id == null){
      synchronized(_idLookup){
        id = getId(sNodeText);
        if(id == null){
          // IDs are dense and in order of first insertion. Since the map only grows under this
          // lock, the size gives the next free value. For example, with a start of 10 and 3
          // entries, the next ID is 14.
          id = _idLookup.size() + _startLookupIdIndex + 1;
          _idLookup.put(sNodeText, id);
        }
      }
    }
    return id;
  }
  
  private final int _startLookupIdIndex;
  private final Map<String, Integer> _idLookup = new ConcurrentHashMap<String, Integer>();
  
  /**
   * Get an ID for the given key.
   * @param sNodeText key string
   * @return id
   */
  public Integer getId(String sNodeText) {
    return _idLookup.get(sNodeText);
  }
  
}
