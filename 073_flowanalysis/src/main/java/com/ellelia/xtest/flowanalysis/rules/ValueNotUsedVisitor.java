/*
 * Collects the lvalues that a control-flow element reads, as input to the value-not-used rule.
 * getUsedValues clears the instance's set, runs the inner traverser over the element's path
 * element, and returns an ordered copy; the traverser reports each lvalue back through visit. The
 * traverser reads extra accessed values, a call's target and parameters, the operand of an
 * address-of definition, ordinary accessed values and array initialiser values. For targets and
 * defined variables it records only the pointers, parents and indices needed to reach them, and
 * includeLhs adds the defined variables themselves.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The visitor uses the traverser to collect values which are used (initialized) according to the
 * passed cfg element in this definitely.
 *
 */
public final class ValueNotUsedVisitor implements ILValueVisitor {
	/**
	 * A LinkedHashSet keeps the lvalues in first-visit order and drops repeats, so visiting the
	 * same lvalue twice is harmless.
	 */
	private final Set<ILValue> _usedValues=new LinkedHashSet<>();
	private final ILValueTraverser _valuesUsageDetector= new LValuesUsageTraverser();
	private final boolean _includeLhs;
	
	/**
	 * 
	 * @param includeLhs if lhs in assigments expressions should be included in resolved set
	 */
	public ValueNotUsedVisitor(boolean includeLhs){
		_includeLhs=includeLhs;
	}
	
	public Set<ILValue> getUsedValues(IControlFlowElement element){
		// The set is instance state reused by every call, so it is cleared first and copied on
		// return; a returned set is not changed by later calls.
		_usedValues.clear();
		_valuesUsageDetector.traverse(UPathElement.getElement(element), this);
		return new LinkedHashSet<>(_usedValues);
	}
	
	@Override
	public void visit(ILValue lvalue){
		_usedValues.add(lvalue);
	}
	
	private final class LValuesUsageTraverser implements ILValueTraverser{
		
		@Override
		public void traverse(IPathElement element, ILValueVisitor visitor){
			IDefinition definition = UControlFlowElement.getDefinition(element);
			boolean skipAccessed=false;
			
			
			// the additional accessed values should be also used for the traversing
			for(ISimpleExpression accessedValue:element.getCfgElement().getAdditionalAccessedValues()){
				visitUsed(accessedValue, visitor);
			}
			
			// Method calls return early, so the address-of and definition handling below never
			// applies to them.
			if(element instanceof MethodCallPathElement){
				IMethodCall methodCall=((MethodCallPathElement)element).getMethodCall();
				visitDereferencedAndIndices(methodCall.getTargetObject(), visitor);
				ISimpleExpression[] parameters=methodCall.getParameters();
				for (ISimpleExpression parameter: parameters) {
					// treat Unknown Typed Values as both uninitialized content and it values,
					// in order to both create a violation when sending garbage to outside code,
					// and create infeasible paths
					// when "unknown value" can be e.g null (allocation fail) or garbage depending on value
					if(parameter instanceof UnknownTypedValue) {
						for (ISimpleExpression subValue: parameter.getValues()) {
							visitUsed(subValue, visitor);
						}
					}
					visitUsed(parameter, visitor);
				}
				// The call's result variable counts only through its addressing parts. For
				// example, with `*p = f()`, p is used but `*p` is not, unless includeLhs is set.
				visitDereferencedAndIndices(methodCall.getDefinedVariable(), visitor);
				ITyped type=methodCall.getTargetObject();
				// An lvalue target is also recorded whole, along with its parts again; the set
				// absorbs the repeat.
				if(type instanceof ILValue){
					visitDereferencedAndIndices(type, visitor);
					visitor.visit((ILValue)type);
				}
				if(_includeLhs){
					visitUsed(methodCall.getDefinedVariable(),visitor);
				}
				return;
			}
			// Skip accessed values for address-of operation.
			if((definition!=null)
					&&(definition.getDefiningExpression() instanceof OperatorExpression)
					&&(((OperatorExpression)definition.getDefiningExpression()).getOperator()==UnaryOperator.ADDRESS)){
				// For an address-of definition such as `q = &x`, only the operand x and its
				// addressing parts are recorded. skipAccessed then bypasses the element's accessed
				// values and array initialiser values. The operand is read as the first entry of
				// getValues().
				ISimpleExpression uvalue=definition.getDefiningExpression().getValues()[0];
				if(uvalue instanceof ILValue){
					visitDereferencedAndIndices(uvalue, visitor);
					visitor.visit((ILValue)uvalue);
				}
				skipAccessed=true;
			}
			if(!skipAccessed){
				ISimpleExpression[] accessedValues = element.getCfgElement().getAccessedValues();
				for (ISimpleExpression accessedValue: accessedValues) {
					visitUsed(accessedValue, visitor);
				}
				ArrayInitValueProvider provider=getArrayInitValueProvider(definition);
				if(provider!=null){
					for (ISimpleExpression accessedValue:provider.getAccessedValues()){
						visitUsed(accessedValue, visitor);
					}
				}
			}
			// Elements without a definition stop after their reads.
			if(definition==null){
				return;
			}
			ILValue[] definedVariables = definition.getDefinedVariables();
			// For `a[i] = v` with array-typed `a`, this records `a` and `i`; `a[i]` itself is
			// recorded only when includeLhs is set.
			for (ILValue definedVariable: definedVariables) {
				visitDereferencedAndIndices(definedVariable, visitor);
				if(_includeLhs){
					visitUsed(definedVariable,visitor);
				}
			}
		}
		
		/**
		 * Array initialiser values come either from the defining expression itself or from the
		 * value provider of an allocation; any other expression yields null.
		 */
		private ArrayInitValueProvider getArrayInitValueProvider(IDefinition definition){
			if(definition==null){
				return null;
			}
			IExpression definingExpression=definition.getDefiningExpression();
			if(definingExpression instanceof ArrayInitValueProvider){
				return (ArrayInitValueProvider)definingExpression;
			}
			if(definingExpression instanceof AllocationExpression){
				IValueProvider provider = ((AllocationExpression)definingExpression).getValueProvider();
				if(provider instanceof ArrayInitValueProvider){
					return (ArrayInitValueProvider)provider;
				}
			}
			return null;
		}
		
		/**
		 * Records what must be read to reach an lvalue, but not the lvalue itself; non-lvalues are
		 * ignored. A dereference marks its pointer as used and stops there, while field and
		 * element accesses recurse into their parent or array.
		 */
		private void visitDereferencedAndIndices(ISimpleExpression expression, ILValueVisitor visitor){
			if (!(expression instanceof ILValue)){
				return;
			}
			ILValue lvalue = (ILValue)expression;
			if (lvalue instanceof PointerDeref){
				visitUsed(((PointerDeref)lvalue).getPointer(), visitor);
				return;
			}
			if (lvalue instanceof FieldAccess){
				ILValue parentVariable =((FieldAccess)lvalue).getParent();
				visitor.visit(parentVariable);
				visitDereferencedAndIndices(parentVariable, visitor);
			} else if (lvalue instanceof ArrayElementAccess){
				ILValue array = ((ArrayElementAccess)lvalue).getArray();
				// An array-typed base is recorded and its own parts are walked. Any other base is
				// read as a value through visitUsed. The index is always read.
				if (array.getType().isArray()){
					visitor.visit(array);
					visitDereferencedAndIndices(array, visitor);
				} else{
					visitUsed(array, visitor);
				}
				ITyped index = ((ArrayElementAccess)lvalue).getIndex();
				visitUsed(index, visitor);
				// No need to call visitUsed(), because array[index] is visited as an ILValue by the caller of this method 
			}
		}
		
		/**
		 * Records an expression as read. An array length access counts as a read of its array. An
		 * unknown typed value first reads its sub-values, skipping itself to avoid endless
		 * recursion. For an lvalue, its addressing parts come before the lvalue itself. For
		 * example, `s.f[i]` with array-typed `s.f` visits `s.f`, then `s`, then `i`, then
		 * `s.f[i]`.
		 */
		private void visitUsed(ISimpleExpression expression, ILValueVisitor visitor){
			if(expression instanceof ArrayLengthAccess){
				expression=((ArrayLengthAccess)expression).getArray();
			}
			
			if (expression instanceof UnknownTypedValue){
				for (ISimpleExpression subValue:expression.getValues()){
					if (!expression.equals(subValue)){
						visitUsed(subValue, visitor);
					}
				}
			}
			
			if (!(expression instanceof ILValue)){
				return;
			}
			ILValue lvalue = (ILValue)expression;
			visitDereferencedAndIndices(expression,visitor);
			visitor.visit(lvalue);
		}
	}
}
