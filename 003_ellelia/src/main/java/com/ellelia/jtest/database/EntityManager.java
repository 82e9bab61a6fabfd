package com.ellelia.jtest.database;

import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the outside types (types of the classpath used by the tested types) created during a run,
 * so each is created once, and remembers the types already stored (dumped) to the database.
 */
public final class EntityManager {

  /**
   * The single instance shared by all callers; its state lasts until cleanUp.
   */
  private static final EntityManager _INSTANCE = new EntityManager();

  /**
   * Keyed by the type identifier string, so a later type with the same identifier replaces the
   * earlier one.
   */
  private final Map<String, GType> _outsideTypes = new HashMap<String, GType>();
  private final Set<Long> _dumpedTypes = new HashSet<Long>();

  private EntityManager() {}

  public static EntityManager getInstance() {
    return _INSTANCE;
  }

  /**
   * @return the outside type created for the identifier, or <code>null</code>
   */
  public synchronized GType getOutsideType( GIdentifier identifier ) {
    return _outsideTypes.get( identifier.getTypeId() );
  }

  public synchronized void apppendOutsideType( GType type ) {
    _outsideTypes.put( type.getIdentifier(), type );
  }

  /**
   * @return <code>true</code> if the type with the id is already stored
   */
  public synchronized boolean isMarkedAsDumped( Long typeId ) {
    return _dumpedTypes.contains( typeId );
  }

  /**
   * Package-private, so only this package can mark types as stored.
   */
  synchronized void markAsDumped( Collection<Long> typeIds ) {
    _dumpedTypes.addAll( typeIds );
  }

  /**
   * Forgets the types of the run.
   */
  public synchronized void cleanUp() {
    _outsideTypes.clear();
    _dumpedTypes.clear();
  }
}
