/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.diff;

import java.util.List;

/** The runs of a comparison in order. */
public class EditList {

  private final Edit[] _edits;

  EditList( List<Edit> edits ) {
    _edits = edits.toArray( new Edit[edits.size()] );
  }

  public Edit[] getChanges() {
    return _edits;
  }
}
