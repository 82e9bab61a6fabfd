/*
 * Timer job that, on each tick, releases the license once the manager's auto-release time is
 * reached, and otherwise runs a heartbeat license check at most once per fourteen-minute pace.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.async.AsyncParams;

import java.util.TimerTask;

class CheckLicenseTask extends TimerTask {

	private static final int LICSERVE_HEARTBEAT_PACE = 14*60*1000; // Corresponds to 14 minutes
	private static final int DEACTIVATE_IDLE_TIME = 30*60*1000; // 30 minutes
	private final InternalLicenseManager _licenseManager;
	/**
	 * Starts at construction, so the first heartbeat waits a full pace.
	 */
	private long _lastReset;

	private static final boolean DEACTIVATE_IDLE = false;
	
	
	CheckLicenseTask(InternalLicenseManager licenseManager){
		_licenseManager = licenseManager;
		_lastReset = System.currentTimeMillis();
	}
	
	
	@Override
	public void run() {
		try{
			long lNow = System.currentTimeMillis();

			long lAutoReleaseTime = _licenseManager.getAutoReleaseLicenseTime();
			// A release time of zero or less means no auto-release.
			if (lAutoReleaseTime > 0 && lNow >= lAutoReleaseTime) {
				Logger.getLogger().debug("Reached release time, deactivating license."); //$NON-NLS-1$
				_licenseManager.releaseLicense(AsyncParams.SYNCH);
				// Don't send out the current heartbeat check.
				return;
			}

			long resetTime = lNow - _lastReset;
			if(resetTime > LICSERVE_HEARTBEAT_PACE){
				_lastReset = lNow;
				LicenseCheckThread lschThread = 
					new LicenseCheckThread(LicenseCheckThread.TIMER_TYPE, _licenseManager, null);
				// run() is called directly, so the check finishes on the timer thread before this
				// tick returns.
				lschThread.run();
			}
		}
		catch(Throwable e){
			// Any Throwable is only logged, so it does not escape the timer.
			Logger.getLogger().error(e.getMessage());
		}
	}
}
