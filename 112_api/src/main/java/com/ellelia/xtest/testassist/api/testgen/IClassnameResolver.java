package com.ellelia.xtest.testassist.api.testgen;

import com.ellelia.xtest.resource.api.IProject;

/**
 * Maps a simple class name to its fully qualified name within one project, returning null when it
 * cannot be resolved.
 */
public interface IClassnameResolver {
	
	/**
	 * Resolves fully qualified name of class in a given project.
	 * @param simpleClassname
	 * @param project
	 * @return fully qualified class name or <code>null</code> 
	 */
	public String resolveQName(String simpleClassname, IProject project);

}
