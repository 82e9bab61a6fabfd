/*
 * Base listener class whose isNotNull reports true for every subclass.
 */
package com.ellelia.xtest.flowanalysis.analyser;

public abstract class PathGrowthListener implements IPathGrowthListener
{
  @Override
  public boolean isNotNull(){ return true; }
}
