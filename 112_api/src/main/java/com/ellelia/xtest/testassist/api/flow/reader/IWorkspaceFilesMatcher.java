/*
 * Looks up a workspace file by project name and file name.
 */
package com.ellelia.xtest.testassist.api.flow.reader;

import com.ellelia.xtest.resource.api.IFile;

public interface IWorkspaceFilesMatcher {

    public IFile findFile( String projectName, String fileName );

}
