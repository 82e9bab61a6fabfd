package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * An expression that represents direct invocation of a method
 */
public interface IMethodCall
  extends ISingleDefinition, IExpression
{
  /**
   * An empty array of any kind of method calls
   */
  public static final IMethodCall[] EMPTY = new IMethodCall[ 0 ];

  /**
   * Returns the target method of the call.
   */
   public IModelMethod getTargetMethod();

   /**
    * Returns the object/instance against which the method is invoked or null if
    * the target method is static or invocation happens in a non-OOP language.
    */
   public ITyped getTargetObject();

   /**
    * Returns invocation parameters sorted in source order.
    */
   public ISimpleExpression[] getParameters();

   /**
    * Returns method call state as a persistent descriptor.
    *
    * @see Descriptor
    */
   public Descriptor getDescriptor();

   /**
    * Tells whether the call passes its returned value through a fake first parameter. Graphs of
    * this layout have no such calls.
    */
   default boolean hasFakeParameter() {
     return false;
   }

   /**
    * Returns the call as it is executed; without a fake parameter it is the same as the call as it
    * is written ({@link #getSourceDescriptor()}).
    */
   default Descriptor getBinaryDescriptor() {
     return getDescriptor();
   }

   /**
    * Returns the call as it is written in the source.
    */
   default Descriptor getSourceDescriptor() {
     return getDescriptor();
   }

  /**
   * Simple descriptor of a method call that does not change CFG structure.
   */
  public static class Descriptor implements Serializable
  {
    /**
     * The descriptor is Serializable and works as a persistent snapshot of a call. Changing this
     * UID makes previously serialized descriptors unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field may be null and can be changed through its setter. Equal descriptors can
     * therefore stop being equal after a setter call. Do not mutate a descriptor while it is a key
     * in a hash-based collection.
     */
    private IModelMethod _targetMethod;
    private ISimpleExpression[] _parameters;
    private ILValue _definedVariable;
    private ITyped _targetObject;

    /**
     * @param targetMethod target of the call
     * @param parameters array of actual input values (sorted in source order)
     * @param definedVariable value returned by the method or null if not captured
     * @param targetObject object/type used as call context or null if there is
     *                     no such case
     */
    public Descriptor( IModelMethod targetMethod, ISimpleExpression[] parameters,
                       ILValue definedVariable, ITyped targetObject )
    {
      _targetMethod = targetMethod;
      // The array is stored by reference, not copied. Later changes the caller makes to it show up
      // here and change equals and hashCode.
      _parameters = parameters;
      _definedVariable = definedVariable;
      _targetObject = targetObject;
    }

    /**
     * Returns the method invoked in the associated CFG node.
     */
    public IModelMethod getTargetMethod()
    {
      return _targetMethod;
    }

    /**
     * Sets the method invoked in the associated CFG node.
     */
    public void setTargetMethod( IModelMethod targetMethod )
    {
      _targetMethod = targetMethod;
    }

    /**
     * Returns an array of actual parameters for the associated CFG node.
     */
    public ISimpleExpression[] getParameters()
    {
      return _parameters;
    }

    /**
     * Sets an array of actual parameters for the associated CFG node.
     */
    public void setParameters( ISimpleExpression[] parameters )
    {
      _parameters = parameters;
    }

    /**
     * Returns a variable that the associated CFG node defines as a result of
     * the invocation or null if the value is not captured.
     */
    public ILValue getDefinedVariable()
    {
      return _definedVariable;
    }

    /**
     * Sets a variable that the associated CFG node defines as a result of the
     * invocation or null if the value is not captured.
     */
    public void setDefinedVariable( ILValue definedVariable )
    {
      _definedVariable = definedVariable;
    }

    /**
     * Returns an object/type that should be used as 'this' for the associated
     * CFG node or null if no such object exists.
     */
    public ITyped getTargetObject()
    {
      return _targetObject;
    }

    /**
     * Sets an object/type that should be used as 'this' for the associated
     * CFG node or null if no such object exists.
     */
    public void setTargetObject( ITyped targetObject )
    {
      _targetObject = targetObject;
    }

    @Override
    public boolean equals( Object obj )
    {
      // A null argument fails this instanceof test, so equals returns false for null. Subclasses
      // are accepted, so a subclass adding state cannot make equality symmetric.
      if( !( obj instanceof Descriptor ) )
      {
        return false;
      }
      Descriptor other = (Descriptor)obj;
      // Parameters are compared element by element with Arrays.equals rather than by array
      // identity. This lets two descriptors built from separate but equal parameter arrays match.
      // Two null arrays are also equal.
      return Objects.equals( this._targetMethod, other._targetMethod ) &&
             Arrays.equals( this._parameters, other._parameters ) &&
             Objects.equals( this._definedVariable, other._definedVariable ) &&
             Objects.equals( this._targetObject, other._targetObject );
    }

    @Override
    public int hashCode()
    {
      // Arrays.hashCode matches the element-wise comparison in equals. A plain array hash would
      // break the equals/hashCode contract. A null parameter array hashes to 0.
      return Objects.hash( _targetMethod, Arrays.hashCode( _parameters ),
                           _definedVariable, _targetObject );
    }
  }
}
