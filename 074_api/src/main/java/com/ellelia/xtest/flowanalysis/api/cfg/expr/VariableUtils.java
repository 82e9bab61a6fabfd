package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

/**
 * Static helpers over the parent chain of virtual variables, which mirrors the object path of a
 * field access such as a.b.c.
 */
public class VariableUtils
{
  private VariableUtils()
  {

  }
  
  /**
   * Method returns the most accessible variable for given virtual variable. If the hierarchy of the
   * virtual variable does not reach a this reference, the source variable of the topmost parent is
   * returned. Otherwise the source variable of the last hierarchy element whose parent differs from
   * the parent of its source variable is returned (or the virtual variable's own source variable).
   * 
   * @param virtualVariable virtual variable for which accessible variable will be found (pointed by this variable)
   * 
   * @return accessible parent variable or default value for given virtual variable
   */
  public static ILValue getAccessibleParent( VirtualVariable virtualVariable )
  {
    VirtualVariable child = virtualVariable;
    VirtualVariable parent = child.getParentVariable();
    ILValue sourceChild = virtualVariable.getSourceVariable();
    if( sourceChild instanceof ThisReference ) {
      return sourceChild;
    }
    ILValue sourceParent = VariableUtils.getParentVariable( sourceChild );
    
    while( parent != null && !(parent.getSourceVariable() instanceof ThisReference) ) {
      ILValue sourceOfParent = parent.getSourceVariable();
      // The hierarchy walk only restarts when the parent's source differs from the parent the
      // current source variable was built on, so sourceChild ends as the deepest element whose
      // parent was replaced.
      if( !sourceOfParent.equals( sourceParent  ) ) {
        sourceChild = child.getSourceVariable();
      }
      child  = parent;
      parent =  child.getParentVariable();
      sourceParent  = VariableUtils.getParentVariable( child.getSourceVariable() );
    }
    // Reaching null means no this reference was met, so the topmost parent's source is the most
    // accessible variable.
    if( parent == null ) {
      return child.getSourceVariable();
    }
    return sourceChild;
  }
  
  /**
   * Only field accesses have a parent; every other value, including null, yields null.
   */
  public static ILValue getParentVariable( ILValue lValue )
  {
    if( lValue instanceof FieldAccess ) {
      return ((FieldAccess) lValue).getParent();
    }
    return null;
  }

  /**
   * Returns source variable of the topmost parent of the given virtual variable.
   */
  public static ILValue getTopmost( VirtualVariable variable )
  {
    VirtualVariable parent = getTopmostParent( variable );
    return parent.getSourceVariable();
  }

  /**
   * Method sets new parent variable for given virtual variable.
   * @param variable variable on right side of assignment {@code lvalue.field = rvalue}
   * @param newParent new parent variable (rvalue)
   * @param oldParent old parent variable (lvalue)
   * @return false if the leading instruction is a cast but not an upcast, true otherwise
   */
  public static boolean replaceParent( VirtualVariable variable, ILValue newParent, ILValue oldParent )
  {
    VirtualVariable child = getChildForParent( variable, oldParent );
    // Only the matching parent's source is swapped; a null result leaves the hierarchy unchanged
    // and is reported as false.
    VirtualVariable newParentVirtualVariable = replaceSourceVariable( child.getParentVariable(), newParent );

    if ( newParentVirtualVariable == null ) {
      return false;
    }

    child.setParentVariable( newParentVirtualVariable );
    return true;
  }

  /**
   * New parent and the old parent must have equal hierarchy in this method. It can be used
   * e.g. when simplifying expression of this form: {@code lvalue = rvalue.another.field}.
   * Here 'lvalue' has equal hierarchy as 'rvalue.another' and after execution of this method
   * 'lvalue' will be returned. If 'lvalue' variable is a cast: {@code lvalue = (Class) rvalue.another.field}
   * then the cast is ignored and the lvalue is returned if 'Class' is a subclass of 'rvalue.another' type. If cast is changing
   * the type of hierarchy variable to a superclass - it's not possible to replace source variable and null virtual variable
   * is returned.
   * 
   * @param virtualVariable virtual variable whose source variable is replaced
   * @param newVariable new source variable
   * @return VirtualVariable with new source variable or null if replacing source variable is not possible
   */
  public static VirtualVariable replaceSourceVariable( VirtualVariable virtualVariable, ILValue newVariable )
  {
    IModelGeneralType newGeneralType = virtualVariable.getType();

    IModelType actualType = virtualVariable.getSourceVariable().getType().getSimpleType();
    IModelType type = virtualVariable.getType().getSimpleType();
    IModelType newActualType = newVariable.getType().getSimpleType();

    // Do we know anything about the types or they're null?
    if( type != null && actualType != null && newActualType != null ) {

      // if we have a upcast, then we should set type as class cast received newVariable
      if( type.isAssignableFrom( newActualType ) ) {
        newGeneralType = newVariable.getType();
      }
      else if( !newActualType.isAssignableFrom( type ) ) {

        return null;
      }
    }

    return new VirtualVariable( newVariable, newGeneralType );
  }

  /**
   * Returns child for the given variable and parent.
   * Example1: virtualVariable = b.c.a, parentVariable = a -> returns c.
   */
  private static VirtualVariable getChildForParent( VirtualVariable virtualVariable, ILValue parentVariable )
  {
    VirtualVariable child = virtualVariable;
    VirtualVariable parent = child.getParentVariable();

    // No null check here: oldParent must appear in the parent chain, otherwise the walk runs off
    // the top and throws a NullPointerException.
    while( !parent.hasEqualHierarchy( parentVariable ) ) {
      child = parent;
      parent = child.getParentVariable();
    }

    return child;
  }

  /**
   * Returns topmost parent of the given virtual variable.
   */
  private static VirtualVariable getTopmostParent( VirtualVariable variable )
  {
    VirtualVariable child = variable;
    VirtualVariable parent = child.getParentVariable();

    while( parent != null ) {
      child = parent;
      parent = child.getParentVariable();
    }

    return child;
  }

  /**
   * Returns {@code true} if passed variable is a parent variable of the given virtual variable.
   */
  public static boolean isParent( VirtualVariable virtualVariable, ILValue variable )
  {
    VirtualVariable parent = virtualVariable.getParentVariable();

    while( parent != null ) {
      if( parent.hasEqualHierarchy( variable ) ) {
        return true;
      }
      parent = parent.getParentVariable();
    }

    return false;
  }
}
