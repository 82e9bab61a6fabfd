/*
 * Builds the license part of a preference-page summary: one row per license definition provider,
 * with a status image, an optional tool name, an info text and a link or blank cell. Providers are
 * fetched from the license service under a time limit, and one listener per provider is registered
 * with that service. Each listener caches a connection status. While that status is -1, reading it
 * marks the row as checking and starts an asynchronous isEnabled check, whose callback stores the
 * result and redraws that row through runInUIThread. A license change or dtpSettingsChanged resets
 * the cached status so the next redraw checks again. addSummaryContainer must run before the
 * update methods, since they index the arrays it fills, and dispose removes the listeners.
 */
package com.ellelia.xtest.common.ui.dtp;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.IAsyncCallback;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.StatusImageProvider;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.preferences.PageLinkListener;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseEdition;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * UI controller for the summary of DTP settings.
 */
public class DtpServicesSummary {

  /** UI page displaying the summary, not <code>null</code>. */
  private final DtpPreferencePage _page;

  /** Context for DTP environment */
  private final IParasoftServiceContext _context;

  /**
   * Outer container returned by addSummaryContainer; the license block is added into it once all
   * its rows are built.
   */
  private IXContainer _settingsSummaryContainer = null;
  /**
   * These three arrays run parallel to _aLicenseDefinitionProviders and share its indexes; tool
   * name labels are created only when there are two or more providers, so with one provider its
   * entry stays null.
   */
  private IXLabel[] _aToolNameLabels = null;
  private IXLabel[] _aToolsLicenseInfoLabels = null;
  private IXLabel[] _aToolsLicenseInfoImages = null;
  /**
   * One listener per provider at the same index; it stays null when the license service was
   * missing, which dtpSettingsChanged and dispose use as their guard.
   */
  private LicenseChangeListener[] _aToolsLicenseChangeListeners = null;
  private ILicenseDefinitionProvider[] _aLicenseDefinitionProviders = null;

  /**
   * Fallback shown when the edition preference is absent or matches no edition key of the
   * definition.
   */
  private static final String _CUSTOM_EDITION_NAME = "Custom Edition";      //$NON-NLS-1$
  /**
   * The only setting id, besides null, that makes updateSummary redraw the license rows.
   */
  private static final String _LICENSE_AUTOCONF_KEY = "license.pref.autoconf";  //$NON-NLS-1$

  DtpServicesSummary( DtpPreferencePage page, IParasoftServiceContext context ) {
    _page = page;
    _context = context;
  }

  /**
   * Adds a summary container to the preference page.
   * @return IXContainer Container, not <code>null</code>.
   */
  public IXContainer addSummaryContainer( boolean bShowPageLinks ) {
    _settingsSummaryContainer = _page.getEditorsFactory().createContainer( "dtp.summary.container", null ); //$NON-NLS-1$
    // Unequal column widths let each license row size its cells to their content.
    _settingsSummaryContainer.setColumnsEqualWidth( false );
    // Must follow the container creation above, because the license block is added into
    // _settingsSummaryContainer.
    addLicenseSummaryContainer( bShowPageLinks );
    return _settingsSummaryContainer;
  }

  private void addLicenseSummaryContainer( boolean bShowPageLinks ) {
    ILicenseService licenseService = ServiceUtil.getLicenseService(_context);
    // Without a service no rows or listeners are made and every array stays null.
    if (licenseService == null) {
      Logger.getLogger().warn( "License service was null" ); //$NON-NLS-1$
      return;
    }

    // This call can block for up to about four seconds; if it fails it returns an empty array,
    // which gives a block with no rows.
    _aLicenseDefinitionProviders = getDefinitionProviders(licenseService);
    _aToolsLicenseChangeListeners = new LicenseChangeListener[_aLicenseDefinitionProviders.length];
    for (int i = 0; i < _aLicenseDefinitionProviders.length; i++) {
      LicenseDefinition definition = _aLicenseDefinitionProviders[i].getLicenseDefinition();
      _aToolsLicenseChangeListeners[i] = new LicenseChangeListener(definition);
      // Each registration here is undone in dispose.
      licenseService.addListener(_aToolsLicenseChangeListeners[i]);
    }
    
    final int count = _aLicenseDefinitionProviders.length;
    // The tool name column appears only when two or more tools share the page.
    final boolean bShowToolLabel = count > 1;

    IXEditorsFactory xEditorsFactory = _page.getEditorsFactory();
    IXContainer container = xEditorsFactory.createContainer( "lic.summary.container", Messages.LICENSE_LABEL );  //$NON-NLS-1$
    // Each row adds exactly one widget per column (image, optional name, info, then link or
    // blank), so the rows stay aligned: 4 columns with names and 3 without.
    container.setNumberOfColumns( bShowToolLabel ? 4 : 3 );

    _aToolNameLabels = new IXLabel[_aLicenseDefinitionProviders.length];
    _aToolsLicenseInfoLabels = new IXLabel[_aLicenseDefinitionProviders.length];
    _aToolsLicenseInfoImages = new IXLabel[_aLicenseDefinitionProviders.length];
    for (int i = 0; i < count; ++i) {
      ILicenseDefinitionProvider provider = _aLicenseDefinitionProviders[i];
      LicenseDefinition definition = provider.getLicenseDefinition();
      // The controller id keeps the widget ids unique per row.
      String sToolId = definition.getControllerId();

      if (bShowToolLabel) {
        _aToolNameLabels[i] = xEditorsFactory.createLabel("lic.summary.name.label." + sToolId,  //$NON-NLS-1$
            definition.getControllerName() + "   "); //$NON-NLS-1$
        _aToolNameLabels[i].setGrabHorizontalSpace( false );
      }
      
      _aToolsLicenseInfoLabels[i] = xEditorsFactory.createLabel("lic.summary.settings.label." + sToolId, ""); //$NON-NLS-1$ //$NON-NLS-2$
      _aToolsLicenseInfoLabels[i].setGrabHorizontalSpace( true );
      // Every row starts with the image for status -1 until an update supplies the real status.
      _aToolsLicenseInfoImages[i] = xEditorsFactory.createImage("lic.summary.img." + sToolId,  //$NON-NLS-1$
          StatusImageProvider.getStatusImage( -1 ));
      
      container.add(_aToolsLicenseInfoImages[i]);
      if (bShowToolLabel) {
        container.add(_aToolNameLabels[i]);
      }
      container.add(_aToolsLicenseInfoLabels[i]);
      if (i == 0 && bShowPageLinks) {
        // only the first row gets a link to the license preference page
        IXHyperlink licenseLink = xEditorsFactory.createHyperlink( "lic.summary.link", Messages.CONFIGURE_LABEL );  //$NON-NLS-1$
        licenseLink.addHyperlinkListener( new PageLinkListener("com.ellelia.xtest.common.LicensePreferencePage") );
        licenseLink.setGrabHorizontalSpace( false );
        container.add( licenseLink );
      }
      else {
        // A blank label fills the last cell of rows without the link, so the grid stays aligned.
        IXLabel label = xEditorsFactory.createLabel("lic.configure.placeholder." + sToolId, ""); //$NON-NLS-1$
        label.setGrabHorizontalSpace( false );
        container.add(label);
      }
    }

    _settingsSummaryContainer.add( container );
  }

  /**
   * Should be called if relevant pieces of DTP preferences changed.
   */
  public void dtpSettingsChanged() {
    // Nothing to recheck if the summary was never built or the license service was missing.
    if (_aToolsLicenseChangeListeners == null) {
      return;
    }
    // Queues the checking image on every row, then each listener resets its cached status and
    // queues a redraw of its own row.
    setCheckingStateSafe();

    for (LicenseChangeListener listener : _aToolsLicenseChangeListeners) {
      String sAnalyzerId = listener.getLicenseDefinition().getControllerId();
      // Passing the listener's own controller id gets it past the id filter in
      // licenseStateChanged.
      listener.licenseStateChanged(sAnalyzerId);
    }
  }

  /**
   * Disposes the object (deregistration of any listeners, etc).
   */
  public void dispose() {
    // Null means the summary was never built; if the service is gone by now, the listeners are not
    // removed.
    if (_aToolsLicenseChangeListeners != null) {
      ILicenseService licenseManager = ServiceUtil.getLicenseService(_context);
      if (licenseManager == null) {
        return;
      }
      
      for (ILicenseListener listener : _aToolsLicenseChangeListeners) {
        licenseManager.removeListener(listener);
      }
    }
  }
  
  /**
   * Updates the displayed summary for all setting sections.
   */
  public void updateAllSummaries() {
    // A null id means all sections.
    updateSummarySafe( null );
  }
  
  private void updateSummarySafe( final String sSettingId ) {
    // The redraw is wrapped in a SafeRunnable and passed to runInUIThread rather than run
    // directly.
    UUIApplication.get().runInUIThread(false, new SafeRunnable() {
      @Override
      protected void runImpl() {
        updateSummary( sSettingId );
      }
    });
  }

  /**
   * Updates the displayed summary for a specific setting section.
   * @param sSettingId Identifier of the setting section that has been updated, or <code>null</code>
   *                   (all).
   */
  public void updateSummary(String sSettingId) {
    // For example, null or "license.pref.autoconf" redraws every license row, while any other id
    // changes nothing.
    if (sSettingId == null || isLicenseSettingsId(sSettingId)) {
      for (LicenseChangeListener listener : _aToolsLicenseChangeListeners) {
        updateLicenseSummary(listener.getLicenseDefinition());
      }
    }
  }

  private static boolean isLicenseSettingsId(String sSettingsIdentifier) {
    return sSettingsIdentifier == null || _LICENSE_AUTOCONF_KEY.equals(sSettingsIdentifier);
  }
  
  private void updateLicenseSummarySafe( final LicenseDefinition licDefinition ) {
    // Listener and async callbacks send their row redraws through here.
    UUIApplication.get().runInUIThread(false, new SafeRunnable() {
      @Override
      protected void runImpl() {
        updateLicenseSummary(licDefinition);
      }
    });
  }
  
  private void setCheckingStateSafe() {
    UUIApplication.get().runInUIThread(false, new SafeRunnable() {
      @Override
      protected void runImpl() {
        // The page may have been closed before this queued task runs.
        if (_page.isDisposed()) {
          return;
        }
        
        for (IXLabel imgLabel : _aToolsLicenseInfoImages) {
          imgLabel.setImage(StatusImageProvider.getStatusImage(CHECKING_CONN_STATUS.getConnStatus()));
        }
      }
    });
  }

  /**
   * Finds the row by controller id, picks the text from the preferences, and then reads the
   * listener's status, which may start a check.
   */
  private void updateLicenseSummary(LicenseDefinition licDefinition) {
    if (_page.isDisposed()) {
      return;
    }

    String sToolId = licDefinition.getControllerId();
    final int count = _aLicenseDefinitionProviders.length;
    int idx = -1;
    for (int i = 0; i < count; i++) {
      if (sToolId.equals(_aLicenseDefinitionProviders[i].getLicenseDefinition().getControllerId())) {
        idx = i;
        break;
      }
    }
    
    // A definition that is not among the current providers has no row to update.
    if (idx == -1) {
      return;
    }
    
    boolean bActive = true;
    String sDefinitionInfo = null;
    if (bActive) {
      // Both checks read "<toolId>.license.use_network": "true" plus an edition key means network,
      // "false" means local, and a missing or other value means not available.
      boolean bNetworkLicense = isNetworkLicense(sToolId);
      boolean bIsLocalLicense = isLocalLicense(sToolId);
      if (bNetworkLicense) {
        String sEditionName = getLicenseEditionName(licDefinition);
        String altLSAddress = getAltLicenseServerAddress(); // may be null
        if (altLSAddress != null) {
          sDefinitionInfo = NLS.getFormatted(Messages.ALT_LICENSE_SERVER_LICENSE_LABEL, new Object[] { sEditionName, altLSAddress });
        } else {
          sDefinitionInfo = NLS.getFormatted(Messages.NETWORK_LICENSE_LABEL, new Object[] { sEditionName });
        }
      } else if (bIsLocalLicense) {
        sDefinitionInfo = Messages.LOCAL_LICENSE_LABEL;
      } else {
        sDefinitionInfo = Messages.NOT_AVAILABLE_LABEL;
      }

      // The first read after a reset starts checkLicense and usually returns 2 (checking); the
      // callback then calls this method again with the real status.
      int licConnSummary = _aToolsLicenseChangeListeners[idx].getLicenseConnectionStatus();
      // The connecting text replaces the edition text only for network licenses; a local license
      // keeps its label and shows the checking image.
      if (CHECKING_CONN_STATUS.getConnStatus() == licConnSummary && bNetworkLicense) {
        sDefinitionInfo = Messages.CONNECTING_LABEL;
      }
      
      _aToolsLicenseInfoImages[idx].setImage(StatusImageProvider.getStatusImage(licConnSummary));
    } else {
      sDefinitionInfo = Messages.NOT_ACTIVE_LABEL;
      _aToolsLicenseInfoImages[idx].setImage(StatusImageProvider.getStatusImage(1));
    }

    _aToolsLicenseInfoLabels[idx].setLabelText(sDefinitionInfo);
  }

  /**
   * Gets the alternative license server address if an alternative license
   * server is configured in the preferences.
   *
   * @return String
   *    The address of the alternative license server, or <code>null</code>.
   */
  private String getAltLicenseServerAddress() {
    // This key has no tool prefix, so one address applies to every tool; an empty or missing value
    // yields null and the plain network label.
    Properties preferences = _context.getPreferences();
    String licServerUrl = preferences.getProperty("license.network.url");
    if (UString.isNonEmpty(licServerUrl)) {
      return licServerUrl;
    }
    return null;
  }

  /**
   * The service call runs on its own single thread so that a service which hangs cannot hold the
   * caller much beyond the timeouts below.
   */
  private ILicenseDefinitionProvider[] getDefinitionProviders(final ILicenseService licenseService) {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<ILicenseDefinitionProvider[]> future = executor.submit(new Callable<ILicenseDefinitionProvider[]>() {
      @Override
      public ILicenseDefinitionProvider[] call() throws Exception {
        return licenseService.getDefinitionProviders();
      }
    });

    // shutdown accepts no new tasks but lets the submitted one finish.
    executor.shutdown();
    try {
      // The service's array is returned as it is.
      ILicenseDefinitionProvider[] providers = future.get(2000, TimeUnit.MILLISECONDS);
      return providers;
    } catch (InterruptedException e) {
      Logger.getLogger().warn(e);
    } catch (ExecutionException e) {
      Logger.getLogger().warn(e);
    } catch (TimeoutException e) {
      // On a timeout the task is cancelled with an interrupt; interruption and execution failures
      // are logged instead, and all three fall through to the empty result.
      future.cancel(true);
    }

    try {
      // Wait a while for existing tasks to terminate
      if (!executor.awaitTermination(2000, TimeUnit.MILLISECONDS)) {
        executor.shutdownNow(); // Cancel currently executing tasks
      }
    } catch (InterruptedException ie) {
      Logger.getLogger().warn(ie);
    }

    // An empty array on any failure leaves the summary without license rows.
    return new ILicenseDefinitionProvider[0];
  }

  /**
   * Tracks the connection status of one license definition and refreshes its row when the license
   * service reports a change for that controller.
   */
  private final class LicenseChangeListener implements ILicenseListener {

    /**
     * 0 enabled, 1 not enabled, 2 checking, -1 not yet checked.
     */
    private int _licenseConnStatus = -1;
    
    private final LicenseDefinition _licDefinition;
    
    private LicenseChangeListener( LicenseDefinition licDefinition ) {
      _licDefinition = licDefinition;
    }
    
    // ILicenseListener
    @Override
    public void licenseStateChanged( String sControllerId ) {
      // Each listener reacts only to its own controller id.
      if (!_licDefinition.getControllerId().equals(sControllerId)) {
        return;
      }

      // Unknown status is used intentionally here so that the license
      // is checked again in the background on the next summary update.
      setLicenseStatus(UNKNOWN_CONN_STATUS);
      // The redraw then reads status -1 and starts a fresh check.
      updateLicenseSummarySafe(_licDefinition);
    }
    
    private int getLicenseConnectionStatus() {
      if (_licenseConnStatus != -1) {
        return _licenseConnStatus;
      }
      
      // Setting checking before the check starts makes reads during the check return 2 rather than
      // start another check.
      setLicenseStatus(CHECKING_CONN_STATUS);
      checkLicense();
      
      // This is 2 unless the callback has already stored a result.
      return _licenseConnStatus;
    }
    
    private void checkLicense() {
      IAsyncCallback callback = new IAsyncCallback() {
        @Override
        public void onCompletion( AsyncResult result ) {
          // The response is the ConnectionSummary built by the callable in isLicenseEnabled.
          ConnectionSummary response = (ConnectionSummary) result.getResponse();
          setLicenseStatus(response);
          updateLicenseSummarySafe(_licDefinition);
        }
      };
      // The returned result object is not kept; the outcome arrives only through the callback.
      isLicenseEnabled(new AsyncParams(callback));
    }
    
    private AsyncBoolResult isLicenseEnabled( AsyncParams callParams ) {
      ICallable callable = new ICallable() {
        @Override
        public Object call() {
          ILicenseService licenseService = ServiceUtil.getLicenseService(_context);
          String sToolId = _licDefinition.getControllerId();
          
          // A missing service counts as not enabled, which gives status 1.
          if (licenseService == null || !licenseService.isEnabled("Main", sToolId)) { //$NON-NLS-1$
            return new ConnectionSummary(Boolean.FALSE.booleanValue(), null);
          }
          return new ConnectionSummary(Boolean.TRUE.booleanValue(), null);
        }
      };
      AsyncCallHandler handler = new AsyncCallHandler(callable, callParams);
      return new AsyncBoolResult(handler.invoke());
    }

    private void setLicenseStatus(ConnectionSummary status) {
      // A null status leaves the cached value unchanged.
      if (status == null) {
        Logger.getLogger().warn("Connection summary status was null"); //$NON-NLS-1$
        return;
      }
      
      _licenseConnStatus = status.getConnStatus();
    }
    
    private LicenseDefinition getLicenseDefinition() {
      return _licDefinition;
    }
    
  }
  
  /**
   * Checks whether a network license with an edition is configured for the given tool.
   */
  private boolean isNetworkLicense( String sToolId ) {
    Properties preferences = _context.getPreferences();
    
    // For example, tool id "cpp" gives the key "cpp.license.use_network"; "TRUE" in any letter
    // case is accepted.
    String sUseNetworkLicenseKey = getToolKey(sToolId, "license.use_network");     //$NON-NLS-1$
    String sUseNetworkLicense = preferences.getProperty(sUseNetworkLicenseKey);
    if (sUseNetworkLicense == null) {
      return false;
    }
    
    if (!Boolean.TRUE.toString().equalsIgnoreCase(sUseNetworkLicense)) {
      return false;
    }

    String sLicenseEditionKey = getToolKey(sToolId, "license.network.edition");   //$NON-NLS-1$
    // Only the presence of the edition key matters here, not its value.
    if (!preferences.containsKey(sLicenseEditionKey)) {
      return false;
    }
    
    return true;
  }
  
  private boolean isLocalLicense( String sToolId ) {
    Properties preferences = _context.getPreferences();
    
    String sUseNetworkLicenseKey = getToolKey(sToolId, "license.use_network");      //$NON-NLS-1$
    String sUseNetworkLicense = preferences.getProperty(sUseNetworkLicenseKey);
    if (sUseNetworkLicense == null) {
      return false;
    }
    
    // Only "false" in any letter case counts as local; any other text counts as neither local nor
    // network.
    if (!Boolean.FALSE.toString().equalsIgnoreCase(sUseNetworkLicense)) {
      return false;
    }

    return true;
  }
  
  /*
   * Get the name of the license edition.
   */
  private String getLicenseEditionName(LicenseDefinition licDefinition) {
    Properties preferences = _context.getPreferences();
    String sToolId = licDefinition.getControllerId();
    LicenseEdition[] aEditions = licDefinition.getAllEditions();
    
    String editionKey = getToolKey(sToolId, "license.network.edition"); //$NON-NLS-1$
    final String sEditionId = preferences.getProperty(editionKey);
    if (sEditionId == null) {
      return _CUSTOM_EDITION_NAME;
    }
    // The stored edition id is matched against each edition key, and the first match gives the
    // display name.
    for (LicenseEdition licenseEdition : aEditions) {
      if (sEditionId.equals(licenseEdition.getKey())) {
        return licenseEdition.getDisplayName();
      }
    }
    return _CUSTOM_EDITION_NAME;
  }
  
  /*
   * Get a tool-scoped key in the form <sToolId>.<sKey>
   */
  private static String getToolKey(String sToolId, String sKey) {
    // String.valueOf turns a null tool id into "null", so ("cpp", "license.use_network") gives
    // "cpp.license.use_network".
    return new StringBuilder(String.valueOf(sToolId)).append('.').append(sKey).toString();
  }
  
  /**
   * Pairs a numeric connection status with a label; the boolean constructor maps enabled to 0 and
   * disabled to 1.
   */
  private static final class ConnectionSummary {
    private final int _connStatus;
    private final String _sSummaryLabel;
    
    private ConnectionSummary( boolean bActive, String sStatus ) {
      _connStatus = bActive ? 0 : 1;
      _sSummaryLabel = sStatus;
    }
    
    private ConnectionSummary( int connStatus, String sStatus ) {
      _connStatus = connStatus;
      _sSummaryLabel = sStatus;
    }
    
    private int getConnStatus() {
      return _connStatus;
    }
  }
  
  /**
   * Shared constants: 2 marks a check in progress, and -1 resets a listener so that its next
   * status read starts a new check.
   */
  private static final ConnectionSummary CHECKING_CONN_STATUS = new ConnectionSummary(2, Messages.CONNECTING_LABEL);
  private static final ConnectionSummary UNKNOWN_CONN_STATUS = new ConnectionSummary(-1, null);
}
