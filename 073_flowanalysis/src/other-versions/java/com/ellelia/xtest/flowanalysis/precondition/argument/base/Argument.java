package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Base class for all arguments.
 *
 *
 */
public abstract class Argument implements IDeepCloneable {


  /**
   * Creates presentation of the whole descendant tree of arguments.
   *
   * @return String with presentation of argument.
   */
  public abstract String getPresentation();

  /**
   * Sprawdza czy argument i wszystkie jego zależności są poprawne.
   *
   * @return <code>true</code> jeśli argument jest poprawny,
   *         <code>false</code> w przeciwnym razie.
   */
  public abstract boolean isCorrect();

  /**
   * Checks if this argument contains the argument given as a parameter.
   *
   * @param argument            the argument to find.
   * @param bConsiderParameters should methods parameters be included in the search.
   * @return <code>true</code> if this argument contains the argument given as a parameter,
   *         <code>false</code> otherwise.
   */
  public abstract boolean contains( Argument argument, boolean bConsiderParameters );

  /**
   * Checks if the given l-value is contained in this argument descendant tree.
   *
   * @param value the value to find.
   * @return <code>true</code> if the given value is contained in this argument, <code>false</code> otherwise.
   */
  public abstract boolean contains(ILValue value);

  /**
   * Accepts a visitor, intended for discovering of complicated expression and collection some info from it.
   *
   * @param visitor the visitor to be accepted
   */
  public abstract void accept( IArgumentVisitor visitor );
  
  /**
   * Returns a hash code for this argument.
   * The hash code should satisfy the following condition:
   * <br>argument_1.equals( argument_2 ) ==>
   * argument_1.hashCode() == argument_2.hashCode()
   *
   * @return a hash code for this argument.
   */
  @Override
  public abstract int hashCode();
  
  /**
   * Checks if two arguments are equal.
   * 
   * @param obj argument to compare it to.
   * @return <code>true</code> if two arguments are equal, <code>false</code> otherwise.
   */
  @Override
  public abstract boolean equals( Object obj );
  
  /**
   * Zwraca zbiór argumentów typu VariableDescriptionArgument.
   *
   * @return zbiór argumentów typu VariableDescriptionArgument.
   */
  public Set<VariableArgument> collectVarDescArguments() {
    // Default is the empty set; subclasses return their own variable arguments. The shared empty
    // set cannot be modified, so callers must copy before adding.
    return Collections.emptySet();
  }
 
  /**
   * Creates object clone.
   * 
   * @param clones mapowanie oryginałów obiektów do utworzonych na ich podstawie kopii.
   * @return the clone of this object 
   * @throws CloneNotSupportedException
   */
  public abstract Argument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException;
   
  /**
   * Glęboko kopuje strukturę argumentów pod postacią drzewa.
   *  
   * @param clones mapowanie oryginałów obiektów do utworzonych na ich podstawie kopii.
   * @return sklonowany argument.
   * @throws CloneNotSupportedException
   */
  @Override
  public Argument deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
  {
    // The clone is put into the map only after createCloneObject() returns, so a subclass must not
    // expect to find itself in the map while building its own clone.
    Argument result = createCloneObject( clones );
    clones.put( this, result );

    return result;
  }
  
  @Override
  public String toString()
  {
     // toString() delegates to getPresentation(), so changing the presentation also changes logged
     // and debug text.
     return getPresentation();
  }
  
  /**
   * Shared zero-length array; safe to share since it has no elements to change.
   */
  public static final Argument[] EMPTY = new Argument[0];

}
