/*
 * Finds signal handlers that call methods which are not async-signal-safe or that touch non-atomic
 * global variables. postProcessRuleData reads the "signal" registration calls from the enforcer's
 * handler map and builds matchers from the signals.xml model and the user's safe-method list.
 * analyzeMethodCall resolves each handler method once, and analyze scans every element of its
 * CFGs. callToNonAsynchronousSafe descends into callee bodies up to a fixed depth, and
 * LValueVisitor gathers the globals. addViolation packages each finding with a registration path
 * and a violation path, tagged with a type code of 0, 1 or 2.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeProxy;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppMemberPointerGeneralType;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.checker.rule.HandlerViolation;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.repository.ScopedMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CppSignalHandlerRulePostProcessor implements IRulePostProcessor {
	private static final long serialVersionUID = -8072563212384385419L;
	
	/**
	 * Used only to read the rule id and the error-message patterns; index 0 is the unsafe call, 1
	 * is one global and 2 is several globals.
	 */
	private final IRuleDescriptor _descriptor;
	/**
	 * Source of the handler registrations and the enforcer attached to every violation built here.
	 */
	private final IRuleEnforcer _enforcerForPostProcess;
	/**
	 * Holds the three option keys declared below.
	 */
	private final com.ellelia.xtest.language.api.models.ParameterizableMap _parameters;
	
	public static final String POSIX_VERSION = "posixVersion";
	public static final String USER_SAFE_METHODS = "safeMethods";
	public static final String REPORT_ON_SIGNAL = "reportOnSignal";

		public CppSignalHandlerRulePostProcessor(IRuleDescriptor descriptor,
				IRuleEnforcer enforcerForPostProcess,
				ParameterizableMap parameters) {
			_descriptor = descriptor;
			_enforcerForPostProcess = enforcerForPostProcess;
			_parameters = parameters;
		}

		@Override
		public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
			List<FAViolation> result = new ArrayList<FAViolation>();	

			// Only registrations of the "signal" kind are examined; other handler kinds in the map
			// are ignored.
			Set<IMethodCall> handlerCalls = _enforcerForPostProcess.getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations("signal");
			if (handlerCalls == null) { // no handler registered
				return result;
			}
			try {
				Set<IModelMember> signalHandlers = new HashSet<IModelMember>(); // to cache signal handlers that were analyzed
				@SuppressWarnings("unchecked")
				IModelInterpreter[] aModelInterpreters = new IModelInterpreter[2];
				aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.SIGNAL, "signal");
				// The pair's first value selects the modeler for the safe matcher, and the second
				// names the dataset that the interpreter reads.
				Pair<ModelAspectId, String> model = getMatchingModel(_parameters);
				aModelInterpreters[1] = new SingleAffectedValueInterpreter(model.getFirst(), model.getSecond());
				// One stream of signals.xml is interpreted by both interpreters, so both aspects
				// come from the same file.
				IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[]{ CppCSFARuleStrategy.getModelStream("signals.xml") }, aModelInterpreters );
				
				// matchers
				IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher = new MethodCallMatcher( builder.getModeler(model.getFirst()) );
				// Matches calls to signal-registration functions, for the reportOnSignal option.
				IMethodCallMatcher<ModelMethodDescriptor> signalMatcher = new MethodCallMatcher( builder.getModeler(ModelAspectId.SIGNAL) );
				// Methods the user declares safe; a call to one of them is never reported as a
				// leaf call, even when the model does not list it.
				List<IElementInfo> userMethods = _parameters.getListValue( CppSignalHandlerRulePostProcessor.USER_SAFE_METHODS );
				AbstractMethodMatcher<?> userSafeMatcher = UElementInfo.composeMethodMatcher( ModelAspectId.USER_METHODS,
												userMethods, null, "", FAExtensions.getXmlModelElementFactory() );
				ScopedMethodInfoProvider provider = Configuration.getScopedMethodInfoProvider();
	
				// The handler cache and the result list are shared by every registration call, so
				// a handler reached from several registrations is analyzed only once.
				for (IMethodCall methodCall : handlerCalls) {
					analyzeMethodCall( methodCall, asynchronousSafeMatcher, userSafeMatcher, signalMatcher, provider, signalHandlers, result );	
				}
			} catch (Exception e) {
				// Any exception stops the loop; violations already added stay in the returned
				// list.
				Logger.getLogger().warn("Exception caught while initializing data for rule " + 
																_descriptor.getRuleDescription().getRuleId() + ". Results of this rule may be corrupted.");
				Logger.getLogger().warn(e);
			}
			return result;
		}

	/**
	 * Analyzes the passed method call with regards to signal handler rules
	 * @param methodCall
	 * @param asynchronousSafeMatcher
	 * @param userSafeMatcher
	 * @param signalMatcher
	 * @param provider
	 * @param signalHandlers
	 */
	private void analyzeMethodCall( IMethodCall methodCall, IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher,
				AbstractMethodMatcher<?> userSafeMatcher, IMethodCallMatcher<ModelMethodDescriptor> signalMatcher,
				ScopedMethodInfoProvider provider, Set<IModelMember> signalHandlers, List<FAViolation> result ) {
		ISimpleExpression[] aParams = methodCall.getParameters();
		// Only two-argument calls whose second argument is typed are examined, as in
		// signal(SIGINT, &Cls::onSig); every other form is skipped silently.
		if (aParams.length != 2 || !(aParams[1] instanceof ITyped)) {
			return;
		}

		// The handler is identified through the element type of the second argument's type.
		IModelGeneralType type = ((ITyped)aParams[1]).getType().getElementType();
		// only handlers given as member pointers indicate the handler method
		if (type instanceof IMemberPointerGeneralType) {
			// The member the pointer designates, which is the handler method.
			IModelMember member = ((IMemberPointerGeneralType) type).getPointedMember();
			// Set.add returns false for a repeat, so violations always point at the first
			// registration call seen for that handler.
			if (member instanceof IModelMethod && signalHandlers.add(member)) { // to analyze each handler only once
				// A method may own several CFGs, and each is scanned with the same registration
				// call.
				for (IMethodCfg cfg : provider.getMethodInfo((IModelMethod) member).getCfgs()) {
					analyze(methodCall, cfg, asynchronousSafeMatcher, userSafeMatcher, signalMatcher, result);
				}
			}
		}
	}

	/**
	 * Returns a pair of ModelAspectId and dataset (safe?.xml) that matches the parameters provided
	 * @param parameters
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Pair<ModelAspectId, String> getMatchingModel(ParameterizableMap parameters) {
		// A null value makes the String switch throw NullPointerException, which
		// postProcessRuleData's catch logs.
		String sValue = parameters.getStringValue( POSIX_VERSION );
		switch (sValue) {
		// "None" yields a null aspect and an empty dataset name.
		case "None" : return new Pair( null, "" );
		case "Strict" :	return new Pair( ModelAspectId.ASYNCHRONOUS_SAFE_STRICT, "safeStrict" );
		// One- and two-digit spellings are equivalent: "1" and "01" both select safe01.
		case "1" :
		case "01" : return new Pair( ModelAspectId.ASYNCHRONOUS_SAFE01, "safe01" );
		case "3" :
		case "03" : return new Pair( ModelAspectId.ASYNCHRONOUS_SAFE03, "safe03" );
		case "4" :
		case "04" : return new Pair( ModelAspectId.ASYNCHRONOUS_SAFE04, "safe04" );
		case "8" :
		case "08" : return new Pair( ModelAspectId.ASYNCHRONOUS_SAFE08, "safe08" );
		case "13" : return new Pair( ModelAspectId.ASYNCHRONOUS_SAFE13, "safe13" );
		// Any unlisted value, for example "16" or "7", falls back to safe16.
		default : return new Pair( ModelAspectId.ASYNCHRONOUS_SAFE16, "safe16" );
		}
	}

	/**
	 * Adds a violation to the passed list, with additional path for the original call (signal registration method call)
	 * @param violations
	 * @param element
	 * @param call
	 * @param sMessage
	 * @param type
	 */
	private void addViolation(List<FAViolation> violations, IPathElement element, IMethodCall call, String sMessage, int type){
		// Builds a one-element registration path from the registration call, so the report can
		// show where the handler was installed.
		IModelMethod targetMethod = call.getTargetMethod();
		MethodEntering methodEntering = new MethodEntering(call, targetMethod);
		FlowPath registrationPath = new FlowPath(methodEntering);
		// The violation path holds only the offending element, which is also its first element.
		FlowPath violationPath = new FlowPath(element);
		// The registration's MethodEntering is passed as the cause element, and the type code is
		// stored for message selection.
		Violation violation = new SignalHandlerViolation(
				new FinishedFlowPath(violationPath),
				violationPath.getFirstElementPointer(), _enforcerForPostProcess, sMessage, methodEntering, type);
		violation.addNamedPath(Messages.PATH_NAME_SIGNALREGISTRATION, registrationPath);
		// The path name follows the same 0, 1 and other mapping that the enforcer uses for point
		// messages.
		switch (type) {
			case 0:
				violation.addNamedPath(Messages.SIGHAN_PATH_NAME_POINT_0, violationPath);
				break;

			case 1:
				violation.addNamedPath(Messages.SIGHAN_PATH_NAME_POINT_1, violationPath);
				break;

			default:
				violation.addNamedPath(Messages.SIGHAN_PATH_NAME_POINT_2, violationPath);
				break;
		}
		// Validation may reject the violation by returning null, in which case nothing is added.
		FAViolation resultViolation = UViolation.getFAViolationWithValidation(violation, _enforcerForPostProcess);
		if (resultViolation != null) {
			violations.add(resultViolation);
		}
	}

	/**
	 * Analyzes the control flow of the passed handler (registration of which was 'call')
	 * @param cfg
	 * @param asynchronousSafeMatcher
	 * @param userSafeMatcher
	 * @param signalMatcher
	 * @param violations
	 */
	private void analyze(IMethodCall call, IMethodCfg cfg,
						 IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher,
						 AbstractMethodMatcher<?> userSafeMatcher, IMethodCallMatcher<ModelMethodDescriptor> signalMatcher, List<FAViolation> violations) {
		for (IControlFlowElement cfgElement : cfg) {
			// Compiler-generated and macro-expanded elements are skipped, so they never produce
			// findings.
			if (UCfeFlags.isAnyOf(cfgElement, UCfeFlags.COMPILER_GENERATED | UCfeFlags.MACROS)) {
				continue;
			}
			IPathElement element = UPathElement.getElement( cfgElement );
			// A fresh visitor for each element keeps the global count local to that element.
			LValueVisitor visitor = new LValueVisitor();
			LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);
			if (visitor._globals.size() == 1){
				// One global: pattern 1 is filled with the handler name and the variable.
				String sMessage = UFormat.format( _descriptor.getErrorMessagePatterns()[1], cfg.getMethod().getName(), visitor._globals.iterator().next() );
				addViolation(violations, element, call, sMessage, 1);
			} else if (visitor._globals.size() > 1){
				// Several globals, for example a and b, build "\"a\", \"b\", "; the substring
				// drops the trailing comma and space.
				StringBuilder varBuilder = new StringBuilder();
				for (GlobalVariable var : visitor._globals){
					varBuilder.append("\"").append(var).append("\"").append(",").append(" ");
				}
				String sMessage = UFormat.format( _descriptor.getErrorMessagePatterns()[2], cfg.getMethod().getName(), varBuilder.substring(0, varBuilder.length() - 2) );
				addViolation(violations, element, call, sMessage, 2);
			}

			// Only MethodEntering elements carry calls; one element can produce both a
			// global-variable and a call violation.
			if (!(element instanceof MethodEntering)){
				continue;
			}
			IMethodCall methodCall = ((MethodEntering)element).getMethodCall();
			// A depth of 3 lets the check read the callee's body plus three further nested levels
			// of calls.
			if ( callToNonAsynchronousSafe(methodCall, asynchronousSafeMatcher, userSafeMatcher, signalMatcher, 3)) {
				// Pattern 0 is filled with the handler name and the callee name.
				String sMessage = UFormat.format( _descriptor.getErrorMessagePatterns()[0], cfg.getMethod().getName(),
						methodCall.getTargetMethod().getName() );
				addViolation(violations, element, call, sMessage, 0);
			}
		}
	}

	/**
	 * Checks if the method call is a call to an asynchronous non safe function, or to a method
	 * that uses global variables or calls such a function
	 * @param methodCall
	 * @param asynchronousSafeMatcher
	 * @param userSafeMatcher
	 * @param signalMatcher
	 * @param level
	 * @return
	 */
	private boolean callToNonAsynchronousSafe(IMethodCall methodCall, IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher,
			AbstractMethodMatcher<?> userSafeMatcher, IMethodCallMatcher<ModelMethodDescriptor> signalMatcher, int level ) {
		// Calls made on an object whose simple type's qualified name matches the atomic-type
		// pattern are treated as safe without further checks.
		ITyped targetObject = methodCall.getTargetObject();
		if (targetObject != null && targetObject.getType().isSimple()
								&&UModelGeneralType._ATOMIC_TYPE_PATTERN.matcher(targetObject.getType().getSimpleType().getFullyQualifiedName()).matches()){
			return false;
		}
		ScopedMethodInfoProvider provider = Configuration.getScopedMethodInfoProvider();
		// A callee with CFGs is judged only by its body: the async-safe and user lists are
		// consulted only for callees without CFGs.
		ICfgIdentifier[] aIdentifiers = provider.getMethodInfo(methodCall.getTargetMethod()).getCfgIdentifiers();
		if (aIdentifiers.length > 0) { // descend into the called method's body
			for (ICfgIdentifier identifier : aIdentifiers) {
				for (IControlFlowElement element : provider.getGraph(identifier)) {
					LValueVisitor visitor = new LValueVisitor();
					LValueTraverser.DEFAULT_INSTANCE.traverse(UPathElement.getElement(element), visitor);
					// A non-atomic global anywhere in the callee's body makes the call unsafe, at
					// any depth.
					if (visitor._globals.size() > 0){
						return true;
					} else if (level > 0 && element instanceof IMethodCall && callToNonAsynchronousSafe((IMethodCall)element, asynchronousSafeMatcher, userSafeMatcher, signalMatcher, level - 1)) {
						return true;
					}
				}
			}
		} else {
			// With reportOnSignal on, a call matching the signal model counts as unsafe even if it
			// is also listed as async-safe.
			if (_parameters.getBooleanValue(REPORT_ON_SIGNAL) && signalMatcher.match(methodCall, methodCall.getTargetMethod()))
				return true;
			// A bodiless callee is unsafe unless the chosen async-safe model or the user's safe
			// list matches it.
			if (!asynchronousSafeMatcher.match(methodCall, methodCall.getTargetMethod()) &&
					!userSafeMatcher.match(methodCall.getTargetMethod())
				   ) {
				return true;
			}
		}
		// Reached when a body scan finds neither globals nor unsafe nested calls.
		return false;
	}

	/**
	 * Gathers the global variables visited in one element; the LinkedHashSet keeps first-visit
	 * order for the message and drops repeats.
	 */
	private static class LValueVisitor implements ILValueVisitor {
		private Set<GlobalVariable> _globals = new LinkedHashSet<GlobalVariable>();

		@Override
		public void visit(ILValue value) {
			// Locals, members and other lvalues are ignored.
			if (!(value instanceof GlobalVariable)) {
				return;
			}
			GlobalVariable globVar = (GlobalVariable) value;
			IModelGeneralType type = globVar.getType();
			// Walks through proxy wrappers until a decision is reached. A name containing "atomic"
			// in any case, such as std::atomic<int>, is excluded, as is a member-pointer element
			// type. Any other non-proxy type is recorded.
			while (true) {
				if (type.getName().toLowerCase().contains("atomic")) {
					break;
				}
				if (type.getElementType() instanceof CppMemberPointerGeneralType) {
					break;
				}
				if (type instanceof CppGeneralTypeProxy) {
					// The unwrapped type is checked again on the next pass.
					type = ((CppGeneralTypeProxy) type).getProxyObject(); /* unwrap the proxied type */
				} else {
					_globals.add((GlobalVariable) value); break;
				}
			}
		}
	}
	
  /**
   * Carries the finding's type code so the presentation provider can pick point text without
   * parsing the message.
   */
  public static class SignalHandlerViolation extends HandlerViolation {
    private static final long serialVersionUID = 1L;
    
    /**
     * 0 for an unsafe call, 1 for one global, 2 for several globals.
     */
    private final int _type;
    
    public SignalHandlerViolation( FinishedFlowPath path, IFlowPathElementPointer beginningPointer,
                                   IRuleEnforcer enforcer, String sErrorMessagePattern, IPathElement causeElement, int type ) {
      super( path, beginningPointer, enforcer, sErrorMessagePattern, causeElement );
      _type = type;
    }
    
    
    public int getType() {
      return _type;
    }
    
  }
}
