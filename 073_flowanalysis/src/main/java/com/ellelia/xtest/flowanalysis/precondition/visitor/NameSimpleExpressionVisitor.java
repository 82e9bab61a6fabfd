/*
 * Builds a display name for a visited simple expression, starting from "?". A named variable takes
 * its plain name. A global variable is prefixed with its enclosing type's fully qualified name or
 * its package name, joined by a separator that depends on the language dialect.
 */
package com.ellelia.xtest.flowanalysis.precondition.visitor;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelType;

public class NameSimpleExpressionVisitor extends AbstractExpressionVisitor {

	private String _sName = "?"; //$NON-NLS-1$

	public NameSimpleExpressionVisitor() {
	}

	public String getName() {
		return _sName;
	}

	@Override
	public void visitINamedVariable( INamedVariable namedVariable ) {
		_sName = namedVariable.getName();
	}

	@Override
	public void visit( GlobalVariable globalVariable ) {
		IModelElement enclosingElement = globalVariable.getEnclosingElement();
		// The owner decides the prefix: a type gives its fully qualified name and a package gives
		// its name.
		if( enclosingElement instanceof IModelType ) {
			IModelType qualifierType = (IModelType)enclosingElement;
			_sName = qualifierType.getFullyQualifiedName() +
			         getStaticVariableSeparator( enclosingElement ) +
			         globalVariable.getName();
		} else if( enclosingElement instanceof IModelPackage ) {
			IModelPackage pkg = (IModelPackage)enclosingElement;
			_sName = pkg.getName() + getStaticVariableSeparator( enclosingElement ) + globalVariable.getName();
		}
		else {
			// A global with neither a type nor a package as owner, or with a null owner, keeps its
			// bare name.
			_sName = globalVariable.getName();
		}
	}

	private static String getStaticVariableSeparator( IModelElement enclosingElement ) {
		// Only the dialect id "cpp" uses the scope operator. For example, type a.B with global x
		// gives a.B::x under "cpp" and a.B.x for any other dialect.
		if( enclosingElement.getLanguageDialect().getId().equals( "cpp" ) ) { //$NON-NLS-1$
			return "::"; //$NON-NLS-1$
		}
		else {
			return "."; //$NON-NLS-1$
		}
	}
}
