/*
 * Mutable bean implementing IBClass. ClasspathReader creates it with the archive path, the entry
 * path and the qualified name, and methods are added through addMethod while the class file is
 * visited. Modifiers start as public until set. Equality and hash code use only the qualified name
 * and the two paths, so the method list and modifiers never affect them. Two beans read from the
 * same entry therefore compare equal even if their methods differ.
 */
package com.ellelia.jtest.globals.classpath.reader.beans;

import com.ellelia.jtest.globals.classpath.api.IBClass;
import com.ellelia.jtest.globals.classpath.api.IBMethod;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class BClass implements IBClass {

	private String _pathToJar = null;
	private String _pathInJar = null;
	private String _qualifiedName = null;
	/**
	 * Starts empty. getMethods returns this same list object, so a caller's changes show up here.
	 * setMethods replaces the list, and later addMethod calls append to the replacement.
	 */
	private List<IBMethod> _methods = new ArrayList<IBMethod>(0);
	private int _modifiers = Modifier.PUBLIC;

	public BClass(String pathToJar, String pathInJar, String qualifiedName) {
		_pathToJar = pathToJar;
		_pathInJar = pathInJar;
		_qualifiedName = qualifiedName;
	}

	public String getQualifiedName() {
		return _qualifiedName;
	}

	public void setQualifiedName(String qualifiedName) {
		_qualifiedName = qualifiedName;
	}

	public List<IBMethod> getMethods() {
		return _methods;
	}

	public void setMethods(List<IBMethod> methods) {
		_methods = methods;
	}

	public void addMethod(BMethod method) {
		_methods.add(method);
	}

	public String getPath() {
		return _pathToJar;
	}

	public String getLocalPath() {
		return _pathInJar;
	}

	public int getModifiers() {
		return _modifiers;
	}

	public void setModifiers(int modifiers) {
		_modifiers = modifiers;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme over the same three fields that equals compares,
		// with a null field counting as 0.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_qualifiedName == null) ? 0 : _qualifiedName.hashCode());
		result = prime * result
				+ ((_pathInJar == null) ? 0 : _pathInJar.hashCode());
		result = prime * result
				+ ((_pathToJar == null) ? 0 : _pathToJar.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BClass other = (BClass) obj;
		if (_qualifiedName == null) {
			if (other._qualifiedName != null)
				return false;
		} else if (!_qualifiedName.equals(other._qualifiedName))
			return false;
		if (_pathInJar == null) {
			if (other._pathInJar != null)
				return false;
		} else if (!_pathInJar.equals(other._pathInJar))
			return false;
		if (_pathToJar == null) {
			if (other._pathToJar != null)
				return false;
		} else if (!_pathToJar.equals(other._pathToJar))
			return false;
		return true;
	}
}
