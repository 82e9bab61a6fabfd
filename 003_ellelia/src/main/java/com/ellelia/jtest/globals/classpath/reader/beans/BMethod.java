/*
 * Mutable bean implementing IBMethod. It starts public, with an empty name, return type and
 * argument array, so getters return non-null values until a setter passes null.
 */
package com.ellelia.jtest.globals.classpath.reader.beans;

import com.ellelia.jtest.globals.classpath.api.IBMethod;

import java.lang.reflect.Modifier;

public class BMethod implements IBMethod {

	private int _modifiers = Modifier.PUBLIC;
	private String _sName = "";
	private String _sReturnType = "";
	private String[] _asArgumentTypes = new String[0];

	public void setName(String sName) {
		_sName = sName;
	}

	public String getName() {
		return _sName;
	}

	public void setReturnType(String sReturnType) {
		_sReturnType = sReturnType;
	}

	public String getReturnType() {
		return _sReturnType;
	}

	public void setArgumentTypes(String[] asArgumentTypes) {
		_asArgumentTypes = asArgumentTypes;
	}

	public String[] getArgumentTypes() {
		return _asArgumentTypes;
	}

	public int getModifiers() {
		return _modifiers;
	}

	public void setModifiers(int modifiers) {
		this._modifiers = modifiers;
	}

	public boolean isConstructor() {
		if (_sName == null || _sName.trim().length() == 0) {
			return false;
		} else if (_sName.startsWith("<init>")) {
			return true;
		}
		return false;
	}
}
