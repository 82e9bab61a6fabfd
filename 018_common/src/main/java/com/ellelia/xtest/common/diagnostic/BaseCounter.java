/*
 * Holds the category and name shared by counters and leaves next to subclasses; toString joins
 * them with a dot after the class name.
 */
package com.ellelia.xtest.common.diagnostic;

/**
 * Basic one-in-all counter base class
 */
abstract class BaseCounter implements ICounter
  {

  BaseCounter( String sCategory, String sName )
    {
    _sCategory = sCategory;
    _sName = sName;
    }

  public String getCategory()
    {
    return _sCategory;
    }

  public String getName()
    {
    return _sName;
    }

  public String toString()
    {
    // Shows BaseCounter's class name even for a subclass, unless that subclass overrides toString.
    return BaseCounter.class.getName() + " - " + _sCategory + '.' + _sName;
    }

  private String _sCategory = null;
  private String _sName = null;
  
  }
