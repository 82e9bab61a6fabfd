package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.results.ICoveragePreprocessor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Properties;

/**
 * Fabryka renderująca obiekty typu {@link ICoveragePreprocessor}.
 * Tworzona instancja będzie wywoływana jeśli zostanie ustawiona preferencja
 * {@link CoveragePreprocessorFactory#COVERAGE_PREPROCESS_SETTING} na <code>true</code>.
 */
public class CoveragePreprocessorFactory extends AbstractSafeServiceFactory<ICoveragePreprocessor,IParasoftServiceContext>
                                         implements ICoveragePreprocessor.Factory
{
  /** nazwa preferencji włączającej wstępne przetwarzanie pokrycia */
 
public static final String  COVERAGE_PREPROCESS_SETTING = "coverage.preprocess.cli";  // $codepro.audit.disable multipleStringLiterals


  /**
   * Pobranie instancji typu serwisu lub <code>null</code>, jeśli serwis nie został wygenerowany, tj. skonfigurowano brak przetwarzania wstępnego.
   * @param context usługi serwisowe
   * @return ICoveragePreprocessor instancja renderowanego serwisu
   */
 
  public final ICoveragePreprocessor getService( IParasoftServiceContext context )
  {
    // Only the context's preferences decide whether preprocessing runs; the service is never
    // created while the setting is off.
    Properties preferences  = context.getPreferences();
    String preprocessCoverage = preferences.getProperty( COVERAGE_PREPROCESS_SETTING );
    // Boolean.parseBoolean yields true only for "true" in any case, so a missing property, null or
    // any other text disables preprocessing and returns null.
    if( !Boolean.parseBoolean( preprocessCoverage ) ) {
      
      return null;
    }
    
    // The base factory is reached only when enabled, so createService is never called for a
    // disabled context.
    return super.getService( context );
  }
  

  /**
   * Pobranie instancji typu serwisu
   *
   * @param context usługi serwisowe
   * @return ICoveragePreprocessor renderowana instancja serwisu
   */
 
  protected
  ICoveragePreprocessor createService( IParasoftServiceContext context )
  {
    ICoverageService service = ServiceUtil.getService(
        ICoverageService.class, context );
    // Without a coverage service there is nothing to preprocess, so null is returned instead of a
    // preprocessor.
    if( service == null ){
      
      return null;
    }
    return new CoveragePreprocessor();
  }
}
