package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;
import com.ellelia.xtest.services.api.ITrustedService;
import com.ellelia.xtest.services.api.license.rest.ClientNotAvailableException;
import com.ellelia.xtest.services.api.license.rest.ILicenseServerRestClient;

/**
 * Main class that deals with Parasoft license service.
 * This service is responsible for supplying
 * {@link com.ellelia.xtest.services.api.license.ILicenseDefinition}s/
 * {@link com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider}s that
 * can notify related products about license status.
 *
 */
public interface ILicenseService extends ITrustedService
{
  /**
   * Constant to use as return value from {@link #getLimit(String)} in case of no limit
   * on concurrent sessions.
   */
  public static final int NO_LIMIT = -1;

  /**
   * Notify if the license feature is enabled (doesn't check the limit, use
   * {@link ILicenseInfo} to check limit information.) First, if this feature is disabled in preferences, it returns <code>false</code>. Secondly, if there is a license information available (from
   * the web service or from the local .alv
   * license file), it is used to determine whether this feature is enabled.
   * Thirdly,the license service checks if the feature is part of the free license.
   * If yes, then it returns true; otherwise returns false.
   *
   * @param feature the feature ID
   * @return <code>true</code> if this feature is enabled, <code>false</code> otherwise
   */
  public boolean isEnabled( String feature );

  /**
   * This method is used when we have more than one license to determine whether a specific
   * license is in use.
   *
   * @param feature the feature ID
   * @param license the issuer ID of the license
   * @return <code>true</code> if this feature is enabled, <code>false</code> otherwise
   */
  public boolean isEnabled( String feature, String license );

  /**
   * @param sAlv an .alv file to activate
   */
  public void activateLicense( String sAlv );

  /**
   * A model for license usage events sent from projects. Currently supports:
   * <ul>
   * <li>{@link LicenseUsageEvent#POSTPONE},</li>
   * <li>{@link LicenseUsageEvent#POSTPONE_LONG},</li>
   * <li>{@link LicenseUsageEvent#SUSPEND},</li>
   * <li>{@link LicenseUsageEvent#RESTORE}</li>
   * </ul>
   */
  public enum LicenseUsageEvent
  {
    /**
     * The event representing license postponement when an event scope contains at least one active license.
     */
    POSTPONE,

    /**
     * The event representing long-term license postponement when an event scope contains at least one active license.
     */
    POSTPONE_LONG,

    /**
     * Sending this event may result in license suspension if there are 0 active sessions.
     */
    SUSPEND,

    /**
     * Sending this event may result in license activation if this is the first session in progress within the event scope.
     */
    RESTORE
  }

  /**
   * Notifies about license usage events. Projects' login processes must follow with a <code>RESTORE</code> event.
   *
   * @param event the event type.
   */
  public void notifyUsage( LicenseUsageEvent event );

  /**
   * Returns the limit (number of license tokens) amount for the given feature
   * ({@link #NO_LIMIT} means no limit, 0 or less means the feature is disabled).
   * <p>
   * WARNING: Note, that the returned value might be incorrect in case of borrowed license.
   * In order to get the latest information on token consumption,
   * consider using {@link #getCurrentLicense(String)} instead.
   * </p>
   * @param feature The feature to check
   * @return amount of token allowed for this feature.
   */
  public int getLimit( String feature );

  /**
   * @param feature The feature
   * @return current license information that is used (or would be used if there were no net restrictions). Returns
   *         <code>null</code> if there were no license information available.
   */
  public ILicenseInfo getCurrentLicense( String feature );

  /**
   * @return an array of license definition providers currently available in the license service factory.
   */
  public ILicenseDefinitionProvider[] getDefinitionProviders();

  /**
   * Add a license listener.
   * 
   * @param listener {@link ILicenseListener}
   */
  public void addListener( ILicenseListener listener );

  /**
   * Remove a license listener.
   * 
   * @param listener {@link ILicenseListener}
   */
  public void removeListener( ILicenseListener listener );

  /**
   * Generates an IDE license for the given user information.
   *
   * @param userInfo the user information
   * @return the generated license
   */
  public String generateIdeLicense( String userInfo );

  /**
   * Returns a borrowed license back to the floating license pool on the License Server configured in Parasoft Developer settings.
   * <p>
   * If the license has been borrowed by an IDE now running
   * on the machine in the IDE Local Mode (which occurs when the IDE was disconnected from the license server
   * at the time when the IDE was launched), this method
   * allows to return the borrowed license to its floating pool,
   * so that other users could use it.
   * </p>
   * <p>
   * The method should first contact the license server (as defined in Parasoft Developer settings)
   * to return the license, and then, in case of negative result,
   * should attempt to contact the License Server directly.
   * </p>
   * 
   * @param productId Product ID of the license to be returned.
   */
  public void releaseLicense( String productId );

  /**
   * Creates a new {@link ILicenseServerRestClient} in order 
   * to connect to REST services provided by the Parasoft License Server.
   * The client requires future update with new License Server API, therefore it is 
   * recommended to specify the preferred API version to reach with <code>targetVersion</code> param.
   * 
   * @param clientType type of the newly created client
   * @param targetVersion expected REST API version of the given client type supported by the License Server.
   * @return new instance of {@link ILicenseServerRestClient} communicating with the License Server via REST API
   * @throws ClientNotAvailableException when client cannot be created (e.g. the License Server does not support
   *         the requested REST API version).
   * @see ILicenseServerRestClient
   * @see ClientNotAvailableException#getApiVersion()
   * @see ClientNotAvailableException.ErrorType#OUTDATED_SERVER_VERSION
   */
  public <API extends ILicenseServerRestClient> API createAPIClient( Class<API> clientType, String targetVersion )
    throws ClientNotAvailableException;

  /**
   * Service factory to be declared on
   * {@link com.ellelia.xtest.services.api.IParasoftServicesActivator#getServices()}
   */
  public interface Factory extends IParasoftServiceFactory<ILicenseService, IParasoftServiceContext>
  {
  }
}
