package com.ellelia.jtest.database.containers;

/**
 * Footprint of a stored compilation unit: its database id, identifier, modification time and
 * structure hash, used to skip the unchanged files.
 */
public class FootprintContainer {

  /**
   * All fields are final, so a footprint cannot change once built.
   */
  public final Long id;
  public final String identifier;
  public final long timestamp;
  /**
   * Compared with a fresh hash to detect structural changes to the file.
   */
  public final long classHash;

  public FootprintContainer( Long id, String identifier, long timestamp, long classHash ) {
    this.id = id;
    this.identifier = identifier;
    this.timestamp = timestamp;
    this.classHash = classHash;
  }
}
