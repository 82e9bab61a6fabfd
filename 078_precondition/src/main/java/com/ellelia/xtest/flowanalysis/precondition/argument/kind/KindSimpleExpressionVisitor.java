/*
 * Classifies a visited expression with one of the IVariableKind labels through double dispatch.
 * The expression calls the matching visit overload, which stores its label in a field that getKind
 * later returns. Each instance holds a single result, so visiting another expression overwrites
 * the previous kind.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.kind;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelMethod;

public class KindSimpleExpressionVisitor extends AbstractExpressionVisitor {

  /**
   * Starts at UNKNOWN, so getKind returns a value even before any visit or after one that sets
   * nothing.
   */
  private String _sKind = IVariableKind.UNKNOWN;

  public String getKind() {
    return _sKind;
  }

  @Override
  public void visit( Parameter parameter ) {
    _sKind = IVariableKind.PARAMETER;
  }

  @Override
  public void visit( ThisReference thisReference ) {
    _sKind = IVariableKind.THIS;
  }

  @Override
  public void visit( GlobalVariable globalVariable ) {
    IModelElement modelElement = globalVariable.getEnclosingElement();
    // A global whose enclosing element is a method is a static variable declared inside that
    // method, so it gets LOCAL_STATIC_VAR. Any other enclosing element, including null, gives
    // GLOBAL.
    _sKind = modelElement instanceof IModelMethod
      ? IVariableKind.LOCAL_STATIC_VAR
      : IVariableKind.GLOBAL;
  }

  @Override
  public void visit( LocalVariable localVariable ) {
    _sKind = IVariableKind.LOCAL_VAR;
  }
}
