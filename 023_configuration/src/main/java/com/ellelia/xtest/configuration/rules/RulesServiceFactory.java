/*
 * Supplies IRulesService instances through AbstractCachedServiceFactory, which calls createService
 * with an IParasoftServiceContext. This subclass only constructs a new RulesService around that
 * context.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.services.AbstractCachedServiceFactory;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class RulesServiceFactory extends AbstractCachedServiceFactory<IRulesService, IParasoftServiceContext>
                                 implements IRulesService.Factory {

  @Override
  protected IRulesService createService(IParasoftServiceContext context) {
    return new RulesService(context);
  }
}
