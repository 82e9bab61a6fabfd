/*
 * Combines several coverage structure handlers into one. Tree queries for roots and children merge
 * every handler's answers into one list without duplicates. Lookups for parent, coverable and data
 * return the first non-null answer in list order.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.ILocationCoverableData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *  Coverage structure handler aggregating other structure handlers.
 */
public class AggregateCoverableStructureHandler implements ICoverableStructureHandler
{
  /**
   * The constructor keeps the caller's list as is, so its order decides which handler wins in the
   * first-match lookups.
   */
  private List<ICoverableStructureHandler> _handlers = null;
  
  /** Creates aggregating handler based on supplied list of coverage structure handers. */
  AggregateCoverableStructureHandler( List<ICoverableStructureHandler> handlers )
  {
    _handlers = handlers;
  }

  public List<ICoverable> getRootCoverables()
  {
    ArrayList<ICoverable> result;
    HashSet<ICoverable> set;
    // The HashSet drops coverables reported by several handlers, so the result has no set order;
    // callers that need an order must sort it.
    set = new HashSet<ICoverable>();
    for( ICoverableStructureHandler handler : _handlers )
    {
      List<ICoverable> rootCoverables;
      rootCoverables = handler.getRootCoverables();
      set.addAll( rootCoverables);
    }
    result = new ArrayList<ICoverable>( set );
    return result;
  }

  
  public List<ICoverable> getCoverableChildren( ICoverable parent )
  {
    ArrayList<ICoverable> result;
    HashSet<ICoverable> set;

    set = new HashSet<ICoverable>();
    for( ICoverableStructureHandler handler : _handlers )
    {
      List<ICoverable> childrenCoverables;

      childrenCoverables = handler.getCoverableChildren( parent );
      // A handler may return null for a parent it does not know; skipping it lets the other
      // handlers still contribute, and with no children anywhere an empty list is returned.
      if( childrenCoverables == null )
        continue;
      set.addAll( childrenCoverables );
    }
    result = new ArrayList<ICoverable>( set );
    return result;
  }


  public ICoverable getCoverableParent( ICoverable coverable )
  {
    ICoverable parent;
    for( ICoverableStructureHandler handler : _handlers )
    {
      parent = handler.getCoverableParent( coverable );
      // The first handler that knows the coverable decides its parent; later handlers are not
      // asked, and null means no handler knew it.
      if( parent != null )
        return parent;     
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.ICoverableStructureHandler#getCoverable(com.ellelia.xtest.common.api.ILocationDescriptor)
   */
  public ILocationCoverable getCoverable( ILocationDescriptor inputLocation )
  {
    ILocationCoverable cvg;
    for( ICoverableStructureHandler handler : _handlers )
    {
      cvg = handler.getCoverable( inputLocation );
      // The result is taken from the earliest handler in the list that maps the location, and is
      // null when none does.
      if( cvg != null )
        return cvg;     
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.ICoverableStructureHandler#getCoverableData(com.ellelia.xtest.common.api.ILocationDescriptor)
   */
  public ILocationCoverableData getCoverableData( ILocationDescriptor inputLocation )
  {
    ILocationCoverableData cvg;
    for( ICoverableStructureHandler handler : _handlers )
    {
      cvg = handler.getCoverableData( inputLocation );
      // Uses the same first-match rule as getCoverable, so both lookups prefer the same handler
      // order.
      if( cvg != null )
        return cvg;     
    }
    return null;
  }
}
