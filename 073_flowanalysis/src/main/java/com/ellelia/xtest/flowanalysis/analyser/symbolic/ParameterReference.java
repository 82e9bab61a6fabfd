package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IReferenceVisitor;

/**
 * Reference to the parameter variable.
 */
public class ParameterReference extends LocalizedReference {

  private final int     _parameterIndex;
  private final boolean _isVarargsParam;

  ParameterReference( int parameterIndex, int simpleLValueTableIdentifier,
    boolean isVarargsParam )
  {
    super( simpleLValueTableIdentifier );
    _parameterIndex = parameterIndex;
    _isVarargsParam = isVarargsParam;
  }

  /**
   * @return index of the parameter variable
   */
  public int getParameterIndex() {
    return _parameterIndex;
  }

  /**
   * @return true if and only if the referenced parameter is a varargs param
   */
  public boolean isVarargParam() {
    return _isVarargsParam;
  }

  public void accept( IReferenceVisitor visitor ) {
    visitor.visit( this );
  }

  public Region getRegion( PathSimulationState simulationState ) {
    // Reads from the top frame of the call stack. The index must fall within the actual parameter
    // array.
    return simulationState.getEnvironment().peekCallStackVariables().
      getActualParameterRegions()[_parameterIndex];
  }

  public void setRegion( SliceEnvironment.FlatMethodVariables methodVariables, Region region ) {
    // Writes go to the given method variables and not to the call stack that getRegion reads.
    methodVariables.setParameterRegion( region, _parameterIndex );
  }

}
