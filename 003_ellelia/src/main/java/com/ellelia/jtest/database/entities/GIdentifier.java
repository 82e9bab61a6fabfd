package com.ellelia.jtest.database.entities;

/**
 * Identifier of an item of the globals database: the unique text id of the item, the key of its
 * kind (<code>T</code> type, <code>M</code> method, <code>F</code> field, <code>A</code> annotation,
 * <code>I</code> import) and the database id assigned to it.
 */
public class GIdentifier {

  private final String _sTypeId;
  private final String _sKey;
  /**
   * Stays null until a database id is assigned. Factories copy this value as the entity id, so for
   * entities without a generated id it must be set first.
   */
  private Long _id = null;

  /**
   * @param sTypeId unique text id of the item
   * @param sKey key of the kind of the item
   */
  public GIdentifier( String sTypeId, String sKey ) {
    _sTypeId = sTypeId;
    _sKey = sKey;
  }

  public String getTypeId() {
    return _sTypeId;
  }

  public String getKey() {
    return _sKey;
  }

  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }
}
