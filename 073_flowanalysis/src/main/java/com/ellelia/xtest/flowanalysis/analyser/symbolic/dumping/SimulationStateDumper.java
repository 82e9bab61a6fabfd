/*
 * Turns a path-based simulation state into text lines for debugging, by filling the hooks of
 * AbstractSimulationStateDumper with method variables, a value-to-type map and the inequalities
 * graph. The shared simulation state is cast to PathSimulationState, so a state of another type
 * makes these hooks throw ClassCastException. For each method it prints a header, an optional
 * returned-region line, and then every scope from the outermost enclosing one down to the last.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.IEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/*
 * Collect symbolic simulation state (path state) for future debugging
 * or logging.
 */
public final class SimulationStateDumper extends AbstractSimulationStateDumper {
   public SimulationStateDumper( LValueDumper simpleLValueDumper ) {
      super( simpleLValueDumper );
   }

   protected IEnvironment getEnvironment() {
      // The lvalue table itself serves as the environment, so it must also implement IEnvironment
      // or the cast fails.
      return (IEnvironment)getSimulationState().getSimpleLValueTable();
   }

   protected Collection<String> getMethodVariablesStrings( IMethodVariables methodCallState ) {
      // The cast is needed because the returned region and the scope chain exist only on
      // MethodVariables, not on the interface.
      MethodVariables methodVariables = (MethodVariables)methodCallState;

      Collection<String> result = new ArrayList<String>();
      result.add( "Method '" + methodCallState.getMethod().getName() + "':" ); //$NON-NLS-1$ //$NON-NLS-2$

      Region returnedRegion = methodVariables.getReturnedRegion();
      // The Returned line appears only when a returned region exists and the state holds a value
      // for it; otherwise the method shows no return at all.
      if( returnedRegion != null ) {
         Value returnedValue = getSimulationState().getValue( returnedRegion );
         if( returnedValue != null ) {
            result.add( "    Returned: " + getRegionShortDump( returnedRegion ) ); //$NON-NLS-1$
         }
      }

      // No caption is passed because each scope block already brings its own Parameters or Scope
      // caption.
      result.addAll( format( null, getScopesStrings( methodVariables ) ) );
      return result;
   }

   protected Collection<String> getValueTypeMap() {
      Collection<String> result = new ArrayList<String>();
      PathSimulationState pathState = getPathSimulationState();
      // The values are copied before sorting so the state's own collection is left untouched, and
      // id order keeps the lines in a fixed sequence.
      List<Value> typedValues = new ArrayList<Value>( pathState.getTypedValues() );
      Collections.sort( typedValues, IdentifiableComparator.INSTANCE );

      result.add( "Value-type map: " );//$NON-NLS-1$
      // The placeholder keeps the header from standing alone when no value has a type.
      if( typedValues.isEmpty() ) {
         result.add( "    {empty}" ); //$NON-NLS-1$
      }
      for( Value value : typedValues ) {
         result.add( "    " + value + " = " + pathState.getValueType( value ) ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return result;
   }

   protected String printInequalitiesGraph() {
      InequalitiesGraph inequalitiesGraph = getPathSimulationState().getInequalitiesGraph();

      String sInequalitiesGraphDump = inequalitiesGraph.toString();

      // An empty graph gives an empty string instead of a caption with nothing after it.
      if( sInequalitiesGraphDump.length() == 0 ) {
         return ""; //$NON-NLS-1$
      }
      return "InequalitiesGraph: " + sInequalitiesGraphDump; //$NON-NLS-1$
   }

   private Collection<String> getScopesStrings( MethodVariables localVariables ) {
      ScopeVariables scope = localVariables.getLastVariableScope();
      // With no scope recorded, the method body is a single {empty} line.
      if( scope == null ) {
         return Collections.singleton( "{empty}" ); //$NON-NLS-1$
      }
      return printScopes( scope );
   }

   private Collection<String> printScopes( ScopeVariables scope ) {
      Collection<String> result = new ArrayList<String>();
      // Recursing first prints enclosing scopes before inner ones, e.g. a parameter scope
      // enclosing a block scope yields the Parameters lines, then the Scope lines.
      ScopeVariables enclosingScope = scope.getEnclosing();
      if( enclosingScope != null ) {
         result.addAll( printScopes( enclosingScope ) );
      }

      result.addAll( printScope( scope ) );
      return result;
   }

   private Collection<String> printScope( ScopeVariables scope ) {
      String caption;
      // Only a method parameter scope is captioned Parameters; every other scope kind is captioned
      // Scope.
      if( scope.getScope() instanceof MethodParameterScope ) {
         caption = "Parameters:"; //$NON-NLS-1$
      }
      else {
         caption = "Scope:"; //$NON-NLS-1$
      }
      return format( caption, getSimpleLValueMappings( scope ) );
   }

   private PathSimulationState getPathSimulationState() {
      return (PathSimulationState)getSimulationState();
   }
}
