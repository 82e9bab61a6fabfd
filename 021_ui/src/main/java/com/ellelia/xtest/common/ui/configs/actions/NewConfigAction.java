/*
 * Tree action, one per configuration template, that creates a new configuration from that template
 * under the selected provider. isVisible limits it to a single selected provider that is editable
 * and not a DTP provider. run builds a URL from the provider's protocol and the template name,
 * switches to a free URL if that one is taken, and creates the configuration with the template's
 * initial content. It then refreshes the provider so the new configuration is selected once
 * loaded.
 */
package com.ellelia.xtest.common.ui.configs.actions;

import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.configs.ITestConfigurationsService2;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.ui.configs.ConfigTreeInput;
import com.ellelia.xtest.common.ui.configs.ProviderNode;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationDataProvider;
import com.ellelia.xtest.configuration.api.ITestConfigurationTemplateProvider;

public class NewConfigAction
extends AbstractConfigTreeAction
{
  public NewConfigAction( ConfigTreeInput input, ITestConfigurationTemplateProvider.ITestConfigurationTemplate template )
  {
    // The template name doubles as the action label.
    super(template.getTemplateName(), input);
    _template = template;
  }

  @Override
  public boolean isVisible()
  {
    ProviderNode node = getSelectedSingleProviderNode();
    if(node == null) {
      return false;
    }
    ITestConfigurationDataProvider provider = node.getProvider();
    if(provider.isEditable() && !(provider instanceof IDtpTestConfigurationDataProvider)) {
      return true;
    }
    return false;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public void run()
  {
    ITestConfigurationsService2 service = _input.getService();
    if(service == null) {
      return;
    }
    ProviderNode node = getSelectedSingleProviderNode();
    if(node == null) {
      return;
    }
    String sProtocol = node.getProvider().getProviderProtocol();
    String sNameBase = _template.getTemplateName();
    // No analyzer id is given. For example, a template named "Recommended" first tries a URL named
    // "Recommended"; if that is taken, nextFreeUrl derives another name from the same base.
    ConfigurationUrl newUrl = new ConfigurationUrl(null, sProtocol, sNameBase);
    if(!ConfigActionsUtil.isFreeUrl(newUrl, service)) {
      newUrl = ConfigActionsUtil.nextFreeUrl(null, sProtocol, sNameBase, service);
    }
    byte[] initialContent = _template.getInitialContent();
    FormattedProperties props = new FormattedProperties(initialContent);
    // A null result only notifies the user, and no refresh happens.
    ITestConfiguration newConfig = service.createConfiguration(newUrl.toExternalForm(), null, props);
    if(newConfig == null) {
      ConfigActionsUtil.notifyFromAction(this, Messages.NewConfigAction_CannotCreateConfig);
    }
    else {
      refreshProtocol(sProtocol, null, getSelectOnLoadAction(newConfig));
    }
  }

  private final ITestConfigurationTemplateProvider.ITestConfigurationTemplate _template;

}
