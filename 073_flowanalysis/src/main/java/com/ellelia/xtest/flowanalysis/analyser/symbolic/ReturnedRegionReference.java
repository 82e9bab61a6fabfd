package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IReferenceVisitor;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;

/**
 * Reference to the region of the value returned by a method on the call stack.
 */
public class ReturnedRegionReference extends LocalizedReference {

  private final IModelMethod _method;

  /**
   * @param identifier distance of the method frame from the top of the call stack
   * @param method method returning the value
   */
  ReturnedRegionReference( int identifier, IModelMethod method ) {
    super( identifier );
    _method = method;
  }

  @Override
  public void accept( IReferenceVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public IModelMethod getMethod() {
    return _method;
  }

  /**
   * Reads the returned region of the frame the identifier counts to from the top of the stack.
   */
  @Override
  public Region getRegion( PathSimulationState simulationState ) {
    ArrayList<IMethodVariables> stack = simulationState.getEnvironment().getCallsStackVariables();
    // Identifier 0 is the top frame. With 3 frames, identifier 0 gives index 2 and identifier 2
    // gives index 0.
    int index = stack.size() - 1 - getSimpleLValueTableIdentifier();
    // An identifier deeper than the stack, or a negative one, gives null instead of an exception.
    if( index < 0 || index >= stack.size() ) {
      return null;
    }
    return stack.get( index ).getReturnedRegion();
  }

  @Override
  public void setRegion( SliceEnvironment.FlatMethodVariables methodVariables, Region region ) {
    // Writes to the given frame whatever the identifier is; the identifier matters only when
    // reading.
    methodVariables.setReturnedRegion( region );
  }
}
