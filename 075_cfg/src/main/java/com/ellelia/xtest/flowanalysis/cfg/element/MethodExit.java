package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Arrays;

/**
 * A path element which marks the spot where a program exits a method.
 *
 */
public final class MethodExit extends MethodCallPathElement implements IDefinition {

  private static final long serialVersionUID = 7439429935763044662L;

  private IModelGeneralType[] _aThrownTypes = null;

  /**
   * Creates an instance.
   * 
   * @param methodCall
   *          the method call that leaves the method
   * @param targetMethod
   *          method being exited.
   */
  public MethodExit( IMethodCall methodCall, IModelMethod targetMethod ) {
    // Defaults to a normal exit with the shared empty thrown-type array.
    this( methodCall, targetMethod, IModelGeneralType.EMPTY );
  }

  /**
   * Creates an instance.
   * 
   * @param methodCall
   *          the method call that leaves the method
   * @param targetMethod
   *          method being exited
   * @param aThrownTypes
   *          the thrown types by the exited method, or {@link IModelGeneralType#EMPTY empty} if the
   *          method did not throw any exceptions
   */
  public MethodExit( IMethodCall methodCall, IModelMethod targetMethod, IModelGeneralType[] aThrownTypes ) {
    super( methodCall, targetMethod );
    _aThrownTypes = aThrownTypes;
  }

  /**
   * @see AbstractVisitablePathElement#accept(IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return _aThrownTypes;
  }

  @Override
  public int getId() {
    // The id also depends on the thrown type names, so a normal exit and an exceptional exit of
    // one call get different ids.
    return super.getId() + UArrays.hashCode( UModelGeneralType.getTypesNames( _aThrownTypes ) );
  }

  @Override
  public boolean equals( Object other ) {
    // The cast is safe because super.equals already rejected other classes and null.
    return super.equals( other ) && areThrownTypesEqual( (MethodExit)other );
  }

  @Override
  public int hashCode() {
    // Names are sorted because equality ignores the order of the thrown types.
    String[] asNames = UModelGeneralType.getTypesNames( _aThrownTypes );
    Arrays.sort( asNames );
    return super.hashCode() + 37 * UArrays.hashCode( asNames );
  }

  /**
   * Thrown types are compared by name as array contents, with an explicit check when this side is
   * empty.
   */
  private boolean areThrownTypesEqual( MethodExit otherMethodExit ) {
    if( _aThrownTypes.length == 0 ) {
      return otherMethodExit._aThrownTypes.length == 0;
    }
    else {
      return UArrays.equalContents( _aThrownTypes,
                                    otherMethodExit._aThrownTypes,
                                    UModelGeneralType.NAME_BASED_COMPARATOR );
    }
  }

  /**
   * For purpose of def-use analysis: an exit via exception leaves no variables to consider.
   */
  @Override
  public ILValue[] getDefinedVariables() {
    // An exceptional exit defines nothing; a normal exit defines what the call defines.
    return _aThrownTypes.length > 0 ? ILValue.EMPTY : getMethodCall().getDefinedVariables();
  }

  /**
   * For purpose of def-use analysis: an exit via exception leaves no variables to consider.
   */
  public ILValue getDefinedVariable() {
    return _aThrownTypes.length > 0 ? null : getMethodCall().getDefinedVariable();
  }

  /**
   * @see IDefinition#getDefiningExpression()
   */
  @Override
  public IExpression getDefiningExpression() {
    return getMethodCall().getDefiningExpression();
  }

  /**
   * @see IDefinition#getDefiningValues()
   */
  @Override
  public ISimpleExpression[] getDefiningValues() {
    return getMethodCall().getDefiningValues();
  }

  @Override
  public boolean isSimilar( Object other ) {
    return super.isSimilar( other ) && areThrownTypesEqual( (MethodExit)other );
  }
}
