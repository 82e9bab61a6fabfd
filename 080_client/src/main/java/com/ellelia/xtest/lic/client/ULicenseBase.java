/*
 * Answers license questions through the license service found in a service context. It caches the
 * list of license modules in one static field shared by all callers. Both getAllModules overloads
 * return the cached array once it is set. Otherwise the synchronized overload asks
 * LicenseModulesUtil for the modules and stores them at once if the request completed, or through
 * a callback on completion for a request that does not wait. reset clears the cache so the next
 * call fetches again, and the borrowed and network checks walk the cached modules.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.rest.ClientNotAvailableException;
import com.ellelia.xtest.services.api.license.rest.ILicenseServerRestClient;

import java.util.Arrays;
import java.util.List;

public class ULicenseBase {

    /**
     * Null means not fetched yet; it is set by either getAllModules overload or the async
     * callback, and cleared by reset.
     */
    private static LicenseModule[] licenseModules;
    
    private ULicenseBase() {}

    public static void reset() {
        licenseModules = null;
    }

    /**
     * Checks whether a feature is enabled by the license service.
     */
    public static boolean checkIfLicenseIsActive(String feature, IParasoftServiceContext serviceContext) {
        // False when the context offers no license service, so a missing service reads as not
        // licensed.
        ILicenseService licenseService = ServiceUtil.getLicenseService(serviceContext);
        if (licenseService != null && licenseService.isEnabled(feature)) {
            return true;
        }
        return false;
    }
    /**
     * Returns limit for licensed feature.
     * @return limit for feature; -1 if there is no license service
     */
    public static int getLicenseLimit(String toolId, IParasoftServiceContext serviceContext) {
        ILicenseService licenseService = ServiceUtil.getLicenseService(serviceContext);
        return (licenseService != null) ? licenseService.getLimit(toolId) : -1;
    }

    /**
     * @return true if any license module is borrowed
     */
    public static boolean checkIfLicenseIsBorrowed(IParasoftServiceContext serviceContext) {
        // May trigger the first module fetch through getAllModules.
        for (LicenseModule module : getAllModules(serviceContext)) {
            if (module.isBorrowed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if any license module uses a network license
     */
    public static boolean checkIfLicenseIsFromNetwork(IParasoftServiceContext serviceContext) {
        for (LicenseModule module : getAllModules(serviceContext)) {
            // True as soon as one module's license type is a network type; an empty module array
            // gives false.
            if (module.getLicenseInfo().getLicenseType().isNetwork()) {
                return true;
            }
        }
        return false;
    }

    public static LicenseModule[] getAllModules(IParasoftServiceContext serviceContext) {
        // Reads the cache without taking the lock; on a miss, the synchronized overload checks it
        // again before fetching.
        if (licenseModules != null) {
            return licenseModules;
        }

        // Passes default synchronous parameters and caches whatever modules the result holds.
        licenseModules = getAllModules(AsyncParams.defaultSynch(), serviceContext).getModules();
        return licenseModules;
    }

    public static synchronized LicenseModulesUtil.GetModulesResult getAllModules(AsyncParams<LicenseModule[]> asyncParams,
            IParasoftServiceContext serviceContext) {
        if (licenseModules != null) {
            // A cached array is wrapped as an already-available result for the caller's
            // parameters, with no new request.
            return new LicenseModulesUtil.GetModulesResult(new AsyncResult<LicenseModule[]>(asyncParams, licenseModules));
        }

        // For a request that does not wait, the callback fills the cache when the response
        // arrives, which may be after this method returns.
        if (!asyncParams.isWaitToFinish()) {
            asyncParams.addAsyncCallback(new IAsyncCallback<LicenseModule[]>() {
                @Override
                public void onCompletion(AsyncResult<LicenseModule[]> result) {
                    licenseModules = result.getResponse();
                }
            });
        }

        LicenseModulesUtil.GetModulesResult result =LicenseModulesUtil.getModules(asyncParams, serviceContext);

        // A request that finished within this call is cached at once.
        if(result.isCompleted()) {
            licenseModules = result.getModules();
        }

        return result;
    }

    /**
     * Returns a client of the given type for the controller of the only definition provider. It
     * returns null with a warning when there is no license service, or when the provider array is
     * null, empty or holds more than one provider.
     */
    public static <API extends ILicenseServerRestClient> API createAPIClient(Class<API> clazz,
            IParasoftServiceContext serviceContext) throws ClientNotAvailableException {
        ILicenseService licenseService = ServiceUtil.getLicenseService(serviceContext);
        if (licenseService == null) {
            Logger.getLogger().warn("Unable to create client " + clazz + ". There is no license service available.");
            return null;
        }

        ILicenseDefinitionProvider[] providers = licenseService.getDefinitionProviders();
        if (providers != null && providers.length == 1) {
            String controllerId = providers[0].getLicenseDefinition().getControllerId();
            return licenseService.createAPIClient(clazz, controllerId);

        } else {
            // The provider list is built only for the warning text.
            List<ILicenseDefinitionProvider> defProviders = providers != null ? Arrays.asList(providers) : null;
            Logger.getLogger().warn("Unable to create client " + clazz + ". Current providers: " + defProviders);
            return null;
        }
    }
}
