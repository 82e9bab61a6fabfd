package com.ellelia.xtest.configuration.internal.rules.doc;

import com.ellelia.xtest.configuration.api.rules.IRuleDocumentationProvider;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Creates the documentation provider of the rule wizard rules of a context.
 */
public class WizardRuleDocumentationProviderFactory implements IRuleDocumentationProvider.Factory {

  @Override
  public IRuleDocumentationProvider getService( IParasoftServiceContext context ) {
    // Builds a new provider on each call, so no provider is shared between contexts.
    return new WizardRuleDocumentationProvider( context );
  }

}
