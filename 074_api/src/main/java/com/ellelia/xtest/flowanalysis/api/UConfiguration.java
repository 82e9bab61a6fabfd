package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.model.ITypeInfoProvider;

/**
 * Utilities for configuration of extension points.
 */
public final class UConfiguration {
  
  /**
   * Both fields are process-wide static state with no synchronization; they must be set before
   * use.
   */
  /**
   * Regular expression of the names of the methods whose graphs are dumped to the log, from the
   * system property "flowanalysis.debug.dump.cfg"; null when not set.
   */
  public static final String FA_DEBUG_DUMP_CFG = System.getProperty( "flowanalysis.debug.dump.cfg" ); //$NON-NLS-1$

  /**
   * Debug mode of the analysis, from the system property "flowanalysis.debug.mode".
   */
  public static final boolean FA_DEBUG_MODE = Boolean.getBoolean( "flowanalysis.debug.mode" ); //$NON-NLS-1$

  private static IControlFlowGraphBundleFactory _CFG_BUNDLE_FACTORY = null;
  /**
   * Until this is set, UTypes.isImmutable throws NullPointerException.
   */
  private static ITypeInfoProvider _TYPE_INFO_PROVIDER = null;
  
  /**
   * Private constructor, so instances are never created.
   */
  private UConfiguration() {
    // static class
  }
  
  /**
   * Returns currently set factory for generation CFGs bundle.
   * If the factory was not set, <code>null</code> is returned.
   * @return current CFG bundle factory.
   */
  public static IControlFlowGraphBundleFactory getCfgBundleFactory() {
    return _CFG_BUNDLE_FACTORY;
  }
  
  /**
   * Sets new CFG bundle factory.
   * @param factory New CFG bundle factory.
   */
  public static void setCfgBundleFactory(IControlFlowGraphBundleFactory factory) {
    _CFG_BUNDLE_FACTORY = factory;
  }

  /**
   * Returns currently set ITypeInfoProvider.
   * @return current current ITypeInfoProvider.
   */
  public static ITypeInfoProvider getTypeInfoProvider() {
    return _TYPE_INFO_PROVIDER;
  }
  
  /**
   * Sets new ITypeInfoProvider.
   * @param typeInfoProvider New ITypeInfoProvider.
   */
  public static void setTypeInfoProvider(ITypeInfoProvider typeInfoProvider) {
    _TYPE_INFO_PROVIDER = typeInfoProvider;
  }
  
}
