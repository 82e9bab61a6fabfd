package com.ellelia.jtest.common.containers;

import com.ellelia.xtest.results.api.attributes.ILanguageAttributes;

/**
 * Immutable holder of the method, type, namespace and module names of a Java element; any of them
 * may be null and is then printed as "null" by toString.
 */
public class JavaLanguageAttributes implements ILanguageAttributes {

	private final String _sMethod;
	private final String _sType;
	private final String _sNamespace;
	private final String _sModule;

	/**
	 * Creates instance of {@code ILanguageAttributes} for java. 
	 * 
	 * @param sMethod - method name
	 * @param sType - type name
	 * @param sNamespace - name space
	 * @param sModule - module name
	 */
	public JavaLanguageAttributes( String sMethod, String sType, String sNamespace, String sModule ) {
		_sMethod = sMethod;
		_sType = sType;
		_sNamespace = sNamespace;
		_sModule = sModule;
	}

	@Override
	public String getMethod() {
		return _sMethod;
	}

	@Override
	public String getType() {
		return _sType;
	}

	@Override
	public String getNamespace() {
		return _sNamespace;
	}

	@Override
	public String getModule() {
		return _sModule;
	}

	@Override
	public String toString() {
		// Output has the form "method=m, type=t, namespace=n, module=x" in that fixed order.
		StringBuilder result = new StringBuilder();
		result.append( "method=" ).append( getMethod() ); //$NON-NLS-1$
		result.append( ", type=" ).append( getType() ); //$NON-NLS-1$
		result.append( ", namespace=" ).append( getNamespace() ); //$NON-NLS-1$
		result.append( ", module=" ).append( getModule() ); //$NON-NLS-1$
		return result.toString();
	}

}
