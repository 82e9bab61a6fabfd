/*
 * Runs one testing configuration over a set of workspace files for the event that triggered it.
 */
package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.resource.api.IFile;

import java.util.Collection;

public interface IContinuousConfigRunner {

  public void runConfig( ConfigInfo cinfo, Collection<IFile> files, IContinuousCollector.Event eventType );
}
