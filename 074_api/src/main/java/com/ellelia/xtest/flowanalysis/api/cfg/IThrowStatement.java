package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Throw point; its thrown value may be unknown, and then getThrownValue returns null.
 */
public interface IThrowStatement extends IPossibleTerminal, IPathElement {

	/**
	 * <p>
	 * Returns an expression that represents an object being thrown.
	 * </p>
	 * <p>
	 * For example, in C# following statements are valid:
	 * <pre>
	 *  throw;
	 *  throw null;
	 *  throw obj;
	 *  throw MyFactory.createException();
	 *  throw new MyThrowable();
	 * </pre>
	 * <p>
	 * Expressions associated with these statements are:
	 * <ul>
	 * <li><code>throw;</code> association is undefined,</li>
	 * <li><code>throw null;</code> - cannot occur,</li>
	 * <li><code>throw obj;</code> - obj is FieldAccess, or LocalVariableAccess, or StaticFieldLocalVariableAccess</li>
	 * <li><code>throw MyFactory.createException();</code> - MethodCall</li>
	 * <li><code>throw new MyThrowable();</code> ClassInstanceCreation</li>
	 * </ul>
	 *
	 * @return may be null if the value of the thrown value cannot be known statically
	 */
	ITyped getThrownValue();
}
