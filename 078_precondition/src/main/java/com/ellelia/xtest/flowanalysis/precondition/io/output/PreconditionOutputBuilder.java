package com.ellelia.xtest.flowanalysis.precondition.io.output;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleEnforcer;
import com.ellelia.xtest.flowanalysis.precondition.io.IAnalysisErrors;
import com.ellelia.xtest.flowanalysis.precondition.io.vardescs.IVariableDescriptionBuilder;
import com.ellelia.xtest.flowanalysis.precondition.io.vardescs.VariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.io.vardescs.VariableDescriptionBuilderProvider;
import com.ellelia.xtest.language.api.IModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects entry point data, then build() turns recipes into an immutable-looking
 * PreconditionOutput; fields that are never set stay "unknown".
 */
public class PreconditionOutputBuilder {

  /** entry point method name */
  private String _sEntryPointMethod = "unknown";

  /** entry point file path */
  private String _sEntryPointFile = "unknown";

  /**
   * describes kinds of the entry point method
   */
  private String _sEntryPointMethodKinds = "unknown";

  /**
   * describes which kind of object is required in order to call entry point method
   */
  private IModelType _targetObjectType = null;

  /**
   * All lines from entry point file that we try to reach.
   */
  private Set<Integer> _linesToCover = new LinkedHashSet<Integer>();

  /**
   * Created once per builder and reused by every build call.
   */
  private IVariableDescriptionBuilder _varDescriptionBuilder =
    VariableDescriptionBuilderProvider.createBuilder();

  //Setters and getters
  public String getEntryPointFile() {
    return _sEntryPointFile;
  }

  public String getEntryPointMethod() {
    return _sEntryPointMethod;
  }

  public IModelType getTargetObjectType() {
    return _targetObjectType;
  }

  public void setEntryPointMethod(String sEntryPointMethod) {
    _sEntryPointMethod = sEntryPointMethod;
  }

  public void setEntryPointFile(String sEntryPointFile) {
    _sEntryPointFile = sEntryPointFile;
  }

  public void setEntryPointMethodKinds(String sEntryPointMethodKinds) {
    _sEntryPointMethodKinds = sEntryPointMethodKinds;
  }

  public void setTargetObjectType(IModelType targetObjectType) {
    _targetObjectType = targetObjectType;
  }

  public void clearLinesToCover() {
    // Affects only outputs built after this call, because build copies the lines.
    _linesToCover.clear();
  }

  public void addLinesToCover(int line) {
    // A repeated line is stored once and insertion order is kept; the output sorts the lines
    // anyway.
    _linesToCover.add(line);
  }

  //Object building API 
  /**
   * Builds the output with the analysis errors of the entry point (timeout, simulation errors,
   * path limits) written among its fields.
   */
  public PreconditionOutput build(Collection<Recipe> recipes, PreconditionRuleEnforcer.AnalysisErrors analysisErrors) {
    // Errors are added after the output is built, so they never affect recipe filtering or
    // variable descriptions.
    PreconditionOutput output = build(recipes);
    // A null errors object gives the same output as build(recipes).
    if (analysisErrors != null) {
      // Each check adds at most one code, always in the order timeout, simulation errors, path
      // limits, which is also their order in the JSON.
      if (analysisErrors.existTimeout()) {
        output.addAnalysisError(IAnalysisErrors.TIMEOUT);
      }
      if (analysisErrors.existSimulatioErrors()) {
        output.addAnalysisError(IAnalysisErrors.SIMULATION_ERRORS);
      }
      if (analysisErrors.existPathLimits()) {
        output.addAnalysisError(IAnalysisErrors.PATH_LIMITS);
      }
    }
    return output;
  }

  public PreconditionOutput build(Collection<Recipe> recipes) {
    // Null when no target type was set, and the output then leaves out the targetObjectType field.
    String sTargetObjectType = getStringNameOfTargetObjectType();

    List<Recipe> recipesToSave = getRecipesToSave(recipes);

    // The lines are copied so that later addLinesToCover or clearLinesToCover calls on this
    // builder do not change an output that was already built.
    Set<Integer> linesToCover = new LinkedHashSet<Integer>(_linesToCover);
    Set<VariableDescription> varDescs = new HashSet<VariableDescription>();
    // If the variable descriptions fail to build, the error is logged with the entry point and the
    // output is still built with an empty set.
    try {
      varDescs = _varDescriptionBuilder.buildVariableDescriptions(recipesToSave);
    } catch (PreconditionException e) {
      // Log entry point file and method together with the error
      StringBuilder sb = new StringBuilder();
      // Only the exception message is logged, not its stack trace.
      sb.append("_sEntryPointFile: ").append(_sEntryPointFile).append(System.lineSeparator());
      sb.append("_sEntryPointMethod: ").append(_sEntryPointMethod).append(System.lineSeparator());
      sb.append(e.getMessage()).append(System.lineSeparator());
      Logger.INSTANCE.error(sb.toString());
    }

    // The filtered recipe list is handed over by reference, and the output later sorts it in
    // place.
    return new PreconditionOutput(_sEntryPointMethod, _sEntryPointFile, sTargetObjectType, linesToCover,
        _sEntryPointMethodKinds, recipesToSave, varDescs);
  }

  private String getStringNameOfTargetObjectType() {
    return _targetObjectType != null ? _targetObjectType.getFullyQualifiedName() : null;
  }

  private List<Recipe> getRecipesToSave(Collection<Recipe> recipes) {
    List<Recipe> result = new ArrayList<Recipe>();

    // Both filter flags are read once per build, so a property change takes effect only from the
    // next build.
    boolean bHideNotFinishedPaths = FAGlobalProperties.INSTANCE.shouldUtaHideNotFinishedPaths();
    boolean bHideNotCompletedData = FAGlobalProperties.INSTANCE.shouldHideNonCompletedData();
    for (Recipe recipe : recipes) {

      // A path is dropped if it is unfinished while hiding is on, or if its conditions are
      // incomplete while hiding of incomplete data is on.
      if ((bHideNotFinishedPaths && "NOT_FINISHED".equals(recipe.getPathStatus())) ||
        (bHideNotCompletedData && !recipe.isDataCompleted())) {
        continue;
      }

      // Cancelled paths are kept but reported as NOT_FINISHED; this mutates the caller's Recipe
      // object, and it runs after filtering, so a cancelled path is not hidden by the
      // unfinished-path flag.
      if ("CANCELLED".equals(recipe.getPathStatus())) {
        recipe.setPathStatus("NOT_FINISHED");
      }

      result.add(recipe);
    }

    return result;
  }

}
