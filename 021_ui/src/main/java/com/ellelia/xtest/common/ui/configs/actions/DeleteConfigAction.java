/*
 * Deletes the single selected configuration from the configuration service after the user confirms
 * in a yes/no dialog. isVisible offers it only when a data provider accepts the configuration's
 * URL, that provider is editable, and it is not a DTP provider. After a successful delete, run
 * replaces the active configuration if it was the deleted one, reloads the provider node for that
 * protocol in the tree, and tells ConfigInfoManager about the deletion. A failed delete only shows
 * a notification and changes nothing else.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.ConfigNode;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.dialogs.AnswersList;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXQuestionDialog;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;

public class DeleteConfigAction extends AbstractConfigTreeAction {

  public DeleteConfigAction( ConfigTreeInput input ) {
    super( Messages.ConfigTreeActionProvider_DeleteActionLabel, input );
  }

  @Override
  public boolean isVisible() {
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return false;
    }
    ITestConfiguration config = node.getConfig();
    // The provider is the first one in the service's list whose accept method takes the URL; it is
    // null when the service is null or no provider accepts the URL.
    ITestConfigurationDataProvider provider = ConfigActionsUtil.getProviderForUrl( config.getConfigurationUrl(), _input.getService() );
    if( provider != null && !(provider instanceof IDtpTestConfigurationDataProvider )
        && provider.isEditable()) {
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    ITestConfigurationsService service = _input.getService();
    if( service == null ) {
      return;
    }
    ConfigNode node = getSelectedSingleConfigNode();
    if( node == null ) {
      return;
    }
    ITestConfiguration config = node.getConfig();
    if( !confirmDelete( config ) ) {
      return;
    }
    if( !service.deleteConfiguration( config ) ) {
      ConfigActionsUtil.notifyFromAction( this, Messages.DeleteConfigAction_CannotDeleteConfig );
      return;
    }
    // If the deleted configuration was the active one, null is passed as its replacement.
    if( _input.isActiveConfig( config ) ) {
      _input.selectNewActiveConfig( null );
    }
    // The provider is looked up again from the URL string after the delete, so that its tree
    // branch can be reset and reloaded; if no provider accepts the URL, the tree is not refreshed.
    ITestConfigurationDataProvider provider = ConfigActionsUtil.getProviderForUrl( config.getConfigurationUrl(), _input.getService() );
    if( provider != null ) {
      refreshProtocol( provider.getProviderProtocol(), null, null );
    }
    // ConfigInfoManager is told last, after the service and the tree have been updated, using a
    // ConfigInfo built from the deleted configuration object.
    ConfigInfoManager.getInstance().handleConfigDeleted( new ConfigInfo(config) );
  }

  private static boolean confirmDelete( ITestConfiguration config ) {
    IXDialogsFactory factory = UUIApplication.get().getXDialogsFactory();
    IXQuestionDialog questionDialog = factory.createQuestionDialog( AnswersList.createYesNo() );
    String sQuestion = NLS.getFormatted( Messages.DeleteConfigAction_ConfirmDeleteQuestion, config.getName() );
    questionDialog.setTitle( Messages.DeleteConfigAction_ConfirmDeleteTitle );
    questionDialog.setMessage( sQuestion );
    DialogAnswer questionAnswer = questionDialog.open();
    // Only an explicit YES confirms; NO or any other answer returned by the dialog cancels the
    // delete.
    if( questionAnswer == DialogAnswer.YES ) {
      return true;
    }
    return false;
  }
}
