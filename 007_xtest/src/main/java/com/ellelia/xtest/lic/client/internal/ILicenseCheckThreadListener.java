/*
 * Callback through which a LicenseCheckThread reports to a listener that it has finished.
 */
package com.ellelia.xtest.lic.client.internal;

interface ILicenseCheckThreadListener {

	void threadFinished(LicenseCheckThread checkThread);
}
