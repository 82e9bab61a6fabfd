package com.ellelia.xtest.flowanalysis.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered comments of one violation path element; a unique comment is added only once.
 */
public final class ViolationPathElementCommentList implements Iterable<ViolationPathElementComment>, Serializable {

  private static final long serialVersionUID = 1L;

  private final List<ViolationPathElementComment> _comments = new ArrayList<ViolationPathElementComment>( 2 );

  public ViolationPathElementCommentList() {
    // empty list
  }

  public void add( ViolationPathElementComment comment ) {
    // Null comments are dropped. A unique comment is dropped only if an equal one is already
    // present; other comments may repeat.
    if( comment == null || (comment.isUnique() && _comments.contains( comment )) ) {
      return;
    }
    _comments.add( comment );
  }

  public void addAll( ViolationPathElementCommentList comments ) {
    if( comments == null ) {
      return;
    }
    for( ViolationPathElementComment comment : comments ) {
      // Goes through add, so the null and unique rules also apply to merged comments.
      add( comment );
    }
  }

  public int getSize() {
    return _comments.size();
  }

  public boolean isEmpty() {
    return _comments.isEmpty();
  }

  public ViolationPathElementComment get( int index ) {
    return _comments.get( index );
  }

  @Override
  public Iterator<ViolationPathElementComment> iterator() {
    // This is the iterator of the internal list, so its remove also deletes comments.
    return _comments.iterator();
  }

  @Override
  public String toString() {
    return _comments.toString();
  }
}
