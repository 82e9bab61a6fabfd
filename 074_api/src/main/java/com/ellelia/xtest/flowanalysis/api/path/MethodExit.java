package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Arrays;

/**
 * Exit from a method call.
 */
public final class MethodExit
  extends MethodCallPathElement
  implements IDefinition {

  private static final long serialVersionUID = 7439429935763044662L;

  /**
   * Empty means a normal return; a non-empty array means this exit is an exceptional path.
   */
  private IModelGeneralType[] _aThrownTypes = null;

  /**
   * Creates Method Exit flow element.
   * 
   * @param methodCall Method call handled by this method exit
   * @param targetMethod methods target.
   */
  public MethodExit( IMethodCall methodCall,
                     IModelMethod targetMethod ) {
    this( methodCall, targetMethod, IModelGeneralType.EMPTY );
  }

  /**
   * Creates Method Exit flow element.
   * 
   * @param methodCall Method call handled by this method exit
   * @param targetMethod methods target.
   * @param aThrownTypes types of thrown exception, or empty, if without exception.
   */
  public MethodExit( IMethodCall methodCall,
                     IModelMethod targetMethod,
                     IModelGeneralType[] aThrownTypes ) {
    super( methodCall, targetMethod );
    _aThrownTypes = aThrownTypes;
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * Returns throwing types in current method exit.
   * 
   * @return throwing types in current method exit, empty if method do not throws.
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return _aThrownTypes;
  }

  @Override
  public int getId() {
    // Uses type names rather than type objects, so ids stay stable across type instances that have
    // the same names.
    return super.getId() + UArrays.hashCode( UModelGeneralType.getTypesNames( _aThrownTypes ) );
  }

  @Override
  public boolean equals( Object other ) {
    // The cast is safe because super.equals already demanded the exact same class, and && stops
    // before it otherwise.
    return super.equals( other ) && areThrownTypesEqual( (MethodExit)other );
  }

  @Override
  public int hashCode() {
    // Hashes the type names, sorted, so name-equal arrays of distinct type instances in any order
    // hash alike, matching the name-based equality.
    String[] asNames = UModelGeneralType.getTypesNames( _aThrownTypes );
    Arrays.sort( asNames );
    return super.hashCode() + 37 * UArrays.hashCode( asNames );
  }

  /**
   * Compares the types thrown
   * 
   * @param otherMethodExit the method exit to be compared with
   * @return if the thrown types are equal in value
   */
  private boolean areThrownTypesEqual( MethodExit otherMethodExit ) {
    // A quick path when this side is empty; otherwise the contents are compared by name through
    // the comparator.
    if( _aThrownTypes.length == 0 ) {
      return otherMethodExit._aThrownTypes.length == 0;
    }
    return UArrays.equalContents( _aThrownTypes, //
                                  otherMethodExit._aThrownTypes, //
                                  UModelGeneralType.NAME_BASED_COMPARATOR );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.api.cfg.IDefinition#getDefinedVariables()
   */
  @Override
  public ILValue[] getDefinedVariables() {
    // An exceptional exit assigns nothing, so no variables are defined; a normal exit defines
    // whatever the call defines.
    return _aThrownTypes.length > 0 ? ILValue.EMPTY : getMethodCall().getDefinedVariables();
  }

  /**
   * Returns the variable defined by the method call, <code>null</code> if an exception is thrown.
   */
  public ILValue getDefinedVariable() {
    return _aThrownTypes.length > 0 ? null : getMethodCall().getDefinedVariable();
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.api.cfg.IDefinition#getDefiningExpression()
   */
  @Override
  public IExpression getDefiningExpression() {
    return getMethodCall().getDefiningExpression();
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.api.cfg.IDefinition#getDefiningValues()
   */
  @Override
  public ISimpleExpression[] getDefiningValues() {
    return getMethodCall().getDefiningValues();
  }

  @Override
  public boolean isSimilar( Object other ) {
    // Similar calls must also throw the same types by name; the cast relies on super.isSimilar's
    // exact-class check.
    return super.isSimilar( other ) && areThrownTypesEqual( (MethodExit)other );
  }
}
