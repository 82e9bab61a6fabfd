package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IServiceRef;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Common abstract class for all result processors which utilize
 * {@link com.ellelia.xtest.configuration.api.rules.IRulesService} service.
 */
public abstract class AbstractRulesProcessor extends AbstractResultPostProcessor
{
  /**
   * Key used for storing the information whether the information about the fact that rule service is not available
   * for the current runtime and result processor was printed to the console.
   */
  private static final String RULES_INFO_PRINTED_KEY = "rules.info.printed.key";//$NON-NLS-1$

  /**
   * Verify whether the processor should be run within a given context. Checks if the rules service is available.
   */
  @Override
  protected boolean verifyProcessor( IParasoftServiceContext ctx )
  {
    boolean bService;
    List<IServiceRef<IRulesService>> services = ServiceUtil.getServiceReferences( IRulesService.class, ctx, null );
    bService = !services.isEmpty();
    if( !bService ) {
      // The rules service is missing, so the processor is skipped for this context.
      IConsole console = ConsoleServiceUtil.getConsoleSafe( ctx );
      // The flag is stored per service context, so the console notice and warning appear once per
      // context even when several processors check the service.
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( ctx, RULES_INFO_PRINTED_KEY );
      if( !bInfoPrinted ) {
        console.writeln( Messages.RULE_SERVICE_NOT_AVAILABLE );
        Logger.getLogger().warn( "IRulesService is not available in " + this.getName() );//$NON-NLS-1$
        // Set only after the notice is written, so later checks in the same context stay quiet.
        ServiceContextLocalData.addContextData( ctx, RULES_INFO_PRINTED_KEY, Boolean.TRUE );
      }
    }
    return bService;
  }

}
