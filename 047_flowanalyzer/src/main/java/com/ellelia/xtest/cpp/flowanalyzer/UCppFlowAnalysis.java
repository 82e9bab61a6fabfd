package com.ellelia.xtest.cpp.flowanalyzer;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the C/C++ flow analyzer: the rules enabled by the test configuration (and licensed),
 * and the files of the scope.
 */
public final class UCppFlowAnalysis {

  private UCppFlowAnalysis() {}

  /**
   * Returns the flow analysis rules the test configuration enables and the license allows.
   */
  public static Rule[] getEnabledRules( ITestConfigurationServiceContext context ) {
    return CppCSFARuleStrategy.INSTANCE.getEnabledRules( context );
  }

  /**
   * Tells whether the license allows the rule (the feature the rule belongs to is licensed).
   */
  public static boolean isRuleLicensed( IParasoftServiceContext context, IRuleDescription rule ) {
    return URuleLicense.isRuleLicensed( context, rule );
  }

  /**
   * Returns the accepted files (sources and headers) of the scope.
   */
  public static Iterable<IFileTestableInput> filterScope( Iterable<? extends ITestableInput> scope ) {
    List<IFileTestableInput> result = new ArrayList<IFileTestableInput>();
    for( ITestableInput input : scope ) {
      // Files without a location are dropped, since the maps below are keyed by location.
      if( input instanceof IFileTestableInput && ScopeAttributes.isAccepted( input )
          && ((IFileTestableInput)input).getFileLocation() != null ) {
        result.add( (IFileTestableInput)input );
      }
    }
    return result;
  }

  /**
   * Returns the accepted files of the scope by their locations.
   */
  public static Map<File, IFileTestableInput> prepareTestablesMap( Iterable<? extends ITestableInput> scope ) {
    Map<File, IFileTestableInput> result = new HashMap<File, IFileTestableInput>();
    for( IFileTestableInput input : filterScope( scope ) ) {
      // Each input is stored under its location and under the absolute form of that location, so
      // lookups with either a relative or an absolute File find it. When the location is already
      // absolute, both keys are the same.
      result.put( input.getFileLocation(), input );
      result.put( input.getFileLocation().getAbsoluteFile(), input );
    }
    return result;
  }

  /**
   * Returns the accepted files of the scope by their element identifiers (the identifier of the
   * data storage of a source file, the absolute path of other files).
   */
  public static Map<String, IFileTestableInput> prepareIdsToTestablesMap( Iterable<? extends ITestableInput> scope ) {
    // Keeps the order of the scope; a later input with the same id replaces the value but keeps
    // the first position.
    Map<String, IFileTestableInput> result = new LinkedHashMap<String, IFileTestableInput>();
    for( IFileTestableInput input : filterScope( scope ) ) {
      String sId = input instanceof ISourceFileScope ? ConfigurationUtil.getSourceFileElementId( (ISourceFileScope)input )
                                                     : input.getFileLocation().getAbsolutePath();
      result.put( sId, input );
    }
    return result;
  }
}
