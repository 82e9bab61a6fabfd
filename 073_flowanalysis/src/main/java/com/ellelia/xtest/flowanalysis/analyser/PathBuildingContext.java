package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Collection;

/**
 * Info about element being added to the path.
 */
public abstract class PathBuildingContext implements Cloneable {

  // stored element
  private final IPathElement _element;
  // stored call stack
  private CallStack _callStack = null;
  // Types that cannot be assigned to the analyzed symbol.
  private Collection<IModelType> _deniedTypes = null;

  /**
   * The default constructor.
   *
   * @param element
   *            The path element to store.
   * @param callStack
   *            the call stack to store.
   */
  protected PathBuildingContext( IPathElement element, CallStack callStack ) {
    // The call stack is held by reference here; clone() is what gives a copy its own stack.
    _callStack = callStack;
    _element = element;
  }

  /**
   * Applies propagated set of denied types.
   *
   * @param path
   *            The path to apply information to.
   */
  public void applyDeniedTypes( FlowPath path ) {
    // May pass null when no denied types were set.
    path.getSimulationState().setDeniedTypes( _deniedTypes );
  }

  /**
   * Gets the element stored in this {@code PathBuildingContext}.
   *
   * @return The path element stored in this {@code PathBuildingContext}.
   */
  public final IPathElement getElement() {
    return _element;
  }

  /**
   * Gets the call stack stored in this {@code PathBuildingContext}.
   *
   * @return The call stack stored in this {@code PathBuildingContext}.
   */
  public final CallStack getCallStack() {
    return _callStack;
  }

  /*
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Requires both element and call stack to be non-null, like equals.
    int result = _element.hashCode();
    result ^= _callStack.hashCode();
    return result;
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( obj == null ) {
      return false;
    }
    // Exact class check, so contexts of different subclasses never compare equal.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    final PathBuildingContext other = (PathBuildingContext)obj;
    if( !_element.equals( other._element ) ) {
      return false;
    }
    return _callStack.equals( other._callStack );
  }

  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return dump( CfeDumper.DEFAULT_DUMPER ) + "Element: " + IStringConstants.LINE_SEPARATOR + getElement();
  }

  /**
   * Produces dump to the printer specified.
   *
   * @param cfeDumper
   *            Dumper of CFG element.
   * @return String containing dump.
   */
  public String dump( CfeDumper cfeDumper ) {
    StringBuilder result = new StringBuilder( "Call stack: " );
    if( _callStack.size() > 0 ) {
      result.append( IStringConstants.LINE_SEPARATOR );
      // Stack frames are listed only when present; an empty stack prints just the header.
      cfeDumper.dumpCollection( _callStack, result, IStringConstants.LINE_SEPARATOR );
    }
    result.append( IStringConstants.LINE_SEPARATOR );
    return result.toString();
  }

  /*
   * @see java.lang.Object#clone()
   */
  @Override
  protected PathBuildingContext clone() {
    try {
      PathBuildingContext clone = (PathBuildingContext)super.clone();
      // The stack is cloned so the copy can push and pop independently; denied types stay shared.
      clone._callStack = (CallStack)_callStack.clone();
      return clone;
    } catch( CloneNotSupportedException e ) {
      throw new ParasoftRuntimeException( e );
    }
  }

  /**
   * Stores information about set of denied types that cannot be assigned to the analyzed symbol in this context.
   *
   * @param deniedTypes
   *            The set of denied types to store.
   */
  final void setDeniedTypes( Collection<IModelType> deniedTypes ) {
    // Stored by reference, not copied.
    _deniedTypes = deniedTypes;
  }

}
