/*
 * Holds the process-wide analysis extensions in static fields and hands them out through static
 * getters. Until initialize runs, and for any null argument except the incremental factory and the
 * dialect provider, each getter returns a built-in fallback. initialize replaces all six fields in
 * one synchronized call, so callers that need their own extensions should call it before the
 * getters are used. Dialect lookups go through the stored provider, so they depend on whatever
 * provider initialize last installed.
 */
package com.ellelia.xtest.flowanalysis;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.DummySimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.GarbageCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.IStringOperations;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.StringOperations;
import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IMethodFilter;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.DefaultXmlModelElementFactory;
import com.ellelia.xtest.language.api.models.IXmlModelElementFactory;

public final class FAExtensions {

  /**
   * Private constructor; the class only exposes static members.
   */
  private FAExtensions() {}

  public static ICfgLanguageTools getCfgLanguageTools() {
    return _CFG_LANG_TOOLS;
  }

  public static GarbageCollector getGarbageCollector() {
    return _GARBAGE_COLLECTOR;
  }

  public static IIncrementalAnalysisToolsFactory getIncrementalAnalysisToolsFactory() {
    return _INCREMENTAL_FACTORY;
  }

  public static ISimulatorExtension getSimulatorExtension() {
    return _SIMULATOR_EXTENSION;
  }

  public static IStringOperations getStringOperations() {
    return _STRING_OPERATIONS;
  }

  public static IXmlModelElementFactory getXmlModelElementFactory() {
    // A new factory is created on every call instead of being stored.
    return new DefaultXmlModelElementFactory();
  }

  public static ILanguageDialect getLanguageDialect( IFlowPathElementPointer pointer ) {
    return _LANG_DIALECT_PROVIDER.getLanguageDialect( pointer );
  }

  public static ILanguageDialect getLanguageDialect( IPathElement element ) {
    return _LANG_DIALECT_PROVIDER.getLanguageDialect( element );
  }

  public static synchronized void initialize( IStringOperations stringOperation,
                                              IIncrementalAnalysisToolsFactory incrementalFactory,
                                              ICfgLanguageTools cfgLanguageTools,
                                              ISimulatorExtension simulatorExtension,
                                              GarbageCollector garbageCollector,
                                              ILanguageDialectProvider languageDialectProvider ) {
    // The incremental factory and, below, the dialect provider are stored as given, with no
    // fallback, unlike the other four arguments.
    _INCREMENTAL_FACTORY = incrementalFactory;
    _CFG_LANG_TOOLS = cfgLanguageTools != null ? cfgLanguageTools : _FAKE_CFG_LANGUAGE_TOOLS;
    _STRING_OPERATIONS = stringOperation != null ? stringOperation : StringOperations.INSTANCE;
    _SIMULATOR_EXTENSION = simulatorExtension != null ? simulatorExtension : DummySimulatorExtension.INSTANCE;
    _GARBAGE_COLLECTOR = garbageCollector != null ? garbageCollector : GarbageCollector.INSTANCE;
    _LANG_DIALECT_PROVIDER = languageDialectProvider;
  }

  /**
   * Fallback tools answer false, null or 0 to everything, and throw UnsupportedOperationException
   * when asked to resolve a virtual call target. This field is declared before the fields below,
   * so it is already set when _CFG_LANG_TOOLS is initialized from it; placing it below them would
   * make that default null.
   */
  private static final ICfgLanguageTools _FAKE_CFG_LANGUAGE_TOOLS = new ICfgLanguageTools() {

    @Override
    public boolean isBranchConvergenceForAndOrOrOperator( IControlFlowElement[] aIFBranchElements ) {
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGuardDefinition( IControlFlowElement cfe ) {
      return false;
    }

    @Override
    public IDefaultValuesFactory getDefaultValuesFactory() {
      return null;
    }

    @Override
    public IMethodFilter getMethodFilter() {
      return null;
    }

    @Override
    public boolean isMatchingVirtualMethod( IModelMethod reference, IModelMethod candidate ) {
      return false;
    }

    @Override
    public IModelMethod findMatchingVirtualMethod( CallTarget target ) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int canThrowUncheckedExceptions( IModelMethod method ) {
      return 0;
    }
  };

  private static GarbageCollector _GARBAGE_COLLECTOR = GarbageCollector.INSTANCE;

  private static ICfgLanguageTools _CFG_LANG_TOOLS = _FAKE_CFG_LANGUAGE_TOOLS;

  /**
   * Null until initialize supplies a factory, so getIncrementalAnalysisToolsFactory can return
   * null.
   */
  private static IIncrementalAnalysisToolsFactory _INCREMENTAL_FACTORY = null;

  private static ISimulatorExtension _SIMULATOR_EXTENSION = DummySimulatorExtension.INSTANCE;

  private static IStringOperations _STRING_OPERATIONS = StringOperations.INSTANCE;

  private static ILanguageDialectProvider _LANG_DIALECT_PROVIDER = ILanguageDialectProvider.DUMMY;
}
