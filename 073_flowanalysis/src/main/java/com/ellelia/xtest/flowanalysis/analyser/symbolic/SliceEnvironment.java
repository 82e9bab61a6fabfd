/*
 * Builds an environment with one empty FlatMethodVariables per stack level of a given Environment,
 * keeping each level's method and parameter count but not its regions. Regions are then written
 * into it through localized references. A reference's table identifier picks the target: -1 means
 * the globals, and any other value counts levels back from the end of the stack list.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Collection;
import java.util.List;

public class SliceEnvironment extends AbstractEnvironment {

  /**
   * Creates slice environment for given flat environment.
   * Slice environment contains separated groups of variables defined on different levels of stack.
   */
  public SliceEnvironment( Environment environment ) {
    // Levels are added in the same order as the source. A level without an actual parameter array
    // gets -1, which leaves its copy's parameter array null.
    List<IMethodVariables> callsStackVariables = environment.getCallsStackVariables();
    Collection<IMethodVariables> stackVariables = getCallsStackVariables();
    for( int nLevel = 0, len = callsStackVariables.size(); nLevel < len; nLevel++ ) {
      IMethodVariables methodVariables = callsStackVariables.get( nLevel );
      Region[] actualParameterRegions = methodVariables.getActualParameterRegions();
      stackVariables.add( new FlatMethodVariables( methodVariables.getMethod(),
                                                      actualParameterRegions == null ? -1
                                                                                     : actualParameterRegions.length ) );
    }
  }

  public void setValue( LocalizedReference localizedReference, Region region ) {
    final int simpleLValueTableIdentifier = localizedReference.getSimpleLValueTableIdentifier();
    // -1 identifies the global pool
    if( simpleLValueTableIdentifier == -1 ) {
      modifiableGlobals().setRegion( localizedReference.getSimpleLValue(), region );
    } else {
      // Identifier 0 picks the last entry of the stack list, 1 the one before it, and so on; with
      // three levels, identifier 2 picks index 0. An identifier equal to or above the level count
      // gives a negative index and fails.
      FlatMethodVariables methodVariables = (FlatMethodVariables)getCallsStackVariables().get(
        getCallsStackVariables().size() - 1 - simpleLValueTableIdentifier );
      // The reference writes the region itself, so the kind of reference decides where in the
      // level it lands.
      localizedReference.setRegion( methodVariables, region );
    }
  }

  /**
   * Per-level variable table of a slice. Its returned, target-object and parameter regions start
   * empty and are filled only through the setters.
   */
  static final class FlatMethodVariables extends ModifiableFlatSimpleLValueTable
    implements
      IMethodVariables {

    private final IModelMethod _method;
    private Region _returnedRegion = null;
    private Region[] _parameterRegions = null;
    private Region _thisReferenceRegion = null;

    /**
     * A negative count means no parameter array, so getActualParameterRegions returns null and
     * setParameterRegion fails. A count of zero gives an empty array.
     */
    FlatMethodVariables( IModelMethod method, int parameterNumbers ) {
      _method = method;
      if( parameterNumbers >= 0 ) {
        _parameterRegions = new Region[parameterNumbers];
      }
    }

    @Override
    public IModelMethod getMethod() {
      return _method;
    }

    @Override
    public Region getReturnedRegion() {
      return _returnedRegion;
    }

    @Override
    public Region getTargetObjectRegion() {
      return _thisReferenceRegion;
    }

    @Override
    public Region[] getActualParameterRegions() {
      return _parameterRegions;
    }

    public void setReturnedRegion( Region returnedRegion ) {
      _returnedRegion = returnedRegion;
    }

    public void setParameterRegion( Region parameterRegion, int number ) {
      // number must be below the count given at construction.
      _parameterRegions[number] = parameterRegion;
    }

    public void setThisReferenceRegion( ScalarRegion thisReferenceRegion ) {
      _thisReferenceRegion = thisReferenceRegion;
    }

    @Override
    public String toString() {
      // Appends only the returned and parameter regions that are set; the target-object region is
      // never printed.
      StringBuilder builder = new StringBuilder( super.toString() );
      if( _returnedRegion != null ) {
        builder.append( "; ret=" ); //$NON-NLS-1$
        builder.append( _returnedRegion );
      }
      if( _parameterRegions != null ) {
        for( int nParamNumer = 0; nParamNumer < _parameterRegions.length; nParamNumer++ ) {
          if( _parameterRegions[nParamNumer] != null ) {
            builder.append( "; param" ); //$NON-NLS-1$
            builder.append( nParamNumer );
            builder.append( '=' );
            builder.append( _parameterRegions[nParamNumer] );
          }
        }
      }
      return builder.toString();
    }

  }

}
