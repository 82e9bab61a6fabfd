package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.xeditors.IXBaseContainer;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXPageBookContainer;

/**
 * Represents the different pages shown by the licensed view. This class creates
 * the associated pages on demand and selects the one to show.
 */
class StatusPages {

  private final IXEditorsFactory _editorsFactory;
  /** Contains the set of licensed view pages */
  private final IXPageBookContainer _pageBookContainer;
  /** Contains the main content page */
  private final IXContainer _licensedContent;
  /** Content to be shown when the user does not have a license */
  private IXBaseContainer _noLicensePage = null;
  private NoLicensePageFormat _format = null;
  /** Content to be shown when the user has rights to activate the license */
  private IXBaseContainer _licenseInactivePage = null;
  private IXBaseContainer _connectingToLicenseServerPage = null;

  /**
   * Constructs a new license status pages instance.
   */
  StatusPages( IXEditorsFactory editorsFactory ) {
    _editorsFactory = editorsFactory;
    _pageBookContainer = _editorsFactory.createPageBookContainer( "licensedViewPageBookId" ); //$NON-NLS-1$
    _licensedContent = _editorsFactory.createContainer( "licensedViewMainPageId", null ); //$NON-NLS-1$
    // The main content page is added first, so the page book holds it before any status page is
    // created.
    _pageBookContainer.addPage( _licensedContent );

    // Lets the page book fill the view in both directions, so whichever page is selected uses the
    // full area.
    _pageBookContainer.setGrabVerticalSpace( true );
    _pageBookContainer.setGrabHorizontalSpace( true );
  }

  IXPageBookContainer getMainContainer() {
    return _pageBookContainer;
  }

  IXContainer getContentPage() {
    return _licensedContent;
  }

  /**
   * Shows the normal page. That page will be shown if the user has a valid
   * license.
   */
  synchronized void setContentPage() {
    setPageAsSelected( _licensedContent );
  }

  /**
   * Shows the no license page using the given format. The page is recreated
   * when the format changes.
   */
  synchronized void setNoLicensePage( NoLicensePageFormat format ) {
    // A changed format builds and adds a new panel; the earlier no-license panel stays in the page
    // book but is no longer selected. Two nulls count as equal, so the default format is built
    // only once.
    if( _noLicensePage == null || !UObject.equals( format, _format ) ) {
      _format = format;
      _noLicensePage = LicenseComponentsUtil.createNoLicensePanel( _editorsFactory, format );
      _pageBookContainer.addPage( _noLicensePage );
    }
    setPageAsSelected( _noLicensePage );
  }

  /**
   * Shows the no license page.
   */
  synchronized void setNoLicensePage() {
    // Passing null asks for the default no-license format.
    setNoLicensePage( null );
  }

  /**
   * Shows the page telling the user that the license is inactive. This occurs
   * when the user has rights to activate its license.
   */
  synchronized void setLicenseInactivePage( LicenseConnector connector ) {
    // The inactive page and its listener are built once, so the connector captured on the first
    // call is the one used by every later click.
    if( _licenseInactivePage == null ) {
      IXHyperlink.IHyperlinkListener listener = new IXHyperlink.IHyperlinkListener() {

        @Override
        public void linkActivated() {
          UTelemetry.reportEvent( "xtest.license.activate.pressed", UIServiceContext.get() ); //$NON-NLS-1$
          LicensedViewCommunicator.getInstance().notifyActivateClicked();
          // The activation result goes to an ActivateCallBack; this page does not switch itself,
          // it waits for a license change to update the view.
          connector.activateLicense( new AsyncParams<Boolean>( new ActivateCallBack() ) );
        }
      };
      _licenseInactivePage = LicenseComponentsUtil.createLicenseInactivePanel( _editorsFactory, listener );
      _pageBookContainer.addPage( _licenseInactivePage );
    }
    setPageAsSelected( _licenseInactivePage );
  }

  /**
   * Shows the page that say that the user is currently connecting to the
   * license server.
   */
  synchronized void setConnectingPage() {
    // Built lazily and reused, so repeated connecting notices add no extra pages.
    if( _connectingToLicenseServerPage == null ) {
      _connectingToLicenseServerPage = LicenseComponentsUtil.createConnectingToLicenseServerPanel( _editorsFactory );
      _pageBookContainer.addPage( _connectingToLicenseServerPage );
    }
    setPageAsSelected( _connectingToLicenseServerPage );
  }

  boolean isShowingContents() {
    // Compares by id, since the page book reports the selected page by id rather than by object.
    return _licensedContent.getId().equals( _pageBookContainer.getSelected() );
  }

  /**
   * Selection is by page id, so every page passed here must already have been added to the page
   * book.
   */
  private void setPageAsSelected( IXBaseContainer page ) {
    _pageBookContainer.setSelected( page.getId() );
  }
}
