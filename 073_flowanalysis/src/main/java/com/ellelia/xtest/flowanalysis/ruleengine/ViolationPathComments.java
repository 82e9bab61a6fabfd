package com.ellelia.xtest.flowanalysis.ruleengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Comments of the elements of a violation path, keyed by the number of the element in the path.
 */
public final class ViolationPathComments implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The linked map keeps element numbers in the order of their first comment, not in numeric
   * order.
   */
  private final Map<Integer, ViolationPathElementCommentList> _comments =
    new LinkedHashMap<Integer, ViolationPathElementCommentList>();

  public ViolationPathComments() {
    // no comments
  }

  /**
   * Adds the comment to the element with the given number.
   */
  public void append( Integer elementNumber, ViolationPathElementComment comment ) {
    // The list is created with an element's first comment, so get returns null for an element
    // without comments.
    ViolationPathElementCommentList list = _comments.get( elementNumber );
    if( list == null ) {
      list = new ViolationPathElementCommentList();
      _comments.put( elementNumber, list );
    }
    list.add( comment );
  }

  /**
   * Adds a plain comment to the element with the given number.
   */
  public void append( Integer elementNumber, String sComment ) {
    // A plain comment has no kind and is not unique, so repeats of it are kept.
    append( elementNumber, new ViolationPathElementComment( sComment ) );
  }

  public ViolationPathElementCommentList get( Integer elementNumber ) {
    return _comments.get( elementNumber );
  }

  public ViolationPathElementCommentList remove( Integer elementNumber ) {
    return _comments.remove( elementNumber );
  }

  /**
   * This is the live key set of the map; removing a number from it also removes that element's
   * comments.
   */
  public Set<Integer> keySet() {
    return _comments.keySet();
  }

  public boolean isEmpty() {
    return _comments.isEmpty();
  }

  @Override
  public String toString() {
    return _comments.toString();
  }
}
