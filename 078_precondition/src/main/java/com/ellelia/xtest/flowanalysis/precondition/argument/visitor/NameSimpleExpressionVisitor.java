/*
 * Builds a display name for a visited expression, read with getName: named variables give their
 * bare name, and global variables are prefixed with the name of their enclosing type or package.
 * Each visit overwrites the name, so it reflects the last expression visited.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.visitor;

import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelType;

public class NameSimpleExpressionVisitor extends AbstractExpressionVisitor {

  /**
   * Stays "?" when no handled expression has been visited.
   */
  private String _sName = "?";

  public NameSimpleExpressionVisitor() {
    super();
  }

  public String getName() {
    return _sName;
  }

  public void visitINamedVariable( INamedVariable namedVariable ) {
    _sName = namedVariable.getName();
  }

  public void visit( GlobalVariable globalVariable ) {
    IModelElement enclosingElement = globalVariable.getEnclosingElement();
    // For an enclosing type with fully qualified name T and a variable v, the result is "T.v", or
    // "T::v" in the cpp dialect; an enclosing package uses its name the same way.
    if( enclosingElement instanceof IModelType ) {
      IModelType type = (IModelType)enclosingElement;
      _sName = type.getFullyQualifiedName() + getStaticVariableSeparator( enclosingElement ) +
               globalVariable.getName();
    }
    else if( enclosingElement instanceof IModelPackage ) {
      IModelPackage modelPackage = (IModelPackage)enclosingElement;
      _sName = modelPackage.getName() + getStaticVariableSeparator( enclosingElement ) +
               globalVariable.getName();
    }
    else {
      // Any other enclosing element, including null, yields the bare variable name.
      _sName = globalVariable.getName();
    }
  }

  static private String getStaticVariableSeparator( IModelElement modelElement ) {
    // Only the dialect id "cpp" switches to "::"; every other dialect joins with ".".
    if( modelElement.getLanguageDialect().getId().equals( "cpp" ) ) {
      return "::";
    }
    return ".";
  }

}
