package com.ellelia.xtest.lic.client;

/**
 * Base of the license module constants ({@link ILicenseConsts}). The license local settings keys
 * are made per tool by {@link LicenseLocalSettingsProvider}.
 */
public interface ILocalSettingsConstants
{
}
