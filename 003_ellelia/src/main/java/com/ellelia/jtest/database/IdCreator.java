package com.ellelia.jtest.database;

import com.ellelia.jtest.database.entities.GCompilationIdentifier;
import com.ellelia.jtest.database.entities.GIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Assigns the database ids of the items: one id per identifier, the ids of the items already stored
 * are kept.
 */
public final class IdCreator {

  private static final String COMPILATION_KEY = "C"; //$NON-NLS-1$

  /**
   * Keys come from createKey. Compilation keys use the "C" kind.
   */
  private static final Map<String, Long> _IDS = new HashMap<String, Long>();
  /**
   * Ids start at 1 and only grow within the process.
   */
  private static long _nextId = 1L;

  private IdCreator() {}

  /**
   * Loads the ids of the stored items.
   *
   * @param storedIds key of the item (see {@link #createKey(String, String)}) - its id
   * @param nextId first id of the new items
   */
  static synchronized void init( Map<String, Long> storedIds, long nextId ) {
    _IDS.clear();
    _IDS.putAll( storedIds );
    // Never moves back. If 50 ids were already given out and the stored next id is 10, new ids
    // still start at 50, so no id is handed out twice.
    _nextId = Math.max( _nextId, nextId );
  }

  static String createKey( String sKind, String sIdentifier ) {
    // For example, kind "M" and identifier "x" give the key "M:x".
    return sKind + ':' + sIdentifier;
  }

  /**
   * Sets the id of the identifier: the id stored for it, or a new one.
   *
   * @return the identifier
   */
  public static synchronized GIdentifier checkAndCreateId( GIdentifier identifier ) {
    identifier.setId( getOrCreate( createKey( identifier.getKey(), identifier.getTypeId() ) ) );
    return identifier;
  }

  /**
   * Sets the id of the compilation identifier: the id stored for it, or a new one.
   *
   * @return the identifier
   */
  public static synchronized GCompilationIdentifier checkAndCreateId( GCompilationIdentifier identifier ) {
    identifier.setId( getOrCreate( createKey( COMPILATION_KEY, identifier.getIdentifier() ) ) );
    return identifier;
  }

  /**
   * Forgets the id of a compilation removed from the database, so its new version gets a new id.
   */
  public static synchronized void removeCompilationID( Long id, String sIdentifier ) {
    // Removes the key only while it still maps to this id, so an id given out since then is kept.
    _IDS.remove( createKey( COMPILATION_KEY, sIdentifier ), id );
  }

  /**
   * Forgets all the ids; the next run loads them again.
   */
  public static synchronized void clearIDMap() {
    // Only the map is cleared. _nextId keeps counting, so later ids do not repeat earlier ones.
    _IDS.clear();
  }

  private static Long getOrCreate( String sKey ) {
    Long id = _IDS.get( sKey );
    if( id == null ) {
      // Post-increment: returns the current value and advances the counter for the next key.
      id = Long.valueOf( _nextId++ );
      _IDS.put( sKey, id );
    }
    return id;
  }
}
