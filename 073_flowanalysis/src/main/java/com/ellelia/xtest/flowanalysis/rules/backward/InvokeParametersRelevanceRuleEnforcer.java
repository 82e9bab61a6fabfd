/*
 * Checks calls to Invoke or BeginInvoke declared on System.Windows.Forms.Control, to see whether
 * the argument array fits the delegate passed as the first argument. The suspicious-point matcher
 * records the parameter type names of that delegate type's Invoke method in the rule state, and it
 * picks the argument expression to track. The backward violation detector then gathers the types
 * stored into the tracked array's elements. When it reaches the array's creation or a scope start,
 * it compares the count with the recorded names, and for object arrays it also compares each type.
 * Every step shares one InvokeParametersRelevanceRuleState, which also marks when the check is
 * finished.
 */
package com.ellelia.xtest.flowanalysis.rules.backward;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class InvokeParametersRelevanceRuleEnforcer extends BackwardSimulationBasedRuleEnforcer{

	/**
	 * Per-path state shared by the matcher and the detector. Both read it through getState() and
	 * cast it to this class.
	 */
	private class InvokeParametersRelevanceRuleState extends BackwardRuleState {
		/**
		 * Parameter type names of the delegate's Invoke method, with type-argument placeholders
		 * resolved where possible. Only the first value set is kept.
		 */
		private String[] _sourceTypeNames;
		/**
		 * Type names of the values written into tracked array elements, held last-to-first because
		 * the detector compares them from the end of the source list.
		 */
		private List<String> _callTypeNames;
		public InvokeParametersRelevanceRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
			_callTypeNames =  new LinkedList<String>(); 
		}
		
		/**
		 * Cleared once a verdict is reached, so later path elements are ignored.
		 */
		private boolean _isInProgress = true;
		/**
		 * Stays false until the first argument's type is found to declare an Invoke method. Until
		 * then, preSimulation checks nothing.
		 */
		private boolean _isMethodCallFound = false;
		
		public boolean isMethodCallFound() {
			return _isMethodCallFound;
		}

		public void setMethodCallFound(boolean val) {
			this._isMethodCallFound = val;
		}

		/**
		 * An unset signature reads as zero parameters, so the count checks still work.
		 */
		public String[] getSourceTypeNames() {
			if (_sourceTypeNames == null) {
				return new String[0];
			}
			return _sourceTypeNames;
		}

		public List<String> getCallTypeNames() {
			return _callTypeNames;
		}

		/**
		 * Later calls, for example from a second Invoke overload, do not overwrite the first
		 * signature.
		 */
		public void setSourceTypeNames(String[] stn) {
			if (_sourceTypeNames == null) {
				_sourceTypeNames = stn;
			}
		}

		public void stopAnalysis() {
			this._isInProgress = false;
		}

		public boolean isAnalysisInProgress() {
			return this._isInProgress;
		}
	}

	public InvokeParametersRelevanceRuleEnforcer(ParameterizableMap parameters) {
		super(parameters);
	}

	public InvokeParametersRelevanceRuleEnforcer(IRuleDescriptor descriptor, ParameterizableMap parameters) {
		super(parameters);
	}

	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new InvokeParametersRelevanceRuleState(startingPath, trackedSetFactory);
	}

	private boolean isTrackedValue(RuleState state, ILValue def) {
		return UTracked.containsTracked(def, state);
	}

	@Override
	public boolean usesSlices() {
		return true;
	}
	
	/**
	 * Returns every argument of the call, but only for Invoke or BeginInvoke declared on
	 * System.Windows.Forms.Control. Any other call, or a call with no declaring type, gives an
	 * empty array.
	 */
	private ISimpleExpression[] getInvokeParameters(IMethodCall call, RuleState state){		
		IMethodCall.Descriptor mcd = call.getBinaryDescriptor();
		IModelMethod mcdm =  mcd.getTargetMethod();
		IModelType mcdmt = mcdm.getDeclaringType();
		if (mcdmt == null) return new ISimpleExpression[0];

		String mcdmtn = mcdmt.getFullyQualifiedName();
		String mcdmn = mcdm.getName();
		ISimpleExpression[] prams = mcd.getParameters();

		if (!"System.Windows.Forms.Control".equals(mcdmtn)) {
			return new ISimpleExpression[0];
		}
		if ("Invoke".equals(mcdmn) ||"BeginInvoke".equals(mcdmn)) {
			return prams;
		} else {
			return new ISimpleExpression[0];
		}
	}
	
	@Override
	public boolean canBeSuspiciousPoint(IPathElement element) {
		return element.getCfgElement() instanceof IMethodCall;
	}
	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		return new SuspiciousElementMatcher(state) {
			
			// Looks up Invoke methods on the argument's simple type and stores their parameter
			// type names as the expected source types.
			private void setUpSourceTypes(ISimpleExpression expr,
					InvokeParametersRelevanceRuleState srs) {
				if (expr instanceof ITyped) {
					ITyped typedPram = (ITyped) expr;
					IModelGeneralType type = typedPram.getType();
					IModelGeneralType[] typeArgs = type.getTypeArguments();
					IModelType mType = UModelGeneralType.getSimpleType(type);
					if (mType == null) return;
					//MethodInfo has TypeInfo with Method of type Invoke  
					for (IModelMethod mmc : mType.getMethods()) {
						if ("Invoke".equals(mmc.getName())) {

							srs.setMethodCallFound(true);
							String[] sourceTypeNames = mmc
									.getParameterGeneralTypeNames();
							// With type arguments present, a name such as "!1" is replaced by the
							// name of typeArgs[1]. Other names are copied unchanged.
							if (typeArgs != null && typeArgs.length > 0) {
								String[] sourceTypeNamesCopy= new String[sourceTypeNames.length] ;
								int i = 0;
								boolean success = true;
								for (String typename : sourceTypeNames) {
									if (typename.startsWith("!")) {
										typename = typename.replaceFirst("!", "");
										try {
											int index = Integer
													.parseInt(typename);
											IModelGeneralType imgt = typeArgs[index];
											sourceTypeNamesCopy[i] = imgt
													.getName();
										} catch (NumberFormatException e) {
											success = false;
										}
									} else {
										sourceTypeNamesCopy[i] = typename;
									}
									i++;
								}

								// If any placeholder is not a number, the unresolved names are
								// used as they are.
								if (success) {
									sourceTypeNames = sourceTypeNamesCopy;
								}
							}

							srs.setSourceTypeNames(sourceTypeNames);
						}
					}
				}
			}
			
			@Override
			protected ISimpleExpression matchElement(IPathElement element) {
				InvokeParametersRelevanceRuleState srs = (InvokeParametersRelevanceRuleState) getState();
				if (element.getCfgElement() instanceof IMethodCall) {
					IMethodCall mc = (IMethodCall) element.getCfgElement();					
					ISimpleExpression[] prams = getInvokeParameters(mc, srs);
					// only 1 or 2 parameters are possible
					if (prams.length > 0) {
						ISimpleExpression pram =prams[0];
						setUpSourceTypes(pram, srs);
					}
					if (prams.length == 2) {
						ISimpleExpression pram = prams[1];
						if (pram instanceof ISimpleLValue) {
							ISimpleLValue ilParam = (ISimpleLValue) pram;
							
							return ilParam;
						}
					} else if (prams.length == 1) {
						return prams[0];
					}
				}
				return null;
			}
		};
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new InvokeParametersRelevanceViolationDetector(state);
	}

	private class InvokeParametersRelevanceViolationDetector extends
			BackwardViolationDetector {

		protected InvokeParametersRelevanceViolationDetector(
				RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement pathElement) {
			// Returns false after a violation, and also right away once the analysis has stopped
			// or no Invoke signature was found.
			final InvokeParametersRelevanceRuleState state = (InvokeParametersRelevanceRuleState) getState();
			if (!state.isAnalysisInProgress() || !state.isMethodCallFound()) {
				return false;
			}
			
			IDefinition def = null;
			if(pathElement instanceof IDefinition){
				def = (IDefinition) pathElement;
			
				ILValue[] ilArray = def.getDefinedVariables();
				// A definition that defines no variables is passed over.
				if (ilArray.length == 0) return true; 
				ILValue il = ilArray[0];
				// Only the creation of the tracked array by an array initializer decides the
				// verdict. Every other definition lets the walk continue.
				if (!(isTrackedValue(state,il) && (def.getDefiningExpression() instanceof ArrayInitExpression))) {
					return true;
				}
				
				
				ArrayInitExpression aie = (ArrayInitExpression) def.getDefiningExpression();
				IValueProvider provider = aie.getValueProvider();
				
				int limit = FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInInitializer();
				if (provider instanceof ArrayInitValueProvider) {
					
					// When exactly `limit` names have been collected, the initializer's values
					// from index `limit` onward are read until one is null or untyped. They are
					// reversed and placed before the collected names so the whole list stays
					// last-to-first. Example with limit 2: collected [b, a] and extras at indexes
					// 2 and 3 (c, d) give [d, c, b, a].
					if (state.getCallTypeNames().size() == limit) {										
						ArrayInitValueProvider arrayProvider = (ArrayInitValueProvider) provider;
						LinkedList<String> additional = new LinkedList<String>();
						for(
								int idx = limit; 
								arrayProvider.getSetValues().get(idx) !=null;
								idx ++
										
						) {
							ISimpleExpression expr = arrayProvider.getSetValues().get(idx);
							if (expr instanceof ITyped) {							
								additional.add(trimTypeName((ITyped) expr));
							} else break;
						}
						Collections.reverse(additional);
						for (String callTypeName : state.getCallTypeNames()) {
							additional.add(callTypeName);
						}
						state.getCallTypeNames().clear();
						state.getCallTypeNames().addAll(additional);
					}
				}

				// For arrays that are not System.Object[], only the element count is compared with
				// the signature.
				if (!isObjectArray(il)) {
					
					int srcTypesCount = state.getSourceTypeNames().length;
					if (state.getCallTypeNames().size() != srcTypesCount) {
						violate(InvokeParametersRelevanceRuleEnforcer.this, getDescriptor().getErrorMessagePatterns()[0]);
						return false;
					}
					state.stopAnalysis();
					return true;
				} else {
					// For object arrays, the count is checked first (message 0), and then each
					// type is checked (message 1).
					int srcTypesCount = state.getSourceTypeNames().length;
					if (state.getCallTypeNames().size() != srcTypesCount) {
						violate(InvokeParametersRelevanceRuleEnforcer.this, getDescriptor().getErrorMessagePatterns()[0]);
						state.stopAnalysis();
						return false;
					}
					
					// The list is last-to-first, so its first name is compared with the last
					// source type. Example: with sources [A, B] the list must be [B, A].
					int i = srcTypesCount;
					for (String callTypeName : state.getCallTypeNames()) {
						i--;
						if (!callTypeName.equals(state.getSourceTypeNames()[i])) {
							violate(InvokeParametersRelevanceRuleEnforcer.this,
									getDescriptor().getErrorMessagePatterns()[1]);
							state.stopAnalysis();
							return false;
						}
					}
					
					state.stopAnalysis();
				}		
			}
			
			// If the scope start is reached without the array's creation ending the check, a count
			// mismatch is still reported.
			if(pathElement instanceof IScopeStart){
				if (state.getSourceTypeNames().length != state
						.getCallTypeNames().size()) {
					violate(InvokeParametersRelevanceRuleEnforcer.this,
							getDescriptor().getErrorMessagePatterns()[0]);
					return false;
				}				
			}
			return true;
		}

		@Override
		public void postSimulation(IPathElement element) {
			InvokeParametersRelevanceRuleState state = (InvokeParametersRelevanceRuleState) getState();
			if (!state.isAnalysisInProgress()) {
				return;
			}
			
			IDefinition def = null;
			if(element instanceof IDefinition){
				def = (IDefinition) element;
				IExpression expr = def.getDefiningExpression();
				ILValue[] vars = def.getDefinedVariables();
				ILValue lhs = null;
				if (vars.length > 0) {
					lhs = vars[0];
				}
				// Only the first defined variable is examined, and only when it is an array
				// element access.
				if (expr instanceof ITyped && lhs != null && lhs instanceof ArrayElementAccess) {
					ArrayElementAccess aea = (ArrayElementAccess) lhs;
					ILValue array = aea.getArray();
					
					if (isTrackedValue(state,array)) {
						state.getCallTypeNames().add(
								trimTypeName((ITyped) expr));
					}
				}				
			}
		}

		/**
		 * Drops a trailing "&" from a type name, so "System.Int32&" becomes "System.Int32".
		 * replaceFirst removes the first "&" in the name.
		 */
		private String trimTypeName(ITyped typed) {
			String typeName = typed.getType().getName();
			if (typeName.endsWith("&")) {
				typeName = typeName.replaceFirst("&", "");
			}
			return typeName;
		}

		/**
		 * Decided purely by the type name of the array variable.
		 */
		private boolean isObjectArray(ILValue il) {
			return il.getType().getName().equals("System.Object[]");
		}
	}
}
