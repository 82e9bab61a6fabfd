package com.ellelia.xtest.authorship.util;

import com.ellelia.xtest.authorship.internal.computer.AuthorshipPreferences;
import com.ellelia.xtest.authorship.internal.computer.AuthorshipService;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

/**
 * Utility class that allows to quick enable/disable authorship computers.
 * <p>
 * The authorship service is obtained using {@link ServiceUtil}; if it is not an
 * {@link AuthorshipService} a warning is logged and the methods do nothing.
 */
public final class AuthorshipComputersUtil {

	private AuthorshipComputersUtil() {
		// no instances
	}

	/**
	 * Checks if provided computer is enabled in provided context.
	 * @param context
	 * @param sKey
	 * @return {@code false} if context has no access to authorship service or provided computer is disabled
	 */
	public static boolean isComputerEnabled(IParasoftServiceContext context, String sKey) {
		AuthorshipService service = getService(context);
		if (service == null) {
			return false;
		}
		// Delegates to preferences by key, so a key that is not registered still returns whatever
		// the preferences hold for it.
		return service.getPreferences().isComputerEnabled(sKey);
	}
	
	/**
	 * Sets whether the computer with provided key should be
	 * enabled or disabled if computer is registered in provided
	 * context.
	 * 
	 * @param context
	 * @param sComputerKey
	 * @param bEnable
	 * @return {@code true} if computer enabled state was changed
	 * @see #setOnlyEnabledComputers(IParasoftServiceContext, String...)
	 */
	public static boolean enableComputer(IParasoftServiceContext context, String sComputerKey, boolean bEnable) {
		AuthorshipService service = getService(context);
		if (service == null) {
			return false;
		}
		return doEnableComputer(service, sComputerKey, bEnable);
	}
	
	/**
	 * Disables all computers within provided context which keys are not provided
	 * in {@code sComputerKeys} parameter and enables these keys among registered ones. 
	 * 
	 * @param context
	 * @param sComputerKeys computer keys that should be enabled
	 * @see #enableComputer(IParasoftServiceContext, String, boolean)
	 */
	public static void setOnlyEnabledComputers(IParasoftServiceContext context, String ... sComputerKeys) {
		AuthorshipService service = getService(context);
		if (service == null) {
			return;
		}
		// Every registered computer is visited, so keys in sComputerKeys that match no registered
		// computer are ignored rather than added.
		for (IAuthorshipComputer computer : service.getAuthorshipComputers()) {
			// Key matching is by the array contains check; an empty key list disables every
			// registered computer.
			boolean bIsEnabled = UArrays.contains(sComputerKeys, computer.getKey());
			doEnableComputer(service, computer.getKey(), bIsEnabled);
		}
	}

	private static boolean doEnableComputer(AuthorshipService service, String sComputerKey, boolean bEnable) {
		IAuthorshipComputer computer = service.getComputers().getComputer(sComputerKey);
		AuthorshipPreferences prefs = service.getPreferences();
		// Returns true only for a registered computer whose state actually changes; an unknown key
		// or an unchanged state gives false.
		if (computer != null && bEnable != prefs.isComputerEnabled(computer)) {
			prefs.setComputerEnabled(computer, bEnable);		
			return true;
		}
		return false;
	}
	
	private static AuthorshipService getService(IParasoftServiceContext context) {
		IAuthorshipService service = ServiceUtil.getService(IAuthorshipService.class, context);
		// Also covers a null service, which fails instanceof; a warning is logged and callers then
		// treat it as nothing to do.
		if (!(service instanceof AuthorshipService)) {
			Logger.getLogger().warn("Expected AuthorshipService. Got: " + service);
			return null;
		}
		return (AuthorshipService) service;
	}
}
