package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.net.URI;

/**
 * Represents the DTP service registry.
 */
public interface IDtpServiceRegistry
  extends IParasoftService
{
  /**
   * Returns the array of available services IDs.
   * @return an array of available services IDs.
   * @throws DtpException when connection problems occur
   */
  public String[] getServicesIds() throws DtpException;

  /**
   * Returns the array of given DTP version available services IDs.
   * @return an array of available services IDs.
   * @throws DtpException when connection problems occur
   */
  public String[] getServicesIds( String version ) throws DtpException;

  /**
   * Gets the URI that represents ID of the service.
   * @param serviceId a service ID.
   * @return the URI that represents the parameter ID or null if the service is not available
   * or has no corresponding URI in the registry.
   * @throws DtpException when connection problems occur
   */
  public URI getServiceURI( String serviceId ) throws DtpException;

  /**
   * Gets the URI that represents ID of the service for given version.
   * @param serviceId a service ID.
   * @param version version for which service URI is expected.
   * @return the URI that represents the parameter ID or null if the service is not available
   * or has no corresponding URI in the registry.
   */
  public URI getServiceURI( String serviceId, String version ) throws DtpException;

  /**
   * Gets information about all available projects. Returns all projects available on DTP for current user.
   * @return all projects.
   * @throws DtpException when connection problems occur
   */
  public DtpProjectInfo[] getAllProjects() throws DtpException;

  /**
   * Returns the DTP preferences associated with that service.
   * @return the DTP preferences associated with that service.
   */
  public IDtpPreferences getPreferences();

  /**
   * Checks if DTP version is supported.
   * @return true if given version is supported.
   * @throws DtpException if any connection problems occur.
   */
  public boolean isVersionSupported( String version ) throws DtpException;

  /**
   * Factory for DTP service registry.
   */
  public interface Factory
    extends IParasoftServiceFactory<IDtpServiceRegistry,IParasoftServiceContext>
  {
     //pass
  }
}
