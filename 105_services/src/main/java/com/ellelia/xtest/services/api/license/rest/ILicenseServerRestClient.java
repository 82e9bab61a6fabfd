package com.ellelia.xtest.services.api.license.rest;

/**
 * Definitions of methods used to connect with the License Server via REST API.
 *
 */
public interface ILicenseServerRestClient
{
}
