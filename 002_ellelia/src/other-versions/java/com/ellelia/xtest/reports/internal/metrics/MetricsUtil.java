/*
 * Adapts a metrics result's string attributes into an ILanguageAttributes value. adapt reads the
 * "method", "module", "namespace" and "type" attributes, and LanguageAttributes holds them in
 * final fields returned unchanged by its getters.
 */
package com.ellelia.xtest.reports.internal.metrics;

import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.attributes.ILanguageAttributes;

public final class MetricsUtil {

  private MetricsUtil() {
    super();
  }

  public static ILanguageAttributes adapt( IMetricsResult metric ) {
    // Values pass through as getAttribute returns them, with no defaulting. MetricValueAppender
    // skips the empty ones when writing.
    String sMethod = metric.getAttribute( "method" ); //$NON-NLS-1$
    String sModule = metric.getAttribute( "module" ); //$NON-NLS-1$
    String sNamespace = metric.getAttribute( "namespace" ); //$NON-NLS-1$
    String sType = metric.getAttribute( "type" ); //$NON-NLS-1$

    return new LanguageAttributes( sMethod, sModule, sNamespace, sType );
  }

  /**
   * Immutable holder: the four fields are set once in the constructor and never reassigned.
   */
  public static class LanguageAttributes implements ILanguageAttributes {

    private final String _sMethod;
    private final String _sModule;
    private final String _sNamespace;
    private final String _sType;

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
