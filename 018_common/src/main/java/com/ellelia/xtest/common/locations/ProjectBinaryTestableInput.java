/*
 * Holds a binary testable input together with the project it belongs to: the project id, the
 * project name, the project path and the resource's path relative to that project. All of these
 * are fixed at construction, and the getters hand them back unchanged.
 */
package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.api.IProjectBinaryTestableInput;

import java.io.File;
import java.net.URI;

@SuppressWarnings("deprecation")
public class ProjectBinaryTestableInput extends BinaryTestableInput implements IProjectBinaryTestableInput {

  private final String _projectId;
  private final String _projectName;
  private final String _resProjRelatPath;
  private final String _projectPath;

  /**
   * The path arguments come as projectPath, then resProjRelatPath, which is the reverse of the
   * field order, so callers must pass them in this order.
   */
  public ProjectBinaryTestableInput( URI uri, long hash, String symbolId, long symbolHash, String projectId,
                                     String projectName, String projectPath, String resProjRelatPath ) {
    super( uri, hash, symbolId, symbolHash );
    _projectId = projectId;
    _projectName = projectName;
    _resProjRelatPath = resProjRelatPath;
    _projectPath = projectPath;
  }

  @Override
  public String getProjectId() {
    return _projectId;
  }

  @Override
  public String getProjectName() {
    return _projectName;
  }

  @Override
  public File getProjectLocation() {
    // No location is kept, so this returns null for every instance, and project placement is
    // available only through getProjectPath.
    return null;
  }

  @Override
  public String getProjectPath() {
    return _projectPath;
  }

  @Override
  public String getProjectRelativePath() {
    return _resProjRelatPath;
  }

}
