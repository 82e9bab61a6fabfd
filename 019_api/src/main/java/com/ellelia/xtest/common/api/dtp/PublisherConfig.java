package com.ellelia.xtest.common.api.dtp;

import java.util.Properties;

/**
 * Additional instructions for publishing results to DTP.
 */
public class PublisherConfig
{
  /**
   * Chooses between publishing with project info and publishing with DTP session data.
   */
  private final boolean _publishForProject;
  private final Properties _publishParams;

  /**
   * Creates a new instance of additional instructions for publishing.
   * @param publishForProject {@code true}  to publish results with project info,
   *                          {@code false} to publish results with DTP session data.
   */
  public PublisherConfig( boolean publishForProject, Properties publishParams )
  {
    // The Properties object is stored as given, so later changes by the caller are visible through
    // the getter.
    _publishForProject = publishForProject;
    _publishParams = publishParams;
  }

  /**
   * @return publish parameters
   */
  public Properties getPublishParameters()
  {
    return _publishParams;
  }

  /**
   * @return {@code true}  to publish results with project info,
   *         {@code false} to publish results with DTP session data.
   */
  public boolean publishForProject()
  {
    return _publishForProject;
  }

}
