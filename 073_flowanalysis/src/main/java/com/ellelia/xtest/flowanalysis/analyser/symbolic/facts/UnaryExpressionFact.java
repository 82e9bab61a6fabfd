package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.graph.IEdge;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraphVertexValue;
import com.ellelia.xtest.flowanalysis.graph.UnknownValueVertexValue;
import com.ellelia.xtest.flowanalysis.graph.Vertex;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class UnaryExpressionFact extends Formula {

  /**
   * Operand.
   */
  private UnknownValue _operand = null;

  /**
   * The unary operator.
   */
  private final UnaryOperator _operator;

  public UnaryExpressionFact( UnknownValue leftHandSide, UnaryOperator operator, UnknownValue value ) {
    super( leftHandSide );
    _operator = operator;

    _operand = value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Operator getOperator() {
    return _operator;
  }

  /**
   * Gets the operand represented by single unknown value.
   *
   * @return operand.
   */
  public final UnknownValue getOperand() {
    return _operand;
  }

  /**
   * Sets the operand.
   *
   * @param operand
   */
  final void setOperand( UnknownValue operand ) {
    _operand = operand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
    visitor.visitUnknownValue( _operand );

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean rightHandEquals( AbstractDependency other ) {
    // Equal right-hand sides require the same unary operator and the same operand object.
    if( !(other instanceof UnaryExpressionFact) )
      return false;

    UnaryExpressionFact otherUEF = (UnaryExpressionFact)other;
    return _operator.equals( otherUEF._operator ) && _operand.equals( otherUEF._operand );
  }

  @Override
  protected FactValueReplacer getReplacer( Modifications replacements, ISimulationContext context ) {
    return new UnaryExpressionFactValueReplacer( replacements, this, context );
  }

  /**
   * Takes the signed numeric constant bounds of the first value from the inequalities graph and
   * asserts their negations as bounds of the second value.
   *
   * @param modifications The interface gathering changes in the simulation state.
   * @param inequalitiesGraph Inequalities graph.
   * @param operand Value whose constant bounds are read.
   * @param lhsVar Value that receives the negated bounds.
   */
  private void updateInequalitiesOfNegatedValue( Modifications modifications,
    InequalitiesGraph inequalitiesGraph, UnknownValue operand, UnknownValue lhsVar ) {
    // An operand with no vertex has no bounds, so nothing is propagated.
    Vertex<InequalitiesGraphVertexValue> vertexOfOperand = inequalitiesGraph.getDag().getVertex(
      new UnknownValueVertexValue( operand ) );
    if( vertexOfOperand == null ) {
      return;
    }

    // Assertions are gathered first and applied afterwards, so the graph is not changed while its
    // edge collections are being read.
    List<Pair<Value, InequalityOperator>> assertions = new ArrayList<>();

    Collection<IEdge<InequalitiesGraphVertexValue>> operandOutgoingEdges = vertexOfOperand
      .outgoing();
    Collection<IEdge<InequalitiesGraphVertexValue>> operandIncomingEdges = vertexOfOperand
      .incoming();

    for( IEdge<InequalitiesGraphVertexValue> edge : operandOutgoingEdges ) {
      Value val = edge.target().value().getValue();

      if( val instanceof NumericConstant ) {
        NumericConstant numericConstant = (NumericConstant)val;

        // Unsigned bounds are skipped, because negating an unsigned constant does not give a
        // usable signed bound.
        if( UModelGeneralType.isUnsigned( numericConstant.getType() ) ) {
          continue;
        }

        InequalityOperator operator = InequalitiesGraph.getInequalityOperator( edge );
        // convert "op <= b" to "lhs >= -b"
        assertions.add( new Pair<Value, InequalityOperator>( numericConstant.negate(), operator
          .invert() ) );
      }
    }

    // Incoming edges hold lower bounds: "a < op" becomes "-a > lhs", which is the same operator
    // with the operands read as "-a op lhs".
    for( IEdge<InequalitiesGraphVertexValue> edge : operandIncomingEdges ) {
      Value val = edge.source().value().getValue();

      if( val instanceof NumericConstant ) {
        NumericConstant numericConstant = (NumericConstant)val;

        if( UModelGeneralType.isUnsigned( numericConstant.getType() ) ) {
          continue;
        }

        InequalityOperator operator = InequalitiesGraph.getInequalityOperator( edge );
        // for converting "op > a" to "lhs < -a" don't need to convert operator,
        // because simply "-a OPERATOR lhs"
        assertions.add( new Pair<Value, InequalityOperator>( numericConstant.negate(), operator ) );
      }
    }

    for( Pair<Value, InequalityOperator> pair : assertions ) {
      // Every asserted bound uses the receiving value as its first argument and the negated
      // constant as its second.
      inequalitiesGraph.assertInequality( modifications, lhsVar, pair.getFirst(), pair.getSecond() );
    }
  }

  /**
   * For unary minus, propagates negated constant bounds between the operand and the LHS.
   */
  @Override
  public void inequalitiesGraphUpdated( Modifications modifications,
    InequalitiesGraph inequalitiesGraph, ISimulationContext context ) {
    // Only unary minus carries bounds over; other unary operators leave the graph unchanged.
    if( _operator == UnaryOperator.MINUS ) {
      UnknownValue lhs = (UnknownValue)getLeftHandSide();
      updateInequalitiesOfNegatedValue( modifications, inequalitiesGraph, _operand, lhs );
      // Bounds are carried both ways, since "lhs = -op" also means "op = -lhs".
      updateInequalitiesOfNegatedValue( modifications, inequalitiesGraph, lhs, _operand );
    }
  }

}
