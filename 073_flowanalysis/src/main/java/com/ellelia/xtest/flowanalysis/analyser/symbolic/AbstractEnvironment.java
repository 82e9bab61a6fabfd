package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.Parameters;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Environment made of a global table plus a call stack of per-method variables, where the last
 * list element is the top frame.
 */
public abstract class AbstractEnvironment implements IEnvironment {

  private ModifiableFlatSimpleLValueTable _globals = new ModifiableFlatSimpleLValueTable();
  private ArrayList<IMethodVariables> _stackVariables = new ArrayList<IMethodVariables>();
  private Region _thrownRegion = null;

  protected AbstractEnvironment() {}

  /**
   * Get call stack variables.
   * 
   * @return ArrayList<IMethodVariables> Variables <br>
   */
  @Override
  public final ArrayList<IMethodVariables> getCallsStackVariables() {
    // Returns the live list, not a copy, so callers' changes alter the stack.
    return _stackVariables;
  }

  /**
   * Peek at the variables on the top of the call stack. <br>
   * 
   * @return IMethodVariables Method variables.
   */
  public IMethodVariables peekCallStackVariables() {
    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    // Throws IndexOutOfBoundsException on an empty stack; callers here check isEmpty first.
    return callsStackVariables.get(callsStackVariables.size() - 1);
  }

  /**
   * Pops the variables from the top of the call stack and returns them.
   * 
   * @return Call stack variables.
   */
  public IMethodVariables popCallStackVariables() {
    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    // Throws IndexOutOfBoundsException on an empty stack.
    return callsStackVariables.remove(callsStackVariables.size() - 1);
  }

  /**
   * Pushes the specified variables to the call stack top.
   * 
   * @param methodVariables the method variables to push
   */
  public void pushCallStackVariables(IMethodVariables methodVariables) {
    getCallsStackVariables().add(methodVariables);
  }

  /**
   * Set a thrown exception.
   * 
   * @param region a simple region
   */
  public void setThrownRegion(Region region) {
    _thrownRegion = region;
  }

  /**
   * Returns thrown exception.
   * 
   * @return thrown exception
   */
  public Region getThrownRegion() {
    return _thrownRegion;
  }

  /**
   * Returns the number of global variables and variables on the top of the call stack.
   * 
   * @return the number of variables.
   */
  @Override
  public final int size() {
    // Counts only globals and the top frame, not outer frames, which matches visitSimpleLValues
    // but not visitSimpleLValueRegionPairs.
    int result = globals().size();
    if (!getCallsStackVariables().isEmpty()) {
      result += peekCallStackVariables().size();
    }
    return result;
  }

  @Override
  public void visitSimpleLValueRegionPairs(ISimpleLValueRegionVisitor visitor) {
    // Unlike size, this visits every frame on the stack, not just the top one.
    globals().visitSimpleLValueRegionPairs(visitor);
    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    for (int i = 0, size = callsStackVariables.size(); i < size; ++i) {
      callsStackVariables.get(i).visitSimpleLValueRegionPairs(visitor);
    }
  }

  @Override
  public final boolean hasSimpleLValues(Region region) {
    if (globals().hasSimpleLValues(region)) {
      return true;
    }

    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    for (int i = 0, size = callsStackVariables.size(); i < size; ++i) {
      // Searches all frames, outermost first.
      if (callsStackVariables.get(i).hasSimpleLValues(region)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Visit variables associated with the given region.
   * 
   * @param visitor a visitor of simple lvalues
   * @param region the region whose simple lvalues are to be visited
   */
  @Override
  public final void visitSimpleLValues(ISimpleLValueVisitor visitor, Region region) {
    globals().visitSimpleLValues(visitor, region);

    if (!getCallsStackVariables().isEmpty()) {
      peekCallStackVariables().visitSimpleLValues(visitor, region);
    }
  }

  @Override
  public Region getRegion(ISimpleLValue simpleLValue) {
    // Global variables are looked up only in globals and never in stack frames.
    if (simpleLValue instanceof GlobalVariable) {
      return globals().getRegion(simpleLValue);
    }
    ArrayList<IMethodVariables> callStackVariables = getCallsStackVariables();
    final int callStackVariablesSize = callStackVariables.size();
    Set<IModelMethod> traversedMethods = new HashSet<IModelMethod>();

    // Walks from the top frame down, so the innermost frame holding the variable wins.
    for (int i = 1; i <= callStackVariablesSize; i++) {
      try {
        IMethodVariables variables = callStackVariables.get(callStackVariablesSize - i);
        if (variables instanceof MethodVariables) {
          MethodVariables methodVariables = (MethodVariables)variables;
          // Skips a MethodVariables frame whose active scope chain does not include the variable's
          // scope.
          if (!containsVariableInScope(methodVariables, simpleLValue)) {
            continue;
          }
        }
        IModelMethod method = variables.getMethod();
        if (method != null) {
          // Only the first frame of each method is consulted. A deeper recursive frame of the same
          // method is skipped even when the top one lacks the region.
          if (!traversedMethods.add(method)) {
            continue;
          }
        }
        Region region = variables.getRegion(simpleLValue);
        if (region == null) {
          continue;
        }
        return region;
      } catch (IllegalStateException e) {
        // Some of the variables are not in scope, try parent one
      }
    }

    return null;
  }

  /**
   * Checks if a variable is in the current scope.
   * 
   * @param variables variables to search
   * @param simpleLValue the lvalue to find
   * @return <code>true</code> if the given variable is in the current scope
   */
  private boolean containsVariableInScope(MethodVariables variables, ISimpleLValue simpleLValue) {
    // Scope match is by equals against each enclosing scope, walking from the innermost scope
    // outward.
    VariableVisibilityScope scope = getScope(variables, simpleLValue);
    if (scope != null) {
      for (ScopeVariables scopeVariables = variables.getLastVariableScope();
          scopeVariables != null; scopeVariables = scopeVariables.getEnclosing()) {
        if (scope.equals(scopeVariables.getScope())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gets last scope with the given variable.
   * 
   * @param variables variables to search
   * @param simpleLValue the lvalue to find
   * @return last scope with the given variable
   */
  private VariableVisibilityScope getScope(MethodVariables variables, ISimpleLValue simpleLValue) {
    // Every lvalue other than ThisReference is cast to IScopedVariable; other types throw
    // ClassCastException.
    if (!(simpleLValue instanceof ThisReference)) {
      return ((IScopedVariable)simpleLValue).getScope();
    }
    // For this, the scope is that of the nearest enclosing Parameters scope; null if none exists,
    // so this is then treated as out of scope.
    for (ScopeVariables scopeVariables = variables.getLastVariableScope();
        scopeVariables != null; scopeVariables = scopeVariables.getEnclosing()) {
      if (scopeVariables instanceof Parameters) {
        return scopeVariables.getScope();
      }
    }
    return null;
  }

  /**
   * Visits references which is localized.
   * 
   * @param visitor visitor of localized references
   * @param region the corresponding region.
   * @see ILocalizedReference
   */
  @Override
  public final void visitLocalizedReferences(final ILocalizedReferenceVisitor visitor,
      final Region region) {
    // region in globals has id == -1
    visitLocalizedReferences(visitor, globals(), region, -1);

    // region in method call stack is localized in method
    int identifier = 0;
    ArrayList<IMethodVariables> callsStack = getCallsStackVariables();
    // Ids count from 0 at the top frame upward, so the id is a frame's distance from the top.
    for (int i = callsStack.size() - 1; i >= 0; --i) {
      final int id = identifier;
      IMethodVariables methodVariables = callsStack.get(i);

      if (region.equals(methodVariables.getReturnedRegion())) {
        visitor.visitLocalizedReference(new ReturnedRegionReference(id, methodVariables.getMethod()));
      }
      // The thrown region is shared, so when it matches it is reported once for every frame.
      if (region.equals(getThrownRegion())) {
        visitor.visitLocalizedReference(new ThrownRegionReference(id));
      }

      // Parameters' variables have zero size.
      if (methodVariables.size() == 0) {
        Region targetObjectRegion = methodVariables.getTargetObjectRegion();
        if (region.equals(targetObjectRegion)) {
          visitor.visitLocalizedReference(new TargetObjectReference(id, methodVariables.getMethod()
              .getDeclaringType().getLanguageDialect().getThisReferenceName()));
        }

        Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();
        if (aActualParameterRegions != null) {
          for (int j = 0; j < aActualParameterRegions.length; ++j) {
            if (region.equals(aActualParameterRegions[j])) {
              // Only the last parameter position of a varargs method is flagged as varargs.
              boolean isVarargsParam = UFlags.isVarargs(methodVariables.getMethod().getFlags()) &&
                  methodVariables.getMethod().getParameterGeneralTypes().length == j + 1;
              visitor.visitLocalizedReference(new ParameterReference(j, id, isVarargsParam));
            }
          }
        }
      }

      visitLocalizedReferences(visitor, methodVariables, region, id);

      ++identifier;
    }
  }

  @Override
  public ISimpleLValueTable globals() {
    return modifiableGlobals();
  }

  protected final IModifiableSimpleLValueTable modifiableGlobals() {
    return _globals;
  }

  /**
   * Replaces the stack list by reference with no copy.
   */
  protected final void setStackVariables(ArrayList<IMethodVariables> stackVariables) {
    _stackVariables = stackVariables;
  }

  protected final void setGlobals(ModifiableFlatSimpleLValueTable globals) {
    _globals = globals;
  }
  
  private static void visitLocalizedReferences(final ILocalizedReferenceVisitor visitor,
      final ISimpleLValueTable table, final Region region, final int identifier) {
    table.visitSimpleLValues(new ISimpleLValueVisitor() {
      @Override
      public void visitSimpleLValue(ISimpleLValue variable) {
        visitor.visitLocalizedReference(new SimpleLValueReference(variable, identifier));
      }
    }, region);
  }
}
