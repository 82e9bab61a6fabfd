/*
 * Reports variable-length array definitions whose size expressions are unsafe on a path. Before
 * each element is simulated, the detector looks at definitions of array-typed variables
 * initialised by an array init expression and reads the symbolic value of every dimension. A
 * dimension is flagged when it can break the greater-than-zero constraint, when it is an unknown
 * value with no upper limit in the inequalities graph, or both, and each flagged dimension adds
 * its own violation built on a cloned path.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.graph.IEdge;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraphVertexValue;
import com.ellelia.xtest.flowanalysis.graph.UnknownValueVertexValue;
import com.ellelia.xtest.flowanalysis.graph.Vertex;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.LValueSimpleConstraint;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;

public class VlaSizeRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{
	/**
	 * Parameter key read in the constructor; when false, an unknown value also counts as bounded
	 * if the graph relates it by a less-type edge to another unknown value.
	 */
	public static String REPORT_ON_UNKNOWN_UPPER_LIMIT_PARAM = "reportOnUnknownUpperLimit";

	private final boolean _bReportOnUnknownValueUpperLimits;

	public VlaSizeRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor )
	{
		super( parameters, descriptor );
		_bReportOnUnknownValueUpperLimits = parameters.getBooleanValue( REPORT_ON_UNKNOWN_UPPER_LIMIT_PARAM );
	}

	@Override
	protected ViolationDetector createViolationDetector( RuleState state )
	{
		return new VlaSizeRuleViolationDetector( state );
	}

	private class VlaSizeRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
	{
		protected VlaSizeRuleViolationDetector( RuleState ruleState )
		{
			super( ruleState );
		}

		@Override
		public boolean preSimulation( final IPathElement element )
		{
			// The check runs before simulation, so dimension values are read in the state
			// preceding the definition; every branch ends in the superclass call.
			if( element instanceof ISingleDefinition )
			{
				ISingleDefinition definitionElement = (ISingleDefinition)element;
				ILValue definedVariable = definitionElement.getDefinedVariable();
				if( definedVariable == null )
				{
					return super.preSimulation( element );
				}
				IModelGeneralType definedVarType = definedVariable.getType();
				if( definedVarType.isArray() )
				{
					IExpression definingExpression = definitionElement.getDefiningExpression();
					if( definingExpression instanceof ArrayInitExpression )
					{
						ISimpleExpression[] dimensions = ((ArrayInitExpression)definingExpression).getValues();
						for( ISimpleExpression dimension : dimensions )
						{
							checkDimension( definedVariable, dimension );
						}
					}
				}
			}
			return super.preSimulation( element );
		}

		private void checkDimension( ILValue lValue, ISimpleExpression dimension )
		{
			Value value = USimulationStateReading.getValue( getPath().getSimulationState(), dimension );
			// A dimension whose value cannot be read is not checked at all.
			if( value == null )
			{
				return;
			}

			boolean bLessThanZero = false;
			boolean bNoUpperLimit = false;
			// Set when the value may be zero or negative, i.e. not provably greater than zero.
			if( ULValueConstraint.canConstraintBeBroken( getState(), value, _GREATER_THAN_ZERO ) )
			{
				bLessThanZero = true;
			}

			if( value instanceof UnknownValue )
			{
				// Consider unbounded UnknownValue variable as equal to infinite.
				if( !isValueHasUpperLimit( (UnknownValue)value ) )
				{
					bNoUpperLimit = true;
				}
			}

			// The pattern index follows the flags: both set picks 2, only the sign flag picks 0,
			// only the unbounded flag picks 1, and with neither no violation is made. For example,
			// an unknown size that may be -1 and has no upper bound uses pattern 2.
			String sMessagePattern = null;
			if( bLessThanZero && bNoUpperLimit )
			{
				sMessagePattern = getDescriptor().getErrorMessagePatterns()[2];
			}
			else if( bLessThanZero )
			{
				sMessagePattern = getDescriptor().getErrorMessagePatterns()[0];
			}
			else if( bNoUpperLimit )
			{
				sMessagePattern = getDescriptor().getErrorMessagePatterns()[1];
			}

			if( sMessagePattern != null )
			{
				// The violation is built on a clone of the current path; the message's two
				// arguments are the presentations of the defined variable and of the dimension
				// expression.
				FlowPath path = getPath().clone();
				String sMessage = UFormat.format( sMessagePattern, new Object[] { UExpressionDumper.getPresentationForExpression( getPath(), lValue ),
				  UExpressionDumper.getPresentationForExpression( getPath(), dimension ) } );
				Violation violation = new Violation( new FinishedFlowPath( path ), path.getViolationBeginningPointer(), VlaSizeRuleEnforcer.this, sMessage, 'P' );
				addViolation( violation );
			}
		}

		/**
		 * A known lowest upper bound settles the answer; otherwise, only when reporting on unknown
		 * upper limits is turned off, the value's vertex in the graph's DAG is searched for an
		 * outgoing edge whose source is another unknown value with a less-type operator, which
		 * also counts as a limit.
		 */
		private boolean isValueHasUpperLimit( UnknownValue unknownValue )
		{
			RuleState ruleState = getState();
			InequalitiesGraph ineqGraph = ruleState.getSimulationState().getInequalitiesGraph();
			if( ineqGraph.getLowestUpperBound( unknownValue ) != null )
			{
				return true;
			}
			else if( !_bReportOnUnknownValueUpperLimits )
			{
				Vertex<InequalitiesGraphVertexValue> vertex = ineqGraph.getDag().getVertex( new UnknownValueVertexValue( unknownValue ) );
				if( vertex != null )
				{

					for( IEdge<InequalitiesGraphVertexValue> outgoingEdge : vertex.outgoing() )
					{
						Value val = outgoingEdge.source().value().getValue();
						if( val instanceof UnknownValue )
						{
							InequalityOperator operator = InequalitiesGraph.getInequalityOperator( outgoingEdge );
							if( operator.isLessType() )
							{
								return true;
							}
						}

					}
				}

			}
			return false;
		}
	}

	/**
	 * The value > 0 constraint that every dimension is tested against.
	 */
	private static final ILValueConstraint _GREATER_THAN_ZERO = new LValueSimpleConstraint( LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN, BigInteger.ZERO );

}
