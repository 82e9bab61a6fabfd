/*
 * Reads four attributes of a metric result by key and wraps them in an immutable
 * ILanguageAttributes value. The metrics appender uses that value for its method, module, ns and
 * type attributes.
 */
package com.ellelia.xtest.reports.internal.metrics;

import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.attributes.ILanguageAttributes;

/**
 * Utility methods for tool specific metrics.
 */
public final class MetricsUtil {

  private MetricsUtil() {
  }

  /**
   * Adopts metric result to language attributes.
   */
  public static ILanguageAttributes adapt( IMetricsResult metric ) {
    String sMethod = metric.getAttribute( "method" );
    String sModule = metric.getAttribute( "module" );
    // The key read here is "namespace", while the report writes this value under the attribute
    // name "ns".
    String sNamespace = metric.getAttribute( "namespace" );
    String sType = metric.getAttribute( "type" );
    return new LanguageAttributes( sMethod, sModule, sNamespace, sType );
  }

  /**
   * Default implementation of language attributes.
   */
  public static class LanguageAttributes implements ILanguageAttributes {

    /**
     * Each field keeps exactly what getAttribute returned for its key, null included; the caller
     * decides how empty values are handled.
     */
    private final String _sMethod;
    private final String _sModule;
    private final String _sNamespace;
    private final String _sType;

    /**
     * Constructor.
     */
    public LanguageAttributes( String sMethod, String sModule, String sNamespace, String sType ) {
      _sMethod = sMethod;
      _sModule = sModule;
      _sNamespace = sNamespace;
      _sType = sType;
    }

    @Override
    public String getMethod() {
      return _sMethod;
    }

    @Override
    public String getType() {
      return _sType;
    }

    @Override
    public String getNamespace() {
      return _sNamespace;
    }

    @Override
    public String getModule() {
      return _sModule;
    }
  }
}
