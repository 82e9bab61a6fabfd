/*
 * Holds process-wide static settings for the analysis. The graph bundle factory and the type info
 * provider are plain static fields that stay null until their setters are called, and each getter
 * returns whatever was last set. The debug flag is read once when the class is loaded and is true
 * only when the system property equals "true", ignoring case.
 */
package com.ellelia.xtest.flowanalysis.cfg.utils;

import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.language.api.ITypeInfoProvider;

public final class UConfiguration
{
  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private UConfiguration() {
    // empty constructor
  }

  /**
   * Debug mode of the analysis, from the system property "flowanalysis.debug.mode".
   */
  public static final boolean FA_DEBUG_MODE = Boolean.getBoolean( "flowanalysis.debug.mode" ); //$NON-NLS-1$

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static IControlFlowGraphBundleFactory getCfgBundleFactory()
  {
    // Null until setCfgBundleFactory has been called.
    return _CFG_BUNDLE_FACTORY;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static void setCfgBundleFactory( IControlFlowGraphBundleFactory factory )
  {
    // Every later caller of getCfgBundleFactory sees this factory.
    _CFG_BUNDLE_FACTORY = factory;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static ITypeInfoProvider getTypeInfoProvider()
  {
    return _TYPE_INFO_PROVIDER;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static void setTypeInfoProvider( ITypeInfoProvider typeInfoProvider )
  {
    // Every later call to getTypeInfoProvider returns this provider.
    _TYPE_INFO_PROVIDER = typeInfoProvider;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static IControlFlowGraphBundleFactory _CFG_BUNDLE_FACTORY = null;
  private static ITypeInfoProvider _TYPE_INFO_PROVIDER = null;
}
