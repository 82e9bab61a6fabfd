/*
 * Registers the dynamic variable analysis_type, whose resolver joins into one comma-separated
 * string the analysis types reported by enabled analyzer services. Types are de-duplicated in a
 * set and sorted with a comparator that puts static first and execution second. Each type then
 * gets its first letter upper-cased. The resolver yields null when the context carries no test
 * configuration or when no enabled analyzer reports a type other than pre-analysis.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.variables.IDynamicVariableProvider;
import com.ellelia.xtest.common.api.variables.IDynamicVariableResolver;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides variable which gives information about type of active analysis.
 */
public class AnalysisTypeVariableProvider extends AbstractDynamicVariableProvider implements IDynamicVariableProvider {

  private final static class AnalysisTypeVariableResolver extends AbstractDynamicVariableResolver
                                                         implements IDynamicVariableResolver {

    /**
     * @see com.ellelia.xtest.common.api.variables.IDynamicVariableResolver#
     *      resolveValue(java.lang.String, java.lang.String, com.ellelia.xtest.services.api.IParasoftServiceContext)
     */
    public String resolveValue( String sVariableName,
                                String sArgument,
                                IParasoftServiceContext context ) {

      // Analyzer enablement is checked against a test configuration context, so any other context
      // resolves to null.
      if( !( context instanceof ITestConfigurationServiceContext ) ) {
        return null;
      }
      IConsole console = ConsoleServiceUtil.getConsoleSafe( context );

      Set<String> analysisTypes = new HashSet<String>();
      /*
       * Pre-analysis is always skipped.
       */
      List<IAnalyzerService> services = ServiceUtil.getServices( IAnalyzerService.class, context );
      for( IAnalyzerService service : services ) {
        if( service.isEnabled( (ITestConfigurationServiceContext)context, console ) ) {
          for( String sAnalysisType : service.getAnalyzerInfo().getAnalysisTypes() ) {
            // Each analyzer's pre-analysis entry is dropped, so an analyzer reporting only that
            // type adds nothing.
            if( !"pre-analysis".equals( sAnalysisType ) ) {
              analysisTypes.add( sAnalysisType );
            }
          }
        }
      }
      if( analysisTypes.isEmpty() ) {
        return null;
      }
      String[] aAnalysisTypes = analysisTypes.toArray( new String[ analysisTypes.size() ] );
      // Example: {flow, static, execution, metrics} sorts to static, execution, metrics, flow and
      // resolves to Static,Execution,Metrics,Flow.
      Arrays.sort( aAnalysisTypes, new AnalysisTypesCompartor() );
      StringBuilder sb = new StringBuilder();
      for( String sAnalysisType : aAnalysisTypes ) {
        if( sb.length() > 0 ) {
          sb.append( "," );
        }
        // Only the first character is upper-cased; charAt(0) requires each type string to be
        // non-empty.
        sb.append( Character.toString( sAnalysisType.charAt( 0 ) ).toUpperCase() + sAnalysisType.substring( 1 ) );
      }
      return sb.toString();
    }
  }

  /**
   * Creates an analysis type variables provider.
   */
  public AnalysisTypeVariableProvider() {

    // No example usage is passed, so getExampleUsage returns null for this variable.
    super( "analysis_type",//$NON-NLS-1$
           Messages.ANALYSIS_TYPE_VARIABLE_DESC,
           null,
           new AnalysisTypeVariableResolver() );
  }

  private static final class AnalysisTypesCompartor implements Comparator<String> {

    public int compare( String o1,
                        String o2 ) {
      // Equal strings, including two nulls, compare as 0 before any ranking is applied.
      if( UObject.equals( o1, o2 ) ) {
        return 0;
      } else if( "static".equals( o1 ) ) {
        return -1;
      } else if( "static".equals( o2 ) ) {
        return 1;
      } else if( "execution".equals( o1 ) ) {
        return -1;
      } else if( "execution".equals( o2 ) ) {
        return 1;
      }
      // The remaining types sort in reverse natural order, so 'metrics' comes before 'flow'.
      return o2.compareTo( o1 );
    }

  }
}
