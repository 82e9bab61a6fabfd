/*
 * Gives a visited simple expression a kind label. The label starts as "Unknown". Each override
 * here replaces it for a parameter, a this reference, a global or a local variable, so getKind
 * returns the label set by the last matching visit.
 */
package com.ellelia.xtest.flowanalysis.precondition.visitor;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelMethod;

public class KindSimpleExpressionVisitor extends AbstractExpressionVisitor {

	/**
	 * Stays "Unknown" for any expression kind that has no override in this class.
	 */
	private String _sKind = "Unknown"; //$NON-NLS-1$

	public KindSimpleExpressionVisitor() {
	}

	public String getKind() {
		return _sKind;
	}

	@Override
	public void visit( Parameter parameter ) {
		_sKind = "Parameter"; //$NON-NLS-1$
	}

	@Override
	public void visit( ThisReference thisReference ) {
		_sKind = "this"; //$NON-NLS-1$
	}

	@Override
	public void visit( GlobalVariable globalVariable ) {
		IModelElement modelElement = globalVariable.getEnclosingElement();
		// A global enclosed by a method is labelled LocalStaticVariable. Any other enclosing
		// element, including null (where instanceof is false), gives Global.
		_sKind = modelElement instanceof IModelMethod ? "LocalStaticVariable" : "Global"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void visit( LocalVariable localVariable ) {
		_sKind = "LocalVariable"; //$NON-NLS-1$
	}
}
