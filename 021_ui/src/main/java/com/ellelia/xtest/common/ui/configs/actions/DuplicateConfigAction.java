/*
 * Copies the single selected configuration into the "user" protocol under a free name, then
 * reloads the user branch of the tree and selects the copy once it has loaded. The name comes from
 * ConfigActionsUtil.nextFreeUrl, which drops a trailing parenthesized number and tries the bare
 * name, then "name (1)", "name (2)" and so on. When the original came from the "dtp" protocol and
 * its "rulemap" property refers to a DTP rule map, a warning naming that map is shown after the
 * copy is created.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.ILazyTestConfiguration;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

public class DuplicateConfigAction extends AbstractConfigTreeAction {

  public DuplicateConfigAction( ConfigTreeInput input ) {
    super( Messages.ConfigTreeActionProvider_DuplicateActionLabel, input );
  }

  @Override
  public boolean isVisible() {
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return false;
    }
    ITestConfiguration testConfig = node.getConfig();
    // A lazy configuration with a non-empty error message cannot be duplicated; any other single
    // config node can.
    if(testConfig instanceof ILazyTestConfiguration && !UString.isEmpty(((ILazyTestConfiguration)testConfig).getErrorMessage())) {
      return false;
    }
    return true;
  }

  @Override
  public void run() {
    ITestConfigurationsService2 service = _input.getService();
    if( service == null ) {
      return;
    }
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return;
    }
    ITestConfiguration originalConfig = node.getConfig();
    ConfigurationUrl origialUrl = new ConfigurationUrl( originalConfig.getConfigurationUrl() );
    // For example, an original named "Checks (2)" is tried as "Checks" first, and if that URL is
    // taken then as "Checks (1)", "Checks (2)" and so on. The analyzer id is passed as null.
    ConfigurationUrl newUrl = ConfigActionsUtil.nextFreeUrl( null, "user", originalConfig.getName(), service ); //$NON-NLS-1$
    // nextFreeUrl returns null only after its counter has run past every positive int, and that
    // case ends in an IllegalStateException naming the original URL.
    if( newUrl == null ) {
      throw new IllegalStateException( "For url " + origialUrl.toExternalForm() );
    }
    ITestConfiguration newConfig = service.createConfiguration( newUrl.toExternalForm(), originalConfig );
    // A null result from createConfiguration means no copy was made: the user is notified, and the
    // tree is neither refreshed nor checked for the rule map warning.
    if( newConfig == null ) {
      ConfigActionsUtil.notifyFromAction( this, Messages.DuplicateConfigAction_CannotDuplicateConfig );
    } else {
      // Selection is passed as the after-load callback, so it runs once the user provider node has
      // reloaded and the new node can be looked up.
      refreshProtocol( "user", null, getSelectOnLoadAction( newConfig ) ); //$NON-NLS-1$
      if( isFromDtp( origialUrl ) && hasDtpMapApplied( originalConfig ) ) {
        showRuleMapWarning( originalConfig );
      }
    }
  }

  private boolean isFromDtp( ConfigurationUrl configurationUrl ) {
    return "dtp".equals( configurationUrl.getProtocol() ); //$NON-NLS-1$
  }

  private boolean hasDtpMapApplied( ITestConfiguration configuration ) {
    String rulemap = configuration.getProperties().getProperty( "rulemap" ); //$NON-NLS-1$
    if( rulemap != null &&
        rulemap.contains( ".dtp://" ) ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  private static void showRuleMapWarning( ITestConfiguration configuration ) {
    String rulemap = configuration.getProperties().getProperty( "rulemap" ); //$NON-NLS-1$
    String protocolSuffix = ".dtp://"; //$NON-NLS-1$
    String ruleMapName = rulemap.substring( rulemap.indexOf( protocolSuffix ) + protocolSuffix.length() );
    IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog messageDialog = factory.createMessageDialog();    
    messageDialog.setSeverity( DialogSeverity.Warning );
    messageDialog.setTitle( Messages.DuplicateActionLabel_RuleMapWarning_Title );
    messageDialog.setMessage( NLS.getFormatted( Messages.DuplicateActionLabel_RuleMapWarning_Message, ruleMapName ) );
    messageDialog.open();
  }

}
