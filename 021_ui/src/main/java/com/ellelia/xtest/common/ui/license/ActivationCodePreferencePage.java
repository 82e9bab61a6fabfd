/*
 * Lets the user redeem an activation code together with an email address, so that products in a
 * fixed list that are not yet licensed receive a local license. initialize looks up the license
 * service, keeps one license definition per provider and calls updatePageState. That makes the
 * fields editable only while at least one supported product lacks its "Main" feature, and a
 * license-service listener refreshes this on the UI thread. The redeem button runs the redemption
 * inside a progress dialog, trying each unlicensed product in turn. The first accepted response is
 * written into local settings; otherwise the per-product errors become one message. The editors
 * built in addAllControls must exist before initialize, since updatePageState and canActivate read
 * them.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;
import com.ellelia.xtest.common.license.ILicensePreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.salesforce.BasicProductInfo;
import com.ellelia.xtest.common.salesforce.LicenseInfo;
import com.ellelia.xtest.common.salesforce.SalesforceTokenActivationRequest;
import com.ellelia.xtest.common.salesforce.SalesforceTokenActivationResponse;
import com.ellelia.xtest.common.salesforce.SalesforceTokenActivationRestClient;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.preferences.IPreferencePageUI;
import com.ellelia.xtest.common.ui.preferences.LocalSettingsUI;
import com.ellelia.xtest.common.ui.preferences.PreferencePage;
import com.ellelia.xtest.common.ui.preferences.dialogs.ConnectionCheckerDialog;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.page.IPageUIEventsListener;
import com.ellelia.xtest.lic.client.LicenseDefinitionStorage;
import com.ellelia.xtest.lic.client.LicenseModule;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.ILicenseListener;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseControllerInfo;
import com.ellelia.xtest.services.api.license.LicenseDefinition;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Preference page for activation code
 */
public class ActivationCodePreferencePage extends PreferencePage implements IUIStateProvider {

  public static final String ACTIVATION_CODE_HEADER_TITLE = Messages.ACTIVATION_CODE_HEADER_TITLE;

  /**
   * Controller ids for which code activation is offered; getProductsToLicense keeps only
   * definitions whose controller id is in this list, matched exactly and case-sensitively by
   * List.contains.
   */
  private final static List<String> CODE_ACTIVATION_SUPPORTED_PRODUCTS =
    new ArrayList<String>() {

      {
        add("jtest"); //$NON-NLS-1$
        add("dottest"); //$NON-NLS-1$
        add("c++test"); //$NON-NLS-1$
        add("selenic"); //$NON-NLS-1$
      }
    };

  /**
   * Service context used to look up the license service and the machine id sent with each
   * activation request.
   */
  private final IParasoftServiceContext _context;

  /**
   * Filled in initialize with one definition per provider, in provider order. While null, before
   * initialize or after dispose, getProductsToLicense returns an empty list and the page stays
   * disabled.
   */
  private LicenseDefinition[] _aLicenseDefinitions = null;
  private ILicenseService _licenseService = null;
  private ILicenseListener _licenseServiceListener = null;
  /**
   * Decides whether the email field is valid; canActivate asks it through pEmailAddress.isValid().
   */
  private final IXEditorValidator _mailValidator = new MailValidator();

  private IXText pEmailAddress = null;
  private IXText pActivationCode = null;
  private IXButton pRedeemButton = null;
  private IParasoftPropertyChangeListener _propertyChangeListener = null;
  /**
   * Holds the label explaining why the page is disabled; it is visible exactly when the text
   * fields are not editable.
   */
  private IXContainer _disabledNoteEditor;
  /**
   * Error from the latest redemption, reset at the start of each one. Null or blank means success,
   * and this value is what the button listener returns.
   */
  private String _sErrorMessage = null;

  /**
   * Editor keys
   */

  // User info
  private static final String ACTIVATION_CODE_USER_INFO_KEY = "activation.code.user.info.key"; //$NON-NLS-1$
  // Activate settings
  private static final String ACTIVATION_CODE_TITLE_KEY = "activation.code.title.key"; //$NON-NLS-1$
  private static final String ACTIVATION_CODE_EMAIL_KEY = "activation.code.email.key"; //$NON-NLS-1$
  private static final String ACTIVATION_CODE_KEY = "activation.code.key"; //$NON-NLS-1$
  // Redeem settings
  private static final String ACTIVATION_CODE_REDEEM_CONTAINER_KEY =
    "activation.code.redeem.container.key"; //$NON-NLS-1$
  private static final String ACTIVATION_CODE_REDEEM_KEY = "activation.code.redeem.key"; //$NON-NLS-1$
  // Disable page
  private static final String ACTIVATION_CODE_DISABLE_LABEL_KEY =
    "activation.code.disable.label.key"; //$NON-NLS-1$
  private static final String ACTIVATION_CODE_DISABLED_KEY = "activation.code.disabled.key"; //$NON-NLS-1$

  public ActivationCodePreferencePage( IPreferencePageUI preferencePageUI ) {
    this(preferencePageUI, UUIApplication.get().getXEditorsFactory());
  }

  public ActivationCodePreferencePage( IPreferencePageUI preferencePageUI,
    IXEditorsFactory xEditorsFactory ) {
    this(UIServiceContext.get(), preferencePageUI, xEditorsFactory);
  }

  public ActivationCodePreferencePage( final IParasoftServiceContext context,
    IPreferencePageUI preferencePageUI, IXEditorsFactory xEditorsFactory ) {
    // The page's preference store is the license preferences obtained from the same context that
    // later supplies the license service.
    super(PreferencesServiceUtil.getPreferences(ILicensePreferences.class, context), preferencePageUI,
      xEditorsFactory);
    _context = context;
  }

  @Override
  public String getPageId() {
    return "com.ellelia.xtest.common.ActivationCodePreferencePage"; //$NON-NLS-1$
  }

  @Override
  public void addAllControls() {
    // One listener is shared by both text fields, so any edit in either field re-evaluates whether
    // the redeem button may be enabled.
    _propertyChangeListener = new IParasoftPropertyChangeListener() {

      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        pRedeemButton.setEnabled(canActivate());
      }
    };

    /* container for user info */
    IXContainer email_container = _xEditorsFactory.createContainer(ACTIVATION_CODE_USER_INFO_KEY,
      Messages.ACTIVATION_CODE_USER_INFO_TITLE);

    pEmailAddress = _xEditorsFactory.createText(ACTIVATION_CODE_EMAIL_KEY,
      Messages.EMAIL_ADDRESS);
    pEmailAddress.setValidator(_mailValidator);
    pEmailAddress.addPropertyChangeListener(_propertyChangeListener);
    email_container.add(pEmailAddress);
    addControl(email_container);

    /* container for activation code */
    IXContainer activation_container = _xEditorsFactory.createContainer(ACTIVATION_CODE_TITLE_KEY,
      Messages.ACTIVATION_CODE_TITLE);

    pActivationCode = _xEditorsFactory.createText(ACTIVATION_CODE_KEY, Messages.ACTIVATION_CODE);
    // The code field gets no validator; canActivate only requires it to be non-empty.
    pActivationCode.setValidator(null);
    pActivationCode.addPropertyChangeListener(_propertyChangeListener);
    activation_container.add(pActivationCode);
    addControl(activation_container);

    /* container for redeem activation code button */
    IXContainer redeem_button_container = _xEditorsFactory.createContainer(
      ACTIVATION_CODE_REDEEM_CONTAINER_KEY, null);

    pRedeemButton = _xEditorsFactory.createButton(ACTIVATION_CODE_REDEEM_KEY,
      Messages.ACTIVATION_CODE_REDEEM);
    // The listener returns the result of redeemActivationCode: null after success, otherwise the
    // error message.
    pRedeemButton.registerButtonListener(new IXButtonListener() {

      @Override
      public String changePressed() {
        return redeemActivationCode();
      }
    });
    redeem_button_container.add(pRedeemButton);
    addControl(redeem_button_container);

    /* container with label if page is disabled */
    _disabledNoteEditor =
      _xEditorsFactory.createContainer(ACTIVATION_CODE_DISABLED_KEY, null);
    IXLabel label = _xEditorsFactory.createLabel(ACTIVATION_CODE_DISABLE_LABEL_KEY,
      Messages.ACTIVATION_CODE_DIALOG_DISABLED_REASON);
    _disabledNoteEditor.add(label);
    addControl(_disabledNoteEditor);
  }

  @Override
  public void initialize() {
    super.initialize();
    // With no license service, no definitions are loaded and no listener is registered, so
    // updatePageState disables the fields.
    _licenseService = ServiceUtil.getLicenseService(_context);
    if ( _licenseService != null ) {
      _licenseServiceListener = new ILicenseListener() {

        @Override
        public void licenseStateChanged( String sAnalyzerId ) {
          // License events are handled on the UI thread because updatePageState touches editors.
          // The disposed check covers a page closed between the event and the run, and any failure
          // is only logged.
          UUIApplication.get().runInUIThread(true, new Runnable() {

            @Override
            public void run() {
              try {
                if ( !isDisposed() ) {
                  updatePageState();
                }
              }
              catch ( Throwable thr ) {
                Logger.getLogger().error(thr);
              }
            }
          });
        }
      };

      _licenseService.addListener(_licenseServiceListener);
      ILicenseDefinitionProvider[] providers = _licenseService.getDefinitionProviders();
      // The array is index-aligned with providers; each slot holds that provider's definition.
      _aLicenseDefinitions = new LicenseDefinition[providers.length];
      for ( int i = 0; i < providers.length; i++ ) {
        _aLicenseDefinitions[i] = providers[i].getLicenseDefinition();
      }
    }

    // Computes the initial state once; later changes arrive through the license listener.
    updatePageState();

    addVisibilityChangedListener();
  }

  @Override
  public void dispose() {
    super.dispose();

    // Unregisters the listener so the service no longer calls back into a disposed page.
    if ( _licenseService != null && _licenseServiceListener != null ) {
      _licenseService.removeListener(_licenseServiceListener);
    }

    _licenseService = null;
    _licenseServiceListener = null;
    // Clearing the definitions makes any later getProductsToLicense call return an empty list.
    _aLicenseDefinitions = null;
  }

  /**
   * Intentionally empty; the page keeps no validation state of its own.
   */
  @Override
  public void requestValidation() {
  }

  @Override
  protected void updateValidState() {
    // not calculated
  }

  /**
   * disable apply and restore default buttons
   */
  private void addVisibilityChangedListener() {

    // On every visibility change the Apply and Restore Defaults buttons are disabled, because a
    // successful redemption stores its settings itself through storeEditors.
    _pageUI.setUIEventsListener(new IPageUIEventsListener() {

      @Override
      public void visibilityChanged( boolean visible ) {
        if ( _pageUI instanceof IPreferencePageUI ) {

          ((IPreferencePageUI)_pageUI).setApplyButtonEnable(false);
          ((IPreferencePageUI)_pageUI).setRestoreDefaultsButtonEnable(false);
        }
      }

      @Override
      public void restoreDefaultsIsPressed() {
      }

      @Override
      public void cancelIsPressed() {
      }

      @Override
      public void applyIsPressed() {
      }

      @Override
      public void okIsPressed() {
      }
    });
  }

  /**
   * Enables the fields when at least one supported product still needs a license. For example, if
   * every supported product already has "Main" enabled, the list is empty, so the fields lock and
   * the note shows.
   */
  private void updatePageState() {

    if ( !isDisposed() ) {
      List<ProductLicenseInfo> _productLicenseInfos = getProductsToLicense();
      if ( _productLicenseInfos.isEmpty() ) {
        setEnableControlls(false);
      }
      else {
        setEnableControlls(true);
      }
    }
  }

  private void setEnableControlls( boolean enable ) {

    // The editable flags must be set before canActivate runs on the next lines, because
    // canActivate reads them.
    pEmailAddress.setTextFieldEditable(enable);
    pActivationCode.setTextFieldEditable(enable);
    pRedeemButton.setEnabled(canActivate());
    _disabledNoteEditor.setVisible(!enable);
  }

  /**
   * True only when both fields are editable, both raw values differ from the empty string, and the
   * email validator accepts the address. The emptiness test uses the untrimmed value.
   */
  private boolean canActivate() {

    if ( pEmailAddress.isTextFieldEditable()
      && pActivationCode.isTextFieldEditable()
      && !pEmailAddress.getValue().equals("")
      && !pActivationCode.getValue().equals("") ) {
      return pEmailAddress.isValid().getResult();
    }
    return false;
  }

  private String redeemActivationCode() {

    _sErrorMessage = null;

    // The button stays disabled while the redemption runs and is re-evaluated after the dialog.
    pRedeemButton.setEnabled(false);

    // Surrounding whitespace is removed before the values are sent.
    final String email = pEmailAddress.getValue().trim();
    final String code = pActivationCode.getValue().trim();

    final ConnectionCheckerDialog dialog = new ConnectionCheckerDialog(
      Messages.ACTIVATION_CODE_HEADER_TITLE, "", false); //$NON-NLS-1$
    dialog.setCompletedLabel(Messages.ACTIVATION_CODE_IN_PROGRESS);
    dialog.open(new IRunnableWithProgress() {

      @Override
      public void run( IProgressMonitor monitor ) {
        // A null monitor is replaced by the empty monitor, so startTask and endTask can be called
        // unconditionally.
        monitor = (monitor != null) ? monitor : EmptyProgressMonitor.getInstance();
        try {
          monitor.startTask();

          // The product list is recomputed here, so it reflects license state at the moment of
          // redemption.
          List<ProductLicenseInfo> requestedProducts = getProductsToLicense();

          Map<ProductLicenseInfo, String> errors = null;
          try {
            // Failures from creating the client or from the requests are logged and replaced by
            // the generic unexpected-error message.
            errors = redeemActivationCode(email, code, requestedProducts);
          }
          catch ( Throwable e ) {
            Logger.getLogger().error(e);
            setErrorMessage(Messages.ACTIVATION_CODE_UNEXPECTED_ERROR);
          }

          // Per-product errors are only turned into a message when no earlier error was recorded.
          if ( UString.isEmptyTrimmed(_sErrorMessage) && !errors.isEmpty() ) {
            setErrorMessage(generateErrorMessage(errors));
          }

          // The dialog's final label shows either the error or the success text.
          if ( UString.isNonEmptyTrimmed(_sErrorMessage) ) {
            dialog.setCompletedLabel(_sErrorMessage);
          }
          else {
            dialog.setCompletedLabel(Messages.ACTIVATION_CODE_OK);
          }
        }
        finally {
          monitor.endTask();
        }
      }
    });

    // Avoids touching the button when the page UI was closed during the redemption.
    if ( !_pageUI.isDisposed() ) {
      pRedeemButton.setEnabled(canActivate());
    }
    return _sErrorMessage;
  }

  private void setErrorMessage( String errorMessage ) {

    _sErrorMessage = errorMessage;
  }

  /**
   * Sends one request per product, each carrying only that product plus the email, code and
   * machine id. The first valid response applies its license and stops the loop with the map
   * cleared, so an empty map means success. Example: with [jtest, dottest], if jtest is rejected
   * with "X" and dottest is accepted, the map ends up empty; if both fail, it holds two entries.
   */
  private Map<ProductLicenseInfo, String> redeemActivationCode( final String email,
    final String code, List<ProductLicenseInfo> requestedProducts ) throws URISyntaxException,
    GeneralSecurityException, IOException {

    Map<ProductLicenseInfo, String> errors = Collections.<ProductLicenseInfo, String> synchronizedMap(
      new HashMap<ProductLicenseInfo, String>());

    SalesforceTokenActivationRestClient client = createClient();

    for ( final ProductLicenseInfo product : requestedProducts ) {
      SalesforceTokenActivationRequest request = new SalesforceTokenActivationRequest(
        toProductLicensesSet(product), email, code, LicenseModule.getMachineId(_context));

      final SalesforceTokenActivationResponse response = client.getStatus(request);

      String error = isValidLicenseResponse(product, response);
      if ( error == null ) {
        UUIApplication.get().runInUIThread(true, new Runnable() {

          @Override
          public void run() {
            // Uses the first license's key; isValidLicenseResponse has already checked that the
            // list is non-empty and that its name matches the product.
            setLicenses(product, response.getLicenses().get(0).getKey());
            // Clearing both fields also makes canActivate false, so the button stays disabled
            // after success.
            pEmailAddress.setValue("");
            pActivationCode.setValue("");
            storeEditors(); // store settings
          }
        });
        // Drops the errors of products tried earlier, because one success is enough.
        errors.clear();
        break;
      }
      else {
        errors.put(product, error);
      }
    }

    return errors;
  }

  /**
   * A single error is returned as is. Several errors are listed as "name : error" separated by
   * blank lines, with trailing whitespace trimmed. An empty result yields null.
   */
  private String generateErrorMessage( Map<ProductLicenseInfo, String> errors ) {

    StringBuilder sb = new StringBuilder();

    if ( errors.size() > 1 ) {
      for ( Map.Entry<ProductLicenseInfo, String> error : errors.entrySet() ) {
        sb.append(error.getKey().getProductName() + " : " + error.getValue() + "\n\n");
      }
    }
    else {
      sb.append(errors.values().iterator().next());
    }

    return sb.length() > 0 ? sb.toString().trim() : null;
  }

  /**
   * Returns null when the response is accepted. Returns the server message when there are no
   * licenses and the message is non-empty. Returns the generic error for a null response, an empty
   * message, or a first license whose name does not match the product's license controller id
   * (compared ignoring case).
   */
  private String isValidLicenseResponse( ProductLicenseInfo product,
    SalesforceTokenActivationResponse response ) {

    if ( response != null ) {
      List<LicenseInfo> licenseInfos = response.getLicenses();
      if ( licenseInfos == null || licenseInfos.isEmpty() ) {
        String error = response.getMessage();
        if ( UString.isNonEmpty(error) ) {
          return error;
        }
      }
      else {
        if ( response.getLicenses().get(0).getName()
          .equalsIgnoreCase(product.getLicenseControllerId()) ) {
          return null;
        }
      }
    }
    return Messages.ACTIVATION_CODE_UNEXPECTED_ERROR;
  }

  /**
   * Builds a one-element set, so each request asks for exactly one product.
   */
  private Set<BasicProductInfo> toProductLicensesSet( ProductLicenseInfo requestedProduct ) {

    Set<BasicProductInfo> productLicensesSet = new HashSet<BasicProductInfo>();
    productLicensesSet.add(new BasicProductInfo(requestedProduct.getLicenseControllerId(),
      requestedProduct.getProductVersion()));
    return productLicensesSet;
  }

  /**
   * Collects the supported products whose "Main" feature the license service reports as not
   * enabled. For example, with jtest licensed and dottest not, only dottest is returned, built
   * from its definition's controller info.
   */
  private List<ProductLicenseInfo> getProductsToLicense() {
    List<ProductLicenseInfo> result = new ArrayList<ProductLicenseInfo>();
    if ( _aLicenseDefinitions == null || _licenseService == null ) {
      return result;
    }

    for ( LicenseDefinition licenseDefinition : _aLicenseDefinitions ) {
      final String controllerId = licenseDefinition.getControllerId();

      if ( CODE_ACTIVATION_SUPPORTED_PRODUCTS.contains(controllerId) ) {
        final boolean isMainFeatureEnabled = _licenseService.isEnabled("Main", controllerId);
        if ( !isMainFeatureEnabled ) {
          final LicenseControllerInfo licInfo = licenseDefinition.getLicenseControllerInfo();
          result.add(new ProductLicenseInfo(controllerId, licInfo.getId(), licInfo.getName(), licInfo
            .getVersion()));
        }
      }
    }

    return result;
  }

  /**
   * Writes three tool-scoped settings: network licensing off, the local password set to the key,
   * and the module enabled. It then imports them into local settings. A null key changes nothing.
   */
  private void setLicenses( final ProductLicenseInfo requestedProduct,
    String licenseKey ) {

    Properties properties = new Properties();
    if ( licenseKey != null ) {
      String sUseNetworkLicKey = LicenseDefinitionStorage.getToolKey(
        "license.use_network", requestedProduct.getControllerId()); //$NON-NLS-1$
      properties.put(sUseNetworkLicKey, Boolean.FALSE.toString());

      String sLocalPasswordLicKey = LicenseDefinitionStorage.getToolKey(
        "license.local.password", requestedProduct.getControllerId()); //$NON-NLS-1$
      properties.put(sLocalPasswordLicKey, licenseKey);

      String sModuleEnabledLicKey = LicenseDefinitionStorage.getToolKey(
        "license.enabled", requestedProduct.getControllerId()); //$NON-NLS-1$
      properties.put(sModuleEnabledLicKey, Boolean.TRUE.toString());

      LocalSettingsUI.importLocalSettings(properties, false, false, false, null);
    }
  }

  private SalesforceTokenActivationRestClient createClient() throws URISyntaxException,
    GeneralSecurityException, IOException {

    // Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
    // case; it selects the alternative client endpoint.
    return Boolean.getBoolean("parasoft.activation.use.test") ? new SalesforceTokenActivationRestClient( //$NON-NLS-1$
      "stage.licensing.example", 1443) : //$NON-NLS-1$
      new SalesforceTokenActivationRestClient("licensing.example", -1); //$NON-NLS-1$
  }

  /**
   * Holder for one product to activate. Its fields are assigned only in the constructor.
   */
  private static class ProductLicenseInfo {

    /**
     * Used as the tool id in the settings keys written by setLicenses.
     */
    private String _controllerId = null;
    /**
     * Sent in the request and compared with the returned license name.
     */
    private String _licenseControllerId = null;
    /**
     * Labels this product's entry in multi-error messages.
     */
    private String _productName = null;
    private String _productVersion = null;

    ProductLicenseInfo( String controllerId, String licenseControllerId, String productName,
      String productVersion ) {
      this._controllerId = controllerId;
      this._licenseControllerId = licenseControllerId;
      this._productName = productName;
      this._productVersion = productVersion;
    }

    String getControllerId() {
      return _controllerId;
    }

    String getLicenseControllerId() {
      return _licenseControllerId;
    }

    String getProductName() {
      return _productName;
    }

    String getProductVersion() {
      return _productVersion;
    }
  }
}
