/*
 * Backward path-building context that adds an exception-handling context and a mutable depth
 * indicator to the element and call stack kept by PathBuildingContext.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.backward;

import com.ellelia.xtest.flowanalysis.analyser.AbstractFlowPathContext;
import com.ellelia.xtest.flowanalysis.analyser.FlowPathContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

public final class BackwardPathBuildingContext extends PathBuildingContext
{
  private final AbstractFlowPathContext _ehContext;
  /**
   * Starts at 0 and changes only through setDepthIndicator; it is left out of equals and hashCode,
   * so two contexts that differ only here compare equal and hash alike.
   */
  private int _depthIndicatorValue = 0;

  public BackwardPathBuildingContext( IPathElement element,
                                      CallStack callStack,
                                      AbstractFlowPathContext ehContext )
  {
    super( element, callStack );
    _ehContext = ehContext;
  }

  public BackwardPathBuildingContext( IPathElement element )
  {
    // A fresh backward path starts with an empty call stack and the shared
    // FlowPathContext.INSTANCE as its exception-handling context.
    this( element, new CallStack(), FlowPathContext.INSTANCE );
  }


  public AbstractFlowPathContext getEHContext()
  {
    return _ehContext;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    // The cast runs only after super.equals returned true, because && short-circuits.
    return super.equals( obj ) && _ehContext.equals( ((BackwardPathBuildingContext)obj)._ehContext );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext#hashCode()
   */
  @Override
  public int hashCode()
  {
    int hash = super.hashCode();
    // XORing in the EH context hash keeps hashCode in step with equals, which compares both the
    // base fields and the EH context.
    hash ^= _ehContext.hashCode();
    return hash;
  }

  public int getDepthIndicator()
  {
    return _depthIndicatorValue;
  }

  public void setDepthIndicator( int depthIndicator )
  {
    _depthIndicatorValue = depthIndicator;
  }

}
