package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Abstract class representing arguments
 */
public abstract class Argument implements IDeepCloneable {

  @Override
  public String toString() {
    // Delegates to getPresentation, so a subclass that changes its presentation also changes what
    // logs and string concatenation show.
    return getPresentation();
  }

  /**
   * Returns argument string presentation.
   * 
   * @return presentation
   */
  public abstract String getPresentation();

  /**
   * Returns correctness status of the argument
   * 
   * @return correctness status
   */
  public abstract boolean isCorrect();

  /**
   * Checks whether an other argument is contained in current argument.
   * <p/>
   * Represents recursive comparison of two arguments.
   * <p/>
   * 
   * @param arg                 the argument to compare current argument with
   * @param bConsiderParameters specifies should be arguments of referenced variable should be taking
   *                            into consideration or not
   * @return <code>true</code> if the argument is contained in current argument, <code>false</code>
   *         - otherwise
   */
  public abstract boolean contains( Argument arg, boolean bConsiderParameters );

  /**
   * Checks whether an l-value is contained in current argument.
   * 
   * @param lvalue the l-value to compare current argument with
   * @return <code>true</code> if the l-value is contained in current argument, <code>false</code> -
   *         otherwise
   */
  public abstract boolean contains( ILValue lvalue );

  /**
   * Accepts the visitor to visit current argument.
   * 
   * @param visitor visitor that could be accepted
   */
  public abstract void accept( IArgumentVisitor visitor );

  /**
   * Returns hash code of this argument.
   */
  @Override
  public abstract int hashCode();

  /**
   * Compares with these two arguments are equals.
   * 
   * @param obj other object
   * @return true if objects are equal otherwise false.
   */
  @Override
  public abstract boolean equals( Object obj );

  /**
   * Collect all arguments of type {@link VariableDescriptionArgument} in argument tree.
   * 
   * @return a map of argument of type {@link VariableDescriptionArgument}
   */
  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    // Default for arguments with no variable description inside; subclasses that hold one override
    // this to return a set containing themselves.
    return Collections.emptySet();
  }

  /**
   * Creates an appropriate Argument instance used by {@link #deepClone(IdentityHashMap)}. Internal
   * - method should not be invoked in code.
   * 
   * @param clones - Map with keys as sources of clones and values as clones. Can be used by clones
   *            of objects pointed by this object.
   * @return appropriate Argument instance.
   * @throws CloneNotSupportedException if clone is impossible
   */
  public abstract Argument createCloneObject( IdentityHashMap clones )
    throws CloneNotSupportedException;

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.common.clone.IDeepCloneable#deepClone(java.util.IdentityHashMap)
   */
  @SuppressWarnings("unchecked")
  public Argument deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The clone is registered only after createCloneObject returns, so createCloneObject cannot
    // find this object's own clone in the map while building it.
    Argument clone = createCloneObject( clones );
    // Maps the source to its clone by identity, so later clones that point at this object can
    // reuse the same clone.
    clones.put( this, clone );
    return clone;
  }

  /**
   * Shared zero-length array; it has no elements, so sharing it between callers cannot leak state.
   */
  public static final Argument[] EMPTY = new Argument[0];

}
