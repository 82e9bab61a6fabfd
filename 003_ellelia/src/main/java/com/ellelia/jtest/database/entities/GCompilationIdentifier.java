package com.ellelia.jtest.database.entities;

/**
 * Identifier of a compilation unit: its text id and the database id assigned to it.
 */
public class GCompilationIdentifier {

  private final String _sIdentifier;
  /**
   * Stays null until a database id is assigned. Factories copy whatever value is here.
   */
  private Long _id = null;

  public GCompilationIdentifier( String sIdentifier ) {
    _sIdentifier = sIdentifier;
  }

  public String getIdentifier() {
    return _sIdentifier;
  }

  public Long getId() {
    return _id;
  }

  public void setId( Long id ) {
    _id = id;
  }
}
