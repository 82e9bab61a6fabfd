/*
 * Keeps a growable list of matched objects that callers add to, read, and clear with reset;
 * getCollectedObjects returns the live internal list.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import java.util.ArrayList;
import java.util.List;

/**
 * Collector - a context that holds different matched objects
 */
public class Collector
{

  private List<Object> _collectedObjects = new ArrayList<Object>();

  public List<Object> getCollectedObjects()
  {
    return _collectedObjects;
  }

  public void addMatchedObject( Object node )
  {
    _collectedObjects.add( node );
  }

  public void reset()
  {
    _collectedObjects.clear();
  }
}
