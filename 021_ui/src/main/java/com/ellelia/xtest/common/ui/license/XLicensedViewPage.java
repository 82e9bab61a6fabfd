package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.async.TimeoutException;
import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.xeditors.IXBaseContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.page.IXControlsPageUI;
import com.ellelia.xtest.common.ui.xeditors.page.XViewPage;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;

/**
 * Is the base class of all pages that show content only if a license is
 * installed that allows the usage of the product. It checks the license,
 * updates itself on license changes and shows the required status page.
 * <p>
 * The license listeners are registered in <code>initialize</code>, so when
 * using that class the developers need to call the dispose method to remove
 * them.
 * <p>
 * Depending on the license state, one of these pages is shown: the content
 * page for a valid license, a page allowing to activate the license, a page
 * saying that no proper license is installed, or a page saying that the
 * license server is being connected.
 */
public abstract class XLicensedViewPage extends XViewPage {

  /**
   * Used both as the flag and as the lock, so only the first initialize call registers listeners.
   */
  private final MutableBoolean _initialized = new MutableBoolean( false );
  /** Manages the set of status pages shown by this class */
  private StatusPages _pages;
  private final LicenseConnector _licenseConnector;

  private ILicenseListener _licenseListener = null;
  private LicensedViewCommunicator.ILicenseViewCommunicatorListener _viewCommunicatorListener;

  public XLicensedViewPage( IXControlsPageUI controls, IParasoftPreferenceStore prefStore, IXEditorsFactory editorsFactory ) {
    super( controls, prefStore, editorsFactory );
    _licenseConnector = new LicenseConnector();
  }

  /**
   * Initialize the view, registers the license listeners and checks if a
   * license is available. Only the first call has an effect.
   */
  @Override
  public void initialize() {
    synchronized( _initialized ) {
      if( _initialized.getValue() ) {
        Logger.getLogger().warn( "Licensed view page UI already initialized!" ); //$NON-NLS-1$
        return;
      }
      _initialized.setValue( true );
    }
    // Another licensed view announcing an activation click switches this view to the connecting
    // page too.
    _viewCommunicatorListener = ( ) ->
    { //
      getPages().setConnectingPage();
    };
    LicensedViewCommunicator.getInstance().addLicenseViewListener( _viewCommunicatorListener );
    // Later license changes update without waiting, so the service's notifying thread is not
    // blocked.
    _licenseListener = ( sAnalyzerId ) -> checkLicenseUpdateView( false ); //
    ILicenseService licenseService = ServiceUtil.getService( ILicenseService.class, UIServiceContext.get() );
    licenseService.addListener( _licenseListener );
    // Will initialize the state of the licensed view.
    checkLicenseUpdateView( true );

    // The superclass is initialized only after the initial license state is known, so the first
    // page shown matches the license.
    super.initialize();
  }

  /**
   * Disposes the page and removes the license listeners.
   */
  @Override
  public void dispose() {
    super.dispose();
    if( _licenseListener != null ) {
      ILicenseService licenseService = ServiceUtil.getService( ILicenseService.class, UIServiceContext.get() );
      if( licenseService != null ) {
        licenseService.removeListener( _licenseListener );
      }
    }
    // Removed even if initialize never ran, in which case the listener is still null.
    LicensedViewCommunicator.getInstance().removeLicenseViewListener( _viewCommunicatorListener );
  }

  /**
   * Add the specified control to the "licensed page" so that it can be displayed.
   */
  @Override
  protected void addControl( IXControl content ) {
    // Subclass controls go into the licensed content page, not straight into the view, so they are
    // hidden while no valid license is present.
    getPages().getContentPage().add( content );
  }

  /**
   * Returns the text and image to display in the "no license" page.
   *
   * @see NoLicensePageFormat
   * @return the format of the "no license" page, or <code>null</code> for the default one
   */
  protected NoLicensePageFormat getNoLicensePageFormat() {
    return null;
  }

  /**
   * With bWait the caller blocks up to 1000 ms; on timeout the connecting page is shown and the
   * late completion shows the final state. Without bWait only the callback updates the view.
   */
  private void checkLicenseUpdateView( boolean bWait ) {
    final MutableBoolean wasTimeout = new MutableBoolean( false );
    final MutableBoolean completed = new MutableBoolean( false );
    IAsyncCallback callback = new IAsyncCallback() {

      @Override
      public void onCompletion( AsyncResult result ) {
        // This lock is the callback object, while the timeout branch locks the page, so the two do
        // not exclude each other; completed and wasTimeout are what decide who updates.
        synchronized( this ) {
          completed.setValue( true );
          if( !bWait || wasTimeout.getValue() ) {
            updateViewInUIThread( result, false, false );
          }
        }
      }
    };
    AsyncBoolResult result = _licenseConnector.isLicenseValid( new AsyncParams<Boolean>( callback ) );
    if( bWait ) {
      try {
        // will run outside UI thread
        result.getResponse( 1000 );
        // Reached only when the result arrived within the timeout; the callback skipped its update
        // because wasTimeout is still false.
        updateViewInUIThread( result, false, true );
      }
      catch( TimeoutException e ) {
        synchronized( this ) {
          wasTimeout.setValue( true );
          // If the callback already completed, the final state is shown instead of the connecting
          // page.
          if( !completed.getValue() ) {
            updateViewInUIThread( result, true, true );
          }
        }
      }
    }
  }

  private synchronized void updateViewInUIThread( AsyncResult result, final boolean bConnecting, boolean bWait ) {
    Object value = result.getResponse();
    // Anything other than Boolean.TRUE, including null from a failed check, counts as unlicensed.
    final boolean bLicensed = value instanceof Boolean && (Boolean)value;
    UUIApplication.get().runInUIThread( bWait, ( ) ->
    {
      if( bConnecting ) {
        getPages().setConnectingPage();
      }
      else {
        updateView( bLicensed );
      }
    } );
  }

  private boolean updateView( boolean bLicensed ) {
    // A late async result may arrive after dispose; the page is then left untouched.
    if( isDisposed() ) {
      return false;
    }
    if( !bLicensed ) {
      if( _licenseConnector.canBeActivated() ) {
        getPages().setLicenseInactivePage( _licenseConnector );
      }
      else {
        getPages().setNoLicensePage( getNoLicensePageFormat() );
      }
    }
    else {
      getPages().setContentPage();
    }
    return bLicensed;
  }

  protected synchronized StatusPages getPages() {
    // Created on first use, from whichever caller comes first, and its container is added to the
    // view only once; super.addControl avoids routing it into its own content page.
    if( _pages == null ) {
      _pages = new StatusPages( getEditorsFactory() );
      IXBaseContainer mainContainer = _pages.getMainContainer();
      super.addControl( mainContainer );
    }
    return _pages;
  }

}
