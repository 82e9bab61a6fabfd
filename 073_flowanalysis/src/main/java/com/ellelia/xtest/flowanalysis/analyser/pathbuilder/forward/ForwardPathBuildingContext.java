/*
 * Forward path-building context that adds two things to the element and call stack: a
 * ForwardEHContext describing pending exception handling, and a CheckPoints value that callers can
 * replace. Both take part in equals and hashCode. dump appends the check points after the base
 * dump, and clone gives the copy its own cloned check points.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPoints;
import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;

import java.util.Collections;

public final class ForwardPathBuildingContext extends PathBuildingContext
{
  private final ForwardEHContext _ehContext;
  /**
   * The default is a CheckPoints built over an empty list, so getCheckPoints returns null only if
   * setCheckPoints was given null.
   */
  private CheckPoints _checkPoints = new CheckPoints( Collections.EMPTY_LIST );

  public ForwardPathBuildingContext( IPathElement element,
                                     CallStack callStack,
                                     ForwardEHContext ehContext )
  {
    super( element, callStack );
    _ehContext = ehContext;
  }

  public ForwardPathBuildingContext( IPathElement element )
  {
    // A fresh forward path starts with an empty call stack and the unknown EH context singleton at
    // the bottom of its context chain.
    this( element, new CallStack(), UnknownForwardEHContext.INSTANCE );
  }


  public ForwardEHContext getEHContext()
  {
    return _ehContext;
  }

  public void setCheckPoints( CheckPoints checkPoints )
  {
    _checkPoints = checkPoints;
  }

  public CheckPoints getCheckPoints()
  {
    return _checkPoints;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    if( !super.equals( obj ) ) {
      return false;
    }
    ForwardPathBuildingContext other = (ForwardPathBuildingContext)obj;
    // The cast is reached only when super.equals accepted obj; the check points are compared
    // first, then the EH context.
    return _checkPoints.equals( other._checkPoints ) && _ehContext.equals( other._ehContext );
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext#hashCode()
   */
  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // Each extra field is XORed into the base hash, matching the fields that equals compares.
    result ^= _checkPoints.hashCode();
    result ^= _ehContext.hashCode();
    return result;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext#dump(com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper)
   */
  @Override
  public String dump( CfeDumper cfeDumper )
  {
    // The base dump comes first, followed by a single 'Check points: ' line holding the check
    // points' own dump.
    StringBuilder result = new StringBuilder( super.dump( cfeDumper ) );
    result.append( "Check points: " );
    result.append( _checkPoints.dump( cfeDumper ) );
    result.append( IStringConstants.LINE_SEPARATOR );
    return result.toString();
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext#clone()
   */
  @Override
  public ForwardPathBuildingContext clone()
  {
    ForwardPathBuildingContext clone = (ForwardPathBuildingContext)super.clone();
    // The copy receives _checkPoints.clone() rather than the original reference, so the two
    // contexts do not hold the same CheckPoints object; the final EH context field is not
    // reassigned here.
    clone._checkPoints = _checkPoints.clone();
    return clone;
  }
}
