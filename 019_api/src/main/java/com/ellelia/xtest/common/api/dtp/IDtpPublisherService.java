package com.ellelia.xtest.common.api.dtp;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Utility service that handles publishing of results to DTP.
 */
public interface IDtpPublisherService extends IParasoftService
{

  /**
   * Publishes results to DTP.
   * @param fileInfo file to publish
   * @param config additional instructions for publishing
   * @return publishing result
   */
  IPublishResult publish( IFileInfo fileInfo, PublisherConfig config );

  /**
   * Publishes zipped results to DTP.
   * @param filesInfo files to zip and publish
   * @param archiveName archive name
   * @param compressionLevel compression level
   * @param config additional instructions for publishing
   * @return publishing result
   */
  IPublishResult publishZipped( Iterable<IFileInfo> filesInfo, String archiveName, int compressionLevel, PublisherConfig config );

  /**
  * Definition of a factory for creation of {@link IDtpPublisherService} instances.
  */
  public interface Factory extends IParasoftServiceFactory<IDtpPublisherService, IParasoftServiceContext>
  {
  }
}
