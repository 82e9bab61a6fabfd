/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

import com.starbase.util.OLEDate;

/** An item (for example a file) of a folder. */
public class Item {

  Item() {
  }

  public String getDotNotation() {
    throw ServerUnavailable.error( "reading an item" );
  }

  public OLEDate getModifiedTime() {
    throw ServerUnavailable.error( "reading an item" );
  }

  public int getModifiedBy() {
    throw ServerUnavailable.error( "reading an item" );
  }

  public int getViewVersion() {
    throw ServerUnavailable.error( "reading an item" );
  }

  public String getComment() {
    throw ServerUnavailable.error( "reading an item" );
  }
}
