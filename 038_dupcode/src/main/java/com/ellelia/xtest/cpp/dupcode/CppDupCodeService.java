package com.ellelia.xtest.cpp.dupcode;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.dupcode.rules.AbstractParametrizedDupCodeRule;
import com.ellelia.xtest.cpp.dupcode.rules.DUPC;
import com.ellelia.xtest.cpp.dupcode.rules.DUPI;
import com.ellelia.xtest.cpp.dupcode.rules.DUPM;
import com.ellelia.xtest.cpp.dupcode.rules.DUPS;
import com.ellelia.xtest.dupcode.api.IDupCodeConstants;
import com.ellelia.xtest.dupcode.api.IDupCodeParser;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The C/C++ duplicate code service: a parser of the engine's token files and the rules DUPC, DUPI,
 * DUPM and DUPS.
 */
public class CppDupCodeService implements IDupCodeService {

  @Override
  public String getAnalyzerId() {
    return IDupCodeConstants.ANALYZER_ID;
  }

  /**
   * The parser with new rules that read their parameters from the test configuration of the
   * context; none without a test configuration context.
   */
  @Override
  public List<IParserProvider> getEnabledParserProviders( IParasoftServiceContext context ) {
    // Any other context gives an empty list, so no parser and no rules.
    if( !(context instanceof ITestConfigurationServiceContext) ) {
      return Collections.emptyList();
    }
    // Final so the provider below can keep it.
    final ITestConfigurationServiceContext configContext = (ITestConfigurationServiceContext)context;
    final List<IDupCodeRule> rules = new ArrayList<IDupCodeRule>();
    // Each call makes new rule objects, and each one reads its parameters from this context.
    for( AbstractParametrizedDupCodeRule rule : new AbstractParametrizedDupCodeRule[] { new DUPC(), new DUPI(), new DUPM(), new DUPS() } ) {
      rule.initializePreferences( context, null );
      rules.add( rule );
    }
    // Every getParser call gives a new parser, but getRules always gives this same list.
    return Collections.<IParserProvider>singletonList( new IParserProvider() {

      @Override
      public IDupCodeParser getParser() {
        return new CppDupCodeParser( configContext );
      }

      @Override
      public List<IDupCodeRule> getRules() {
        return rules;
      }
    } );
  }
}
