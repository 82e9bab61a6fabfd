/*
 * Service that returns help text, as a string, for one rule or one category. Instances come from
 * the nested Factory, a service factory that takes a service context.
 */
package com.ellelia.xtest.configuration.api.rules;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

public interface IRuleDocumentationProvider extends IParasoftService {

  String getRuleHelp(IRuleDescription rule);

  String getCategoryHelp(ICategoryDescription category);

  public interface Factory extends IParasoftServiceFactory<IRuleDocumentationProvider, IParasoftServiceContext> {
  }

}
