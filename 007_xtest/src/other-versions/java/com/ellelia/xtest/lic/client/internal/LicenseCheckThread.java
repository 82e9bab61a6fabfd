/*
 * Runs one license check on its own thread and collects the result as a FeaturesStates. The
 * constructor copies the license type, password, expiration, server and borrow settings from the
 * manager's current license info. run then checks the main feature against each licensed tool
 * version, then checks the other features either one request at a time or in one multi-feature
 * server request. For a borrowed network license it instead reuses, refreshes or creates a
 * borrowed lease. While running, the thread is registered with the manager; its finally block
 * publishes results for uncanceled timer checks, stores a copy for getResult, marks the thread
 * finished, reports telemetry and notifies listeners, so setters only affect a check if called
 * before start.
 */
package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.lic.client.ActivationParams;
import com.ellelia.xtest.lic.client.LicenseEditionConfigurator;
import com.ellelia.xtest.lic.client.LicenseStatus;
import com.ellelia.xtest.lic.client.Messages;
import com.ellelia.xtest.lic.client.internal.validator.LocalLicensePassword;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.LicenseType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Thread checking license feature associated with the currently calling thread specification.
 */
public class LicenseCheckThread extends Thread {
	/**
	 * Set from other threads by setCanceled; checked between tool versions and features, and in
	 * the finally block of runInternal, where it suppresses pushing results to the manager.
	 */
	private boolean _bCanceled = false;
	/**
	 * Becomes true in the finally block after the result copy is stored, but before telemetry and
	 * listener notification.
	 */
	private boolean _bFinished = false;

	/**
	 * One of CHECK_CONF_TYPE, TIMER_TYPE or APPLY_CONF_TYPE; only TIMER_TYPE results go to the
	 * manager, and APPLY_CONF_TYPE is the only type that may borrow a new lease.
	 */
	private int _type = -1;

	private LicenseFeature[] _aFeatures = null;
	private LicenseType _licenseType = LicenseType.Local;
	private String _sExpirationDate = null;
	private String _sPassword = null;
	/**
	 * Below zero means the server version has not been fetched yet; getVersion fills it once and
	 * reuses it.
	 */
	private int _serverVersion = -1;
	private final LicenseServerDescriptor _serverDescriptor;
	/**
	 * Chooses the borrow path in runInternal, but only for network license types.
	 */
	private boolean _bBorrow = false;
	/**
	 * Passed to the validator and used to compute the lease expiration when borrowing.
	 */
	private long _lBorrowDuration = -1;

	private InternalLicenseManager _licenseManager = null;
	private final IConsole _console;
	private List<ILicenseCheckThreadListener> _listeners = null;

	/**
	 * Holds a placeholder from the constructor until runInternal finishes, so getResult is not
	 * null before the check ends.
	 */
	private FeaturesStates _featuresStates = null;

	/**
	 * The three type constants select how the finished check is published: values 0, 1 and 2 are
	 * compared with _type in runInternal, processLicenseBorrow and the telemetry report.
	 */
	public static int CHECK_CONF_TYPE = 0;
	public static int APPLY_CONF_TYPE = 2;
	public static int TIMER_TYPE = 1;

	/**
	 * Milliseconds slept at the start of runInternal before the thread registers with the manager.
	 */
	private static final int RUN_SLEEP_TIME = 10;

	/**
	 * Client id passed to the validator for ordinary, non-borrowing license requests.
	 */
	public static final String CLASIC_CLIENT_ID = "";
	/**
	 * Client id used both for borrow requests and in the stored borrowed-license description.
	 */
	public static final String BORROW_CLIENT_ID = "borrow";

	/**
	 * Lowest server version that accepts several features in one request; a server reporting 0
	 * falls back to one request per feature.
	 */
	public static final int MULTI_CHECKING_MIN_VERSION = 1;

	/**
	 * Reads everything the check needs from the manager now, so later changes to the current
	 * license info do not affect this thread unless the setters are used.
	 */
	public LicenseCheckThread( int threadType, InternalLicenseManager licManager, ActivationParams params ) {
		_type = threadType;

		_licenseManager = licManager;

		_console = licManager.getConsole();
		LicenseEditionConfigurator editionConfigurator = _licenseManager.getStorage().getEditionConfigurator();
		_aFeatures = editionConfigurator.getLicenseFeatures();
		LicenseInfo currentLicenseInfo = _licenseManager.getCurrentLicenseInfo();
		_licenseType = currentLicenseInfo.getLicenseType();
		_sExpirationDate = currentLicenseInfo.getExpirationDate();
		_sPassword = currentLicenseInfo.getPassword();
		_serverDescriptor = currentLicenseInfo.getServerDescriptor();
		// Explicit activation params take precedence; with null params the thread keeps whatever
		// borrow state the manager currently has.
		if( params != null ) {
			_bBorrow = params.isBorrow();
		} else {
			_bBorrow = licManager.isBorrowed();
		}
		_lBorrowDuration = currentLicenseInfo.getBorrowDuration();

		// Synchronized because listeners may be added from another thread while this one is
		// running.
		_listeners = Collections.synchronizedList( new ArrayList<ILicenseCheckThreadListener>( 10 ) );

		_featuresStates =
			new FeaturesStates( getLicenseDefinition().getMainFeature(), _licenseType, false );

		// The manager's hash code in hex makes threads of different managers distinguishable, e.g.
		// a hash of 255 gives "IntLicMan@ff".
		setName( "License Check Thread (IntLicMan@" + Integer.toHexString( licManager.hashCode() ) + ")" );
	}

	/**
	 * Queries if this checker is canceled.
	 * 
	 * @return {@code true} if thread was canceled and {@code false} otherwise
	 */
	public boolean isCanceled() {
		return _bCanceled;
	}

	/**
	 * Cancel this checker.
	 */
	public void setCanceled() {
		_bCanceled = true;
	}

	/**
	 * Queries if this checker finished the license checking.
	 * 
	 * @return {@code true} if thread was finished and {@code false} otherwise
	 */
	public boolean isFinished() {
		return _bFinished;
	}

	public FeaturesStates getResult() {
		return _featuresStates;
	}

	/**
	 * Sets the features associated with currently calling thread specification.
	 * 
	 * @param aFeatures The features to set
	 */
	public void setLicenseFeatures( LicenseFeature[] aFeatures ) {
		_aFeatures = aFeatures;
	}

	/**
	 * @return expiration date associated with thread specification
	 */
	public String getExpirationDate() {
		return _sExpirationDate;
	}

	/**
	 * Sets new license expiration date.
	 * 
	 * @param sExpirationDate expiration date to set
	 */
	public void setExpirationDate( String sExpirationDate ) {
		_sExpirationDate = sExpirationDate;
	}

	/**
	 * @return the license file password
	 */
	public String getPassword() {
		return _sPassword;
	}

	public void setPassword( String sPassword ) {
		_sPassword = sPassword;
	}

	public LicenseServerDescriptor getServerDescriptor() {
		return _serverDescriptor;
	}

	/**
	 * Adds the <i>LicenseCheckThreadListener</i> to this thread.
	 */
	public void addLicenseCheckThreadListener( ILicenseCheckThreadListener listener ) {
		// A null listener or one already present is ignored with a warning instead of being added.
		if( listener == null ) {
			Logger.getLogger().warn( "The listener to add is null." );
			return;
		}

		if( _listeners.contains( listener ) ) {
			Logger.getLogger().warn( "Listener already added." );
			return;
		}

		_listeners.add( listener );
	}

	@Override
	public void run() {
		// Catches every Throwable, including errors, so a failed check is logged and the thread
		// ends without propagating it.
		try {
			runInternal();
		} catch( Throwable t ) {
			Logger.getLogger().error( t );
		}
	}

	protected void runInternal() {
		try {
			// An interrupt during this short pause is only logged; the check still proceeds.
			Thread.sleep( RUN_SLEEP_TIME );
		} catch( InterruptedException ie ) {
			Logger.getLogger().warn( ie );
		}

		// The thread stays registered with the manager until the finally block removes it,
		// whatever path the check takes.
		_licenseManager.addCheckTread( this );

		// Snapshot of the manager's states before checking, used to detect changes and to release
		// features that were lost.
		FeaturesStates oldStates = _licenseManager.getFeaturesStates();

		FeaturesStates internalFeaturesStates =
			new FeaturesStates( getLicenseDefinition().getMainFeature(),
				_licenseType,
				false );

		try {
			// Without an IDE license manager, pending releases of borrowed licenses are processed
			// before any new check.
			if( _licenseManager.getIdeLicenseManager() == null ) {
				_licenseManager.getBorrowedLicenseManager().processReleassing();
			}

			// A return inside this try still runs the finally block, so borrow results are
			// published the same way; releaseOldFeatures is not called on this path.
			if( _bBorrow && _licenseType.isNetwork() ) {
				internalFeaturesStates = processLicenseBorrow( oldStates );
				return;
			} else {
				if( _licenseManager.getIdeLicenseManager() == null ) {
					// Ordinary checks drop any existing borrowed lease first, so a network check
					// does not run alongside a borrowed one.
					releaseBorrowedLicense();
				}
				LicenseResult internalCheckResult = checkMainFeature( internalFeaturesStates, false, 0 );

				// When the main feature is unusable, every other feature gets the same status and
				// no further server requests are made.
				if( internalCheckResult.getStatus().isUnrecoverableError()
					|| internalCheckResult.getStatus() == LicenseStatus.NOT_ACTIVE ) {
					setFeaturesErrorStates( internalFeaturesStates, internalCheckResult );

					return;
				} else {
					checkFeaturesStatesMulti(
						internalCheckResult.getStatus(),
						internalFeaturesStates,
						false,
						0 );
				}

				// Runs only after a successful main check; early returns above skip it.
				releaseOldFeatures( oldStates, internalFeaturesStates );
			}
		} finally {
			// Only an uncanceled timer check changes the manager's states; check and apply runs
			// leave them alone and expose their outcome through getResult.
			boolean bUpdateFeatures = _type == TIMER_TYPE && !_bCanceled;
			if( bUpdateFeatures ) {
				_licenseManager.updateFeaturesStates( internalFeaturesStates );
			}
			_licenseManager.removeCheckTread( this );

			try {
				// Stores a clone rather than the instance given to updateFeaturesStates; if
				// cloning is unsupported, the same instance is shared and the error logged.
				_featuresStates = (FeaturesStates)internalFeaturesStates.clone();
			} catch( CloneNotSupportedException e ) {
				_featuresStates = internalFeaturesStates;
				Logger.getLogger().error( e );
			}

			_bFinished = true;
			if( bUpdateFeatures ) {
				// The change flag compares the new states with the snapshot taken at the start, so
				// the manager is told whether anything differs.
				boolean bFeaturesChanged = !internalFeaturesStates.equals( oldStates );
				_licenseManager.licenseCheckFinished( bFeaturesChanged );
			}

			// Runs after _bFinished is set, so telemetry reads the stored result copy.
			reportLicenseCheckDataTelemetryEvent();

			// Listeners are notified last, after the manager has been updated and the thread
			// unregistered.
			fireThreadFinished();
		}
	}

	private void reportLicenseCheckDataTelemetryEvent() {
		TelemetryEvent event = new TelemetryEvent( "xtest.license.check.data" ); //$NON-NLS-1$
		IParasoftServiceContext context = _licenseManager.getStorage().getContext();
		// Timer checks, canceled checks and contexts where telemetry cannot be enabled report
		// nothing, so only initial and apply checks are sent.
		if( _type == TIMER_TYPE || _bCanceled || !UTelemetry.canBeEnabled( context ) ) {
			return;
		}

		// CHECK_CONF_TYPE is reported as "init", since the timer type has already returned above.
		if( _type == APPLY_CONF_TYPE ) {
			event.addProperty( "xtest.license.check.fired.by", "apply" ); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			event.addProperty( "xtest.license.check.fired.by", "init" ); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if( _bBorrow ) {
			event.addProperty( "xtest.license.is.borrowed", true ); //$NON-NLS-1$
		}

		event.addProperty( "xtest.license.type", _licenseType.name() ); //$NON-NLS-1$

		// Fetching the server version may ask the validator once; later calls use the cached
		// value.
		if( _serverDescriptor != null ) {
			event.addProperty( "xtest.license.server.version", getVersion() ); //$NON-NLS-1$
		}

		event.addProperty( "xtest.license.tool", _licenseManager.getCurrentlyLicensedTool().toString() ); //$NON-NLS-1$

		Map<String, String> featuresStatesMap = new HashMap<String, String>();
		// Maps each feature name in the stored result to its status text.
		for( LicenseFeature feature : _featuresStates.getFeatures() ) {
			final LicenseStatus status = _featuresStates.getState( feature );
			featuresStatesMap.put( feature.getName(), status.toString() );
		}
		event.addProperty( "xtest.license.features", featuresStatesMap ); //$NON-NLS-1$

		// The company is added only when it is non-blank after trimming.
		String companyName = getCompanyName();
		if( UString.isNonEmptyTrimmed( companyName ) ) {
			event.addProperty( "xtest.common.company", companyName.trim() ); //$NON-NLS-1$
		}

		UTelemetry.reportEvent( event, context );
	}

	/**
	 * Local licenses derive the company from the license password, Network_LicServ asks the
	 * validator using the server descriptor, and every other type yields null.
	 */
	private final String getCompanyName() {
		switch( _licenseType ) {
			case Local:
				if( _sPassword == null ) {
					return null;
				}
				LocalLicensePassword pass = new LocalLicensePassword( _sPassword );
				return pass.getPasswordPlainText();
			case Network_LicServ:
				return LicenseConfiguration.getValidator().getCompanyName( _serverDescriptor );
			default:
				return null;
		}
	}

	/**
	 * An I/O failure while releasing is logged and the ordinary check continues.
	 */
	private void releaseBorrowedLicense() {
		// call release on borrow license if it was in place
		try {
			_licenseManager.getBorrowedLicenseManager().releaseLicense();
		} catch( IOException exc ) {
			Logger.getLogger().error( "Failed releasing borrowed license!", exc );
		}
	}

	/**
	 * The argument is the manager's states from before this check; its borrowed flag decides
	 * whether the running check must be stopped before borrowing.
	 */
	private FeaturesStates processLicenseBorrow( FeaturesStates featuresStates ) {
		FeaturesStates internalFeaturesStates =
			new FeaturesStates( getLicenseDefinition().getMainFeature(),
				_licenseType,
				true );

		// If the borrowed-license store cannot be checked, the freshly created states are returned
		// unchecked.
		try {
			_licenseManager.getBorrowedLicenseManager().check();
		} catch( BorrowedLicenseException exc ) {
			Logger.getLogger().error( exc );
			return internalFeaturesStates;
		}

		BorrowedLicenseDescription borrowed = _licenseManager.getBorrowedLicenseManager().getLicense();
		// A lease matches only if it fits the licensed tool versions, the main feature and this
		// thread's server.
		boolean bIsBorrowedMatching = _licenseManager.getBorrowedLicenseManager().isMatching( borrowed,
			_licenseManager.getAllLicensedToolInfo(),
			getLicenseDefinition().getMainFeature(),
			_serverDescriptor );

		// Timer and initial checks never borrow a new lease: they refresh a matching lease or
		// return unchecked states.
		if( _type != APPLY_CONF_TYPE ) {
			if( !bIsBorrowedMatching ) {
				return internalFeaturesStates;
			}
			internalFeaturesStates = refreshBorrowed( borrowed, internalFeaturesStates );
			return internalFeaturesStates;
		}

		//we are in apply mode
		//in case we are simulate or we borrow first time
		//stop license check to ensure env will not collapse when
		//check and apply will be performed consecutive
		if( !featuresStates.isBorrowed() ) {
			// The stop is requested only when the previous states came from an ordinary check, not
			// an existing lease.
			_licenseManager.internalStopLicenseCheck( true );
		}

		//try to re-use active license
		if( bIsBorrowedMatching ) {
			// A matching lease is reused without contacting the server; if cloning its states
			// fails, the unchecked states are returned.
			Logger.getLogger().info( "Already borrowed matches, apply can use it." );
			try {
				internalFeaturesStates = (FeaturesStates)borrowed.getFeaturesStates().clone();
			} catch( CloneNotSupportedException exc ) {
				Logger.getLogger().error( "Borrowed featuresStates not succesfully cloned!", exc );
			}
			return internalFeaturesStates;
		}

		//clean-up if lease was not matched
		if( borrowed != null ) {
			// A non-matching lease must be released before a new one is borrowed; if release
			// fails, borrowing is abandoned.
			Logger.getLogger().info( "Releasing not matched old one, before borrowing new one." );
			try {
				_licenseManager.getBorrowedLicenseManager().releaseLicense();
			} catch( IOException e ) {
				Logger.getLogger().error( "Cannot release borrowed license!", e );
				return internalFeaturesStates;
			}
		}

		// Same main-then-other-features sequence as the ordinary path, but with borrowing on;
		// since multi-checking requires no borrowing, the other features are checked one at a
		// time.
		LicenseResult internalCheckResult = checkMainFeature( internalFeaturesStates, true, _lBorrowDuration );
		if( internalCheckResult.getStatus().isUnrecoverableError()
			|| internalCheckResult.getStatus() == LicenseStatus.NOT_ACTIVE ) {
			setFeaturesErrorStates( internalFeaturesStates, internalCheckResult );
			return internalFeaturesStates;
		} else {
			checkFeaturesStatesMulti( internalCheckResult.getStatus(),
				internalFeaturesStates,
				true,
				_lBorrowDuration );
		}

		// The lease is recorded whenever the main check succeeded, even if some other features
		// came back with bad statuses.
		doBorrowLicense( internalFeaturesStates );

		return internalFeaturesStates;
	}

	/**
	 * Makes the lease's tool current, then rechecks every feature the lease holds as OK; the
	 * lease's states are returned unless a reachable server rejects a feature, in which case the
	 * lease is released and the given states returned.
	 */
	private FeaturesStates refreshBorrowed( BorrowedLicenseDescription borrowed,
											FeaturesStates internalFeaturesStates ) {
		LicenseControllerInfo borrowedToolInfo = borrowed.getLicensedToolInfo();
		_licenseManager.setAsCurrentyLicensedTool( borrowedToolInfo );
		LicenseFeature feature;

		// make it simple, to do not travers BORROWERS each time of check
		FeaturesStates borrowedStates = borrowed.getFeaturesStates();

		LicenseFeature[] aBorrowedFeatures = borrowedStates.getFeatures();
		// Features that were not OK in the lease are skipped, so only granted features cost a
		// server request.
		for( LicenseFeature aBorrowedFeature : aBorrowedFeatures ) {
			feature = aBorrowedFeature;

			if( !borrowedStates.getState( feature ).isOK() ) {
				// check next feature
				continue;
			}

			// check status of feature
			LicenseResult borrowedCheckResult =
				checkFeature( feature,
					borrowedToolInfo.getMajorVersion(),
					borrowedToolInfo.getMinorVersion(),
					true,
					BorrowedLicenseManager.getBorrowDuration( borrowed ) );

			// if server is not reachable we cannot be sure, that
			// license is given from borrow, so skiping releasing
			if( !borrowedCheckResult.isServerReachable() ) {
				// Leaving the loop here falls through to the clone below, so an unreachable server
				// keeps the borrowed states in use.
				break;
			}

			if( !borrowedCheckResult.getStatus().isOK() ) {
				// check failed - log it and release the bad lease
				Logger.getLogger().warn( "Failed to refresh a borrowed feature: " + feature.toString()
					+ " - [" + borrowedCheckResult.getStatus().toString() + "], releasing the borrowed license." );

				try {
					_licenseManager.getBorrowedLicenseManager().releaseLicense();
				} catch( IOException e ) {
					Logger.getLogger().error( "Failed to release the borrowed license.", e );
				}
				return internalFeaturesStates;
			}
		}

		// Reached after every granted feature passed or the server went unreachable.
		try {
			// well we mus clone features states under borrow so it is possible
			// to release borrow and hold features states active
			internalFeaturesStates = (FeaturesStates)borrowed.getFeaturesStates().clone();
		} catch( CloneNotSupportedException exc ) {
			Logger.getLogger().error( "Borrowed featuresStates not succesfully cloned!", exc );
		}
		return internalFeaturesStates;
	}

	/**
	 * Records the checked states, the current tool and an expiration computed from
	 * _lBorrowDuration as a new lease; if recording fails, the partial lease is released and a
	 * failed release is only logged.
	 */
	private void doBorrowLicense( FeaturesStates internalFeaturesStates ) {
		LicenseControllerInfo toolInfo = _licenseManager.getCurrentlyLicensedTool();
		BorrowedLicenseDescription bld = new BorrowedLicenseDescription(
			_serverDescriptor,
			BORROW_CLIENT_ID,
			BorrowedLicenseManager.createBorrowExpiration( _lBorrowDuration ),
			internalFeaturesStates,
			toolInfo );
		try {
			_licenseManager.getBorrowedLicenseManager().borrowLicense( bld );
		} catch( BorrowedLicenseException e ) {
			Logger.getLogger().error( "Cannot borrow license, releasing..." );
			boolean result = _licenseManager.getBorrowedLicenseManager().release( bld );
			if( !result ) {
				Logger.getLogger().error( "Unable to clean up after failed license borrowing..." );
			}
		}
	}

	protected void releaseOldFeatures( final FeaturesStates oldStates,
									   final FeaturesStates internalFeaturesStates ) {
		// Features held through a lease are not released here.
		if( oldStates.isBorrowed() ) {
			return;
		}
		// With an unchanged license type, each feature that was OK before and is not OK now is
		// released individually, e.g. a feature going from OK to NO_FEATURE.
		if( oldStates.getLicenseType() == internalFeaturesStates.getLicenseType() ) {
			// Features present only in the new states are not visited, since the loop walks the
			// old states.
			for( LicenseFeature aFeature : oldStates.getFeatures() ) {
				if( oldStates.getState( aFeature ).isOK() &&
					!internalFeaturesStates.getState( aFeature ).isOK() ) {
					// release license
					_licenseManager.releaseLicense( aFeature, oldStates.getLicenseType() );
				}
			}
		} else {
			// license type changed, stop the current license check
			_licenseManager.internalStopLicenseCheck( true );
		}
	}

	/**
	 * One validator request per non-main feature, using the currently licensed tool's version;
	 * cancellation stops the loop and leaves later features unset.
	 */
	private void checkFeaturesStates( FeaturesStates internalFeaturesStates, boolean bBorrow, long lBorrowDuration ) {
		LicenseResult internalCheckResult = null;
		for( LicenseFeature feature : _aFeatures ) {
			internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );

			if( _bCanceled ) {
				break;
			}

			if( feature.equals( getLicenseDefinition().getMainFeature() ) ) {
				continue;
			}

			Logger.getLogger().debug( "Checking status of feature '" + feature.getDisplayName()
				+ "' in single-check mode." );
			final LicenseControllerInfo toolInfo = _licenseManager.getCurrentlyLicensedTool();
			internalCheckResult =
				checkFeature( feature,
					toolInfo.getMajorVersion(),
					toolInfo.getMinorVersion(),
					bBorrow,
					lBorrowDuration );

			// The stored status may come from a per-feature entry of the result, while the logged
			// status below is the result's overall status.
			internalFeaturesStates.setState( feature, getLicenseStatus( internalCheckResult, feature ) );
			LicenseStatus finalStatus = internalCheckResult.getStatus();
			logFeatureStatus( feature, finalStatus );
		}
	}

	/**
	 * Gets status of whole result or single feature of result.
	 * 
	 * @param result License result to analyze
	 * @param feature License feature to find in result
	 * @return License status based on overall result when result does not contain feature status list,
	 *         status of matching feature found in result, or {@code NO_FEATURE} if no feature matches.
	 */
	public static LicenseStatus getLicenseStatus( final LicenseResult result, final LicenseFeature feature ) {

		// Results without a per-feature list apply their overall status to any feature.
		if( !result.containFeatureStatuses() ) {
			return result.getStatus();
		}

		// Feature names are compared exactly; the first matching entry wins.
		for( FeatureStatus featureStatus : result.getFeatureStatuses() ) {
			if( featureStatus.getFeatureName().equals( feature.getName() ) ) {
				return featureStatus.getStatus();
			}
		}

		// not found such feature in result, on that moment this is situation unexpected, because features
		// to check should be single list in server communication, so for debugging purpose printing the warn
		// entry and returning NO_FEATURE status
		final String sMsg =
			MessageFormat.format( "Specified feature was not found in result:{0}. Returning overall status.",
				feature.getName() );
		Logger.getLogger().warnTrace( sMsg );
		// Returns NO_FEATURE, not the overall status, when the name is absent.
		return LicenseStatus.NO_FEATURE;
	}

	/**
	 * The main feature's status decides what happens when there are no other features: CONTINUE
	 * still sends the request so the server's answer can set the main feature.
	 */
	protected void checkFeaturesStatesMulti( final LicenseStatus mainFeatureStatus,
											 final FeaturesStates internalFeaturesStates,
											 boolean bBorrow,
											 long lBorrowDuration ) {

		// Falls back to one request per feature for local licenses, borrowing, or servers older
		// than MULTI_CHECKING_MIN_VERSION.
		if( isMultiCheckingPossible( bBorrow ) == false ) {
			checkFeaturesStates( internalFeaturesStates, bBorrow, lBorrowDuration );
			return;
		}

		// Holds every configured feature name except the main feature's.
		final String[] aFeatures = getFeaturesNames( _aFeatures );
		// With no other features and a main status other than CONTINUE, the main feature's state
		// from checkMainFeature is final.
		if( aFeatures.length == 0 && mainFeatureStatus != LicenseStatus.CONTINUE ) {
			Logger.getLogger().debug( "No license features to check." );
			return;
		}

		Logger.getLogger()
			.debug( MessageFormat.format( "Checking {0} license features in multi check mode",
				aFeatures.length ) );
		final LicenseControllerInfo toolInfo = _licenseManager.getCurrentlyLicensedTool();
		final LicenseFeature mainFeature = getLicenseDefinition().getMainFeature();

		// One request carries the main feature name and all other names with the current tool's
		// version.
		LicenseResult result =
			LicenseConfiguration.getValidator().getLicservLicense(
				_licenseManager.getMachineId(),
				mainFeature.getName(),
				aFeatures,
				toolInfo.getMajorVersion(),
				toolInfo.getMinorVersion(),
				CLASIC_CLIENT_ID,
				_serverDescriptor );

		// Features the server does not list in its answer keep whatever state they already had.
		for( FeatureStatus featureStatus : result.getFeatureStatuses() ) {
			LicenseFeature feature = findFeature( _aFeatures, featureStatus.getFeatureName() );
			// Names returned by the server but not configured locally are skipped with a warning.
			if( feature == null ) {
				// skip this entry, client could not find that, but we use it only for printing
				// messages
				Logger.getLogger().warn( "Could not find feature:" + featureStatus.getFeatureName() );
				continue;
			}

			LicenseStatus finalStatus = featureStatus.getStatus();
			internalFeaturesStates.setState( feature, finalStatus );
			logFeatureStatus( feature, finalStatus );
		}

		// checkMainFeature returns on CONTINUE without storing the main state, so the overall
		// status of this request becomes the main feature's state here.
		if( mainFeatureStatus == LicenseStatus.CONTINUE ) {
			final LicenseStatus status = result.getStatus();
			internalFeaturesStates.setState( mainFeature, status );
		}
	}

	/**
	 * Logs the status and writes a low-severity line to the console using the feature's display
	 * name.
	 */
	private void logFeatureStatus( LicenseFeature feature, LicenseStatus finalStatus ) {
		Logger.getLogger().info( "Final status of feature '" + feature.getDisplayName() + "': " + finalStatus );
		final String sMessage = NLS.getFormatted( Messages.FEATURE_STATUS, feature.getDisplayName(), finalStatus
			.getMessage() );
		_console.writeln( sMessage, MessageSeverity.LOW );
	}

	/**
	 * Uses this thread's license type and server descriptor.
	 */
	private boolean isMultiCheckingPossible( boolean bBorrow ) {
		return isMultiCheckingPossible( bBorrow, _licenseType, _serverDescriptor );
	}

	/**
	 * @param bBorrow Should the licenses be borrowed or not
	 * @param licenseType The licence type we want to check if it supports multi-checking
	 * @param serverDescriptor The license type server descriptor
	 * @return true if multiple checking of license is possible
	 */
	public boolean isMultiCheckingPossible( boolean bBorrow,
											LicenseType licenseType,
											LicenseServerDescriptor serverDescriptor ) {
		// Multi-checking needs a network license, no borrowing, and a server version of at least
		// the given minimum, which is fetched and cached on first use.
		if( licenseType.isNetwork() && bBorrow == false && isCorrectVersion( MULTI_CHECKING_MIN_VERSION ) ) {
			return true;
		}

		return false;
	}

	/**
	 * Linear search by exact name; null when no configured feature matches.
	 */
	private static LicenseFeature findFeature( LicenseFeature[] aFeatures, String sFeatureName ) {
		for( LicenseFeature licenseFeature : aFeatures ) {
			if( licenseFeature.getName().equals( sFeatureName ) ) {
				return licenseFeature;
			}
		}
		return null;
	}

	/**
	 * Skips the main feature, so a configuration containing only the main feature yields an empty
	 * array.
	 */
	private String[] getFeaturesNames( LicenseFeature[] aFeatures ) {
		List<String> result = new ArrayList<String>();
		for( LicenseFeature licenseFeature : aFeatures ) {
			if( licenseFeature.equals( getLicenseDefinition().getMainFeature() ) ) {
				continue;
			}
			result.add( licenseFeature.getName() );
		}
		return result.toArray( new String[result.size()] );
	}

	/**
	 * Compares the cached server version with the minimum, e.g. version 0 fails the minimum of 1.
	 */
	public boolean isCorrectVersion( int minVersion ) {
		if( getVersion() >= minVersion ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Synchronized so concurrent callers fetch the version once; a fetched 0 is cached too,
	 * because only negative values trigger a fetch.
	 */
	private synchronized int getVersion() {
		if( _serverVersion < 0 ) {
			_serverVersion = getVersion( _serverDescriptor );
		}
		return _serverVersion;
	}

	/**
	 * Turns the server's version text into a number, e.g. "12" gives 12, while null or text that
	 * is not a plain integer gives 0.
	 */
	private static int getVersion( LicenseServerDescriptor serverDescriptor ) {
		final String sVersion = LicenseConfiguration.getValidator().getServerVersion( serverDescriptor );

		if( sVersion == null ) {
			return 0;
		}

		try {
			return Integer.parseInt( sVersion );
		} catch( NumberFormatException nfe ) {
			Logger.getLogger().warn( MessageFormat.format( "Cannot parse version:>{0}<", sVersion ) );
		}

		return 0;
	}

	/**
	 * Copies the main result's status to every other configured feature; the main feature keeps
	 * the state set by checkMainFeature.
	 */
	private void setFeaturesErrorStates( FeaturesStates internalFeaturesStates, LicenseResult internalCheckResult ) {
		for( LicenseFeature _aFeature : _aFeatures ) {
			if( _aFeature.equals( getLicenseDefinition().getMainFeature() ) ) {
				continue;
			}
			internalFeaturesStates.setState( _aFeature, internalCheckResult.getStatus() );
		}
	}

	/**
	 * Tries the main feature against each licensed tool version in order until one is configured,
	 * an unrecoverable error occurs, CONTINUE is returned, or the check is canceled.
	 */
	private LicenseResult checkMainFeature( FeaturesStates featuresStates, boolean bBorrow, long lBorrowDuration ) {
		LicenseResult internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );

		final LicenseFeature mainFeature = getLicenseDefinition().getMainFeature();

		_console.writeln( Messages.CHECKING_LICENSE_FEATURES, MessageSeverity.LOW );
		Logger.getLogger().info( "Checking license features..." );
		// If there are no tool versions, or the check is canceled before the first, the result
		// stays NOT_ACTIVE.
		Iterator<LicenseControllerInfo> toolInfoIter = _licenseManager.getAllLicensedToolInfo();
		LicenseControllerInfo info = null;
		while( toolInfoIter.hasNext() && !_bCanceled ) {
			info = toolInfoIter.next();

			Logger.getLogger().info( "Feature: " + mainFeature.getDisplayName() + ", version: "
				+ info.getVersion() );

			internalCheckResult = checkFeature( mainFeature,
				info.getMajorVersion(),
				info.getMinorVersion(),
				bBorrow,
				lBorrowDuration );
			// An unrecoverable error stops the search, since later versions cannot fix it.
			if( internalCheckResult.getStatus().isUnrecoverableError() ) {
				Logger.getLogger().info( "Unrecoverable error" );
				break;
			}

			// CONTINUE returns before the main state is stored; checkFeaturesStatesMulti stores it
			// from the server's later answer.
			if( internalCheckResult.getStatus() == LicenseStatus.CONTINUE ) {
				return internalCheckResult;
			}

			// The first configured version becomes the currently licensed tool, which later
			// feature checks use for their version numbers.
			if( internalCheckResult.getStatus().isConfigured() ) {
				Logger.getLogger().info( "License configured" );
				_licenseManager.setAsCurrentyLicensedTool( info );
				break;
			}
		}

		// If no version was configured, the status of the last version tried is what gets stored.
		LicenseStatus finalStatus = internalCheckResult.getStatus();

		// Main Feature
		featuresStates.setState( mainFeature, finalStatus );
		final String toolName = getLicenseDefinition().getControllerName();
		final String sMessage = NLS.getFormatted( Messages.MAIN_FEATURE_STATUS, toolName, finalStatus.getMessage() );
		// The main feature's status goes to the console only in command-line mode; the log gets it
		// every time.
		if( UApplication.isCommandLineMode() ) {
			_console.writeln( sMessage, MessageSeverity.LOW );
		}

		Logger.getLogger().info( "Final main feature status: " + finalStatus );
		return internalCheckResult;
	}

	/**
	 * Chooses the validator call by license type: network licenses borrow or request normally, and
	 * local licenses use the IDE manager when present, otherwise the local license data with the
	 * password.
	 */
	private LicenseResult checkFeature( LicenseFeature feature,
										int majorVersion,
										int minorVersion,
										boolean bBorrow,
										long lBorrowDuration ) {
		LicenseResult internalCheckResult = new LicenseResult( LicenseStatus.NOT_ACTIVE );

		LicenseValidator validator = LicenseConfiguration.getValidator();
		// Any other license type logs an error and returns NOT_ACTIVE.
		if( _licenseType.isNetwork() ) {
			if( bBorrow ) {
				internalCheckResult = validator.borrowLicservLicense(
					_licenseManager.getMachineId(),
					feature.getName(),
					majorVersion,
					minorVersion,
					BORROW_CLIENT_ID,
					lBorrowDuration,
					_serverDescriptor );
			} else {
				internalCheckResult = validator.getLicservLicense(
					_licenseManager.getMachineId(),
					feature.getName(),
					majorVersion,
					minorVersion,
					CLASIC_CLIENT_ID,
					_serverDescriptor,
					_licenseManager.getStorage().getContext() );
			}
		} else if( _licenseType.isLocal() ) {
			// An IDE license manager takes precedence over the local license data.
			IdeLicenseManager ideLicenseManager = _licenseManager.getIdeLicenseManager();
			if( ideLicenseManager != null ) {
				Logger.getLogger().debug( "IDE license detected." );
				LicenseStatus localLicense = validator.getIdeLicense( ideLicenseManager, feature.getName() );
				internalCheckResult = new LicenseResult( localLicense );
			} else {
				// The extended-check flag comes from the manager and is passed through unchanged.
				LicenseStatus localLicense = validator.getLocalLicense(
					_licenseManager.getMachineId(),
					getLicenseDefinition().getControllerId(),
					getLicenseDefinition().getInstallDir(),
					feature.getName(),
					majorVersion,
					minorVersion,
					_sPassword,
					_licenseManager.isExtendedCheckRequired() );
				//catch here remote multiple session detection for a single container
				try {
					// An invalid session or an exception discards the local status just computed,
					// leaving NOT_ACTIVE as the result.
					if( SystemInfoUtil.isSessionInvalid() ) {
						Logger.getLogger()
							.warn(
								"The license was released because multiple product instances were detected to be running. "
									+ "Only one instance may be running at a time with this license." );
					} else {
						internalCheckResult = new LicenseResult( localLicense );
					}
				} catch( Exception e ) {
					Logger.getLogger().warn( "The license was released because of the following error.", e );
				}

			}
		} else {
			Logger.getLogger().error( "Illegal license type!" );
		}
		return internalCheckResult;
	}

	/**
	 * Read from storage on each call rather than cached, so every lookup reflects the storage's
	 * current definition.
	 */
	private LicenseDefinition getLicenseDefinition() {
		return _licenseManager.getStorage().getDefinition();
	}

	private void fireThreadFinished() {
		final int size = _listeners.size();
		// The size is read once before notifying, so listeners added during notification are not
		// called.
		for( int idx = 0; idx < size; idx++ ) {
			_listeners.get( idx ).threadFinished( this );
		}
	}
}
