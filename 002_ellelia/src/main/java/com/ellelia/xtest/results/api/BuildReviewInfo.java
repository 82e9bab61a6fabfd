package com.ellelia.xtest.results.api;

/**
 * A code review of the changes between two builds.
 */
public class BuildReviewInfo {

  /**
   * Fields are final and set only here, so an instance never changes after construction; null
   * arguments are kept as given and returned unchanged by the getters.
   */
  private final String _sId;
  private final String _sName;
  private final String _sBaselineBuild;
  private final String _sTargetBuild;

  /**
   * @param sId the review id
   * @param sName the review name
   * @param sBaselineBuild the id of the build the changes are compared with
   * @param sTargetBuild the id of the reviewed build
   */
  public BuildReviewInfo( String sId, String sName, String sBaselineBuild, String sTargetBuild ) {
    _sId = sId;
    _sName = sName;
    _sBaselineBuild = sBaselineBuild;
    _sTargetBuild = sTargetBuild;
  }

  public String getId() {
    return _sId;
  }

  public String getName() {
    return _sName;
  }

  public String getBaselineBuild() {
    return _sBaselineBuild;
  }

  public String getTargetBuild() {
    return _sTargetBuild;
  }

}
