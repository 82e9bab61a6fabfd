/*
 * Collects, for each analysed method, the global variables it reads or writes, widened with
 * globals used by the methods it calls, and also records constant initial values of const globals.
 * analyzeGraph fills one Builder per method and the value map. postInitialize then copies each
 * method's direct globals up to two levels of callers, using the call graph, and turns every
 * Builder into the final array map. getResult is meant to run last: it exposes both maps and
 * installs them in Environment.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class GlobalsMapBuilder implements IPreAnalyseLogic2 {

  /** Default depth for scanning for global variables */
  public static final int GLOBAL_VARIABLES_DEPTH = 2;

  /**
   * Used only by the propagation in postInitialize, so it must be set before that call; propagate
   * dereferences it for every method that has direct globals.
   */
  private IMethodCallGraph _callGraph = null;

  /**
   * Per-method builders filled by analyzeGraph, in insertion order; cleared at the end of
   * postInitialize whether or not it succeeds.
   */
  private final Map<IModelMethod, Builder> _buildersMap;

  /**
   * Final result: only methods with at least one global, direct or from callees, get an entry.
   */
  private final Map<IModelMethod, GlobalVariable[]> _globalsMap;

  /**
   * Initial values of const globals, keyed by variable; a later definition of the same variable
   * replaces the earlier one.
   */
  private final Map<GlobalVariable, IExpression> _globalsValuesMap;

  /** PerformanceMeters */
  private final PerformanceMeter _postInitializePerformanceMeter;

  public GlobalsMapBuilder() {
    _buildersMap = new LinkedHashMap<IModelMethod, Builder>();
    _globalsMap = new HashMap<IModelMethod, GlobalVariable[]>();
    _globalsValuesMap = new LinkedHashMap<GlobalVariable, IExpression>();

    String className = getClass().getSimpleName();
    _postInitializePerformanceMeter = UProfiler.getImportantMeter(className + ".postInitialize");
  }

  public void setMethodCallGraph(IMethodCallGraph callGraph) {
    _callGraph = callGraph;
  }

  /**
   * Creates a new view over both result maps and installs it in Environment, so it belongs after
   * postInitialize; each call replaces the installed instance.
   */
  public IGlobalsMap getResult() {
    final GlobalsMap globalsMap = new GlobalsMap(_globalsMap, _globalsValuesMap);
    Environment.setGlobalsMap(globalsMap);
    return globalsMap;
  }

  public void preInitialize(IParasoftServiceContext context, IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    // nop
  }

  public void analyzeGraph(final IMethodCfg graph, IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    // One builder per graph; a second graph for the same method replaces the first builder in the
    // map.
    final Builder builder = new Builder();
    ILValueVisitor visitor = new ILValueVisitor() {

      public void visit(ILValue value) {
        if (value instanceof GlobalVariable) {
          builder.addGlobal((GlobalVariable)value);
        }
      }
    };
    // Nested lvalues of every accessed value are visited, so a global buried inside a larger
    // expression still counts as accessed.
    for (IControlFlowElement cfe : graph) {
      for (ISimpleExpression expression : cfe.getAccessedValues()) {
        expression.visitAllLValues(visitor);
      }
      if (cfe instanceof IDefinition) {
        IDefinition definition = (IDefinition)cfe;
        // Definitions with zero or several targets are skipped entirely, including the visit of
        // their targets.
        if (definition.getDefinedVariables().length != 1) {
          continue;
        }
        ILValue definedVariable = definition.getDefinedVariables()[0];
        if (definedVariable == null) {
          continue;
        }
        definedVariable.visitAllLValues(visitor);
        if (definedVariable instanceof GlobalVariable) {
          GlobalVariable var = (GlobalVariable)definedVariable;
          IModelGeneralType type = var.getType();
          // Only const globals, or arrays whose elements are const, get a recorded value; a plain
          // non-const int global is counted as accessed, but its value is not stored.
          if (!UModelGeneralType.isConst(type)
              && (!type.isArray() || !UModelGeneralType.isConst(type.getComponentType()))) {
            continue;
          }

          IExpression definingExp = findDefiningExpression((ISingleDefinition)cfe);

          // Only integer, string and array-initializer expressions are stored; any other defining
          // expression leaves the variable without a value.
          if (definingExp instanceof IntegerConstant) {
            _globalsValuesMap.put((GlobalVariable)definedVariable, definingExp);
          }
          else if (definingExp instanceof StringConstant) {
            _globalsValuesMap.put((GlobalVariable)definedVariable, definingExp);
          }
          else if (definingExp instanceof ArrayInitValueProvider) {
            _globalsValuesMap.put((GlobalVariable)definedVariable, definingExp);
          }
        }
      }
    }
    _buildersMap.put(graph.getMethod(), builder);
  }

  /**
   * When the definition assigns a temporary, walks backward along a straight chain, where each
   * element has exactly one predecessor, to the single definition of that temporary and returns
   * its expression. The walk ends at a join or at the entry, and then the definition's own
   * expression is returned. Only one level of temporaries is resolved.
   */
  private IExpression findDefiningExpression(ISingleDefinition def) {
    IExpression definingExp = def.getDefiningExpression();
    if (definingExp instanceof TemporaryVariable) {
      ISingleDefinition tempDefinition = null;

      IControlFlowElement prev = def;
      while (prev.getPreviousFlowElements().length == 1) {
        prev = prev.getPreviousFlowElements()[0];
        if (prev instanceof ISingleDefinition) {
          ILValue varDef = ((ISingleDefinition)prev).getDefinedVariable();
          if (definingExp.equals(varDef)) {
            tempDefinition = (ISingleDefinition)prev;
            break;
          }
        }
      }
      if (tempDefinition != null) {
        return tempDefinition.getDefiningExpression();
      }
    }
    return def.getDefiningExpression();
  }

  public void postInitialize(IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    _postInitializePerformanceMeter.start();
    UTLoggerWrapper.debug(Logger.INSTANCE, "GlobalsMap.postInitialize started"); //$NON-NLS-1$

    // One tick per builder, all spent in the first loop.
    progressMonitor.startTask(Messages.GlobalsBuilder_TASK, _buildersMap.size());
    try {
      GlobalVariablesPropagator propagator = new GlobalVariablesPropagator();

      // propagate globals from called methods to calling methods
      for (Entry<IModelMethod, Builder> e : _buildersMap.entrySet()) {
        // Builders without direct globals have nothing to hand up, but they still receive globals
        // from their callees.
        if (e.getValue()._globalsSet.size() > 0) {
          propagator.propagate(e.getKey(), e.getValue(), GLOBAL_VARIABLES_DEPTH);
        }
        progressMonitor.tick();
      }

      // build map of all (direct and foreign) globals for each method
      for (Entry<IModelMethod, Builder> e : _buildersMap.entrySet()) {
        GlobalVariable[] globalVariables = e.getValue().build();
        if (globalVariables.length > 0) {
          _globalsMap.put(e.getKey(), globalVariables);
        }
      }

      UTLoggerWrapper.debug(Logger.INSTANCE, "GlobalsMap.postInitialize finished successfully"); //$NON-NLS-1$
    }
    finally {
      progressMonitor.endTask();

      // Builders are released even after a failure, so a second postInitialize finds none.
      _buildersMap.clear();

      UTLoggerWrapper.debug(Logger.INSTANCE, "GlobalsMap.postInitialize finished"); //$NON-NLS-1$
      _postInitializePerformanceMeter.stop();
    }
  }

  /**
   * Keeps a method's own globals apart from those copied from callees until build merges them;
   * both sets keep insertion order and drop duplicates.
   */
  static class Builder {

    private final Set<GlobalVariable> _globalsSet = new LinkedHashSet<GlobalVariable>();

    private final Set<GlobalVariable> _globalsInCalledMethods = new LinkedHashSet<GlobalVariable>();

    Builder() {}

    void addGlobal(GlobalVariable variable) {
      _globalsSet.add(variable);
    }

    /**
     * Modifies _globalsSet, so it is meant to run once, after all propagation.
     */
    GlobalVariable[] build() {
      _globalsSet.addAll(_globalsInCalledMethods);
      return _globalsSet.toArray(new GlobalVariable[_globalsSet.size()]);
    }

    void addGlobalsFromCalledMethod(Builder b) {
      _globalsInCalledMethods.addAll(b._globalsSet);
    }
  }

  private final class GlobalVariablesPropagator {

    GlobalVariablesPropagator() {}

    /**
     * Adds b's direct globals to every caller of method, then recurses into each caller with the
     * same b and g minus one. Example with g = 2, where C calls B, B calls A, and A uses x: B gets
     * x, then propagate(B, bA, 1) gives x to C and stops, since 0 is not above 0. Callers without
     * a builder get nothing, but the recursion still passes through them. The bound g also ends
     * recursion on call cycles.
     */
    void propagate(IModelMethod method, Builder b, int g) {
      for (IModelMethod caller : _callGraph.getMethodsCallingMethod(method)) {
        // propagate information from called method to caller method
        Builder callerBuilder = _buildersMap.get(caller);
        if (callerBuilder != null) {
          callerBuilder.addGlobalsFromCalledMethod(b);
        }
        if (g - 1 > 0) {
          // propagate Globals deeper...
          propagate(caller, b, g - 1);
        }
      }
    }
  }

  /**
   * Dumps both result maps in sorted form, so the output does not depend on hash order.
   */
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    dumper.startDumpingAnalyser("GlobalsMapBuilder_results");
    dumper.sortAndDumpMap(_globalsMap, "Globals_map");
    dumper.sortAndDumpMap(_globalsValuesMap, "Globals_values_map");
    dumper.endDumpingAnalyser();
  }
}
