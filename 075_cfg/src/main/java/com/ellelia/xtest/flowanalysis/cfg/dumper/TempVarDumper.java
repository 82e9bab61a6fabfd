/*
 * Renders a temporary variable as readable text. It looks up the variable's defining expression in
 * the collector, then picks one form: a compiler-generated Concat call shown as its operands
 * joined by " + ", the one-line source text at the variable's location, the operand of a top-level
 * cast, a field access, or a dump of the defining expression. Nested dumps are bracketed by
 * pushUsedExpression/popUsedExpression on the collector. L-values go to the given LValueDumper,
 * and the _bTopLevelCast flag is cleared only while dump(ISimpleExpression) runs.
 */
package com.ellelia.xtest.flowanalysis.cfg.dumper;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

public class TempVarDumper extends ExpressionDumper{

	private TempVarDefinitionsCollector _temporaryVariablesDefinitions = null;

	private final ExpressionDumper _lValueDumper;
	
	/**
	 * True except while dump(ISimpleExpression) runs; only while it is true does a defining cast
	 * show just its operand.
	 */
	private boolean _bTopLevelCast = true;

	public TempVarDumper(TempVarDefinitionsCollector definitionsCollector, LValueDumper lValueDumper){
		setTempVarDefinitions(definitionsCollector);
		_lValueDumper = lValueDumper;
	}

	public String getTemporaryVariableName(final TemporaryVariable temporaryVariable, boolean bAllowDumpUsingSourceLocation){
		// The pair is dereferenced without a check, so the collector must return one; either
		// element may be null, and both cases are handled below.
		Pair<IDefinition, IExpression> expr = getDefiningExpression(temporaryVariable);
		IDefinition definition = expr.getFirst();
		IExpression definingExpression = expr.getSecond();
		if(definingExpression instanceof IMethodCall){
			IMethodCall methodCall = (IMethodCall) definingExpression;
			String sMethodName = methodCall.getTargetMethod().getName();
			// dump a "Concat" call as its operands joined with " + "
			if(UControlFlowElement.checkFlag(methodCall, UCfeFlags.COMPILER_GENERATED)
					&& sMethodName.equals("Concat")){//$NON-NLS-1$
				StringBuilder sb = new StringBuilder();
				ISimpleExpression[] aAccessedValues = methodCall.getAccessedValues();
				for(int i=0; i < aAccessedValues.length; i++){
					try{
						// Pushed before each operand and popped in finally, so the collector's
						// stack stays balanced even if dumping throws.
						_temporaryVariablesDefinitions.pushUsedExpression(definingExpression);
						sb.append(super.dump(aAccessedValues[i]));
					}finally{
						_temporaryVariablesDefinitions.popUsedExpression(definingExpression);	
					}
					// A separator goes only between operands, so operands a, b, c give "a + b + c"
					// with no trailing " + ".
					if(i+1 < aAccessedValues.length){
						sb.append(" ");//$NON-NLS-1$
						sb.append("+");//$NON-NLS-1$
						sb.append(" ");//$NON-NLS-1$
					}
				}
				return SourceUtil.shortenIfLong(sb.toString(), 60, 20);
			}
		}
		final IControlFlowElement cfe = definition == null? null: definition.getCfgElement();
		final boolean bShortCircuit = cfe != null && UCfeFlags.testFlag(cfe, UCfeFlags.IF_CONTROL);
		final boolean bAnyMacros = cfe != null && UCfeFlags.isAnyOf(cfe, UCfeFlags.MACROS | UCfeFlags.MACROS_PLAIN);
		final boolean bDynamicCast = cfe != null && UCfeFlags.testFlag(cfe, UCfeFlags.L_FLAG_DYNAMIC_CAST);
		
		SourceLocation sourceLocation = temporaryVariable.getSourceLocation();
		// && binds tighter than ||: a located IF_CONTROL element always uses source text;
		// otherwise the caller must allow it and the element must be absent, macro-free or a
		// dynamic cast. So a macro element without dynamic cast falls through.
		if(sourceLocation != null
				&& (bShortCircuit || bAllowDumpUsingSourceLocation
				&& (cfe == null
						|| !bAnyMacros
						|| bDynamicCast))){
			return SourceUtil.shortenIfLong(SourceUtil.getSourceInOneLine(sourceLocation), 60, 20);
		}
		if(definingExpression instanceof Value
				// a null reference with a known source location is dumped as an expression below
				&& (sourceLocation == null || !(definingExpression instanceof NullReference))){
			// Reached when the source branch was refused, e.g. a macro element; macro values still
			// show their source text, other values give null.
			if(sourceLocation != null && bAnyMacros){
				return SourceUtil.shortenIfLong(SourceUtil.getSourceInOneLine(sourceLocation), 60, 20);
			}
			//do nothing when definition is not available
			return null;
		} else if(_bTopLevelCast && definingExpression instanceof CastOperatorExpression){
			//hide casting for top-level expressions, i.e. "x=a;" instead of "x=(Type)a;"
			return super.dump(definingExpression.getValues()[0]);
		} else if(definingExpression instanceof FieldAccess) {
            // Field accesses are dumped directly, without pushing them onto the collector.
            return super.dump((FieldAccess) definingExpression);
		} else {
			if(definingExpression == null){
				//do nothing when definition is not available
				return null;
			}else{
				try{
					_temporaryVariablesDefinitions.pushUsedExpression(definingExpression);
					return super.dump(definingExpression);
				}finally{
					_temporaryVariablesDefinitions.popUsedExpression(definingExpression);	
				}
			}
		}
	}

	@Override
	public String getTemporaryVariableName(final TemporaryVariable temporaryVariable){
		return getTemporaryVariableName(temporaryVariable, true);
	}

	/**
	 * Final, so the constructor's call cannot be redirected by a subclass.
	 */
	public final void setTempVarDefinitions(final TempVarDefinitionsCollector temporaryVariablesDefinitions){
		_temporaryVariablesDefinitions = temporaryVariablesDefinitions;
	}

	public Pair<IDefinition, IExpression> getDefiningExpression(final TemporaryVariable temporaryVariable){
		return _temporaryVariablesDefinitions.getDefiningExpression(temporaryVariable);
	}
	
	@Override
	public String dump(ISimpleExpression value) {
		// Nested dumps keep their casts; the flag is restored once the dump returns.
		_bTopLevelCast = false;
		String sValue = super.dump(value);
		_bTopLevelCast = true;
		return sValue;
	}
	
	@Override
	protected String dumpLValue(ILValue value) {
		return _lValueDumper.dumpLValue(value);
	}

	@Override
	protected String dumpValueProvider(IValueProvider expression) {
		// Value providers contribute no text to a temporary variable's name.
		return null;
	}
	
	@Override
	protected String dumpTargetObject(IMethodCall methodCall) {
		// A temporary allocated through a constructor call shows no target object.
		if(UControlFlowElement.isTmpVarAllocationViaConstructor(methodCall)){
			return null;
		}
		return super.dumpTargetObject(methodCall);
	}
	
}
