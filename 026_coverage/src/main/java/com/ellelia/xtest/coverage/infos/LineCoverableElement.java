package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;

import java.util.ArrayList;
import java.util.List;

/**
 *  Implementation of ICoverableElement interface for a single line.
 */
public class LineCoverableElement implements ICoverableElement {

  private final int _line;

  /**
   *  Constructor
   *  @param line line number
   */
  public LineCoverableElement( int line ) {
    _line = line;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public String getId() {
    return String.valueOf( _line );
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public List<ISourceRange> getSourceRanges() {
    // A fresh single-entry list on each call, holding the range for this line.
    List<ISourceRange> result = new ArrayList<ISourceRange>( 1 );
    result.add( new SourceRange( _line ) );
    return result;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + _line;
    return result;
  }

  /**
   *  {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // Exact class comparison keeps a subclass instance from being equal to this class.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    LineCoverableElement other = (LineCoverableElement)obj;
    if( _line != other._line ) {
      return false;
    }
    return true;
  }
}
