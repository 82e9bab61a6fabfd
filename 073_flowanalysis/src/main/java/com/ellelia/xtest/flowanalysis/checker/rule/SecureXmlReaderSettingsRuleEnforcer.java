/*
 * Flags .NET XmlReaderSettings and XmlDocument objects whose XmlResolver may be unsafe, by
 * following each object along simulated flow paths. The detector's postSimulation runs after each
 * path element. A constructor exit for one of these types opens a tracked set holding the object's
 * region, a DEFAULT resolver state, the path index and a cause message. A set_XmlResolver call
 * then marks the state SAFE or UNKNOWN. Any other access to the object checks that state against
 * the target framework version and may add a violation, whose point and cause messages the
 * presentation provider reads back.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.utils.UDotnetVersionComparator;
import com.ellelia.xtest.flowanalysis.configuration.utils.UDotnetVersionComparator.VersionCompareResult;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.TypeRange;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rule checks the usage of XmlSecureResolver object through the path of a program.
 * It detects usage of XmlResolver property for XmlReaderSettings and XmlDocument objects.
 * Setting the resolver to null, or to an XmlSecureResolver for XmlReaderSettings, is deemed to be secure,
 * everything outside of this scenario is deemed to be insecure.
 */
public class SecureXmlReaderSettingsRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
  
  /**
   * Matchers are built once per enforcer; the type names they use are compile-time constants, so
   * they are already set when these instance fields initialize even though they are declared
   * below.
   */
  private final ITypeMatcher<?> _safeXmlResolverType = createTypesMatcher(_SAFE_XML_RESOLVER_TYPE);
  private final ITypeMatcher<?> _dangerousXmlReaderType = createTypesMatcher(_DANGEROUS_TYPE_XML_READER_SETTINGS);
  private final ITypeMatcher<?> _dangerousXmlDocument = createTypesMatcher(_DANGEROUS_TYPE_XML_DOCUMENT);
  private static final String _SAFE_XML_RESOLVER_TYPE = "System.Xml.XmlSecureResolver";
  private static final String _DANGEROUS_TYPE_XML_READER_SETTINGS = "System.Xml.XmlReaderSettings";
  private static final String _DANGEROUS_TYPE_XML_DOCUMENT = "System.Xml.XmlDocument";
  /**
   * Name of the property setter whose call changes a tracked object's resolver state.
   */
  private static final String _DANGEROUS_SETER = "set_XmlResolver";
  /**
   * Keys under which a tracked set stores the resolver state, the path index of the constructor
   * exit, and the cause message text.
   */
  private static final String _XML_RESOLVER_VALUE = "xmlResolverValue";
  private static final String _CONSTRUCTOR_AT_INDEX = "constructorAtIndex";
  private static final String _CAUSE_MESSAGE = "causeMessage";

  
  public SecureXmlReaderSettingsRuleEnforcer(ParameterizableMap parameters,IRuleDescriptor descriptor) {
    super(parameters, descriptor);
  }
  
  /**
   * Returns presentation provider for the specified violations.
   * @param violation Violation to provide presentation for.
   */
  @Override
  public IPresentationProvider getPresentationProvider( final IViolation violation ) {
    return new SecureXmlReaderSettingsPresentationProvider( violation );
  }
  
  
  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    // The detector reads and claims tracked sets through the rule state it is given.
    return new SecureXmlReaderSettingsVD(state);
  } 
 
  /**
   * Resolver state of a tracked object: DEFAULT right after construction, SAFE after a null or
   * (for XmlReaderSettings only) XmlSecureResolver assignment, UNKNOWN after any other assignment.
   */
  private static enum XmlResolverState { DEFAULT, UNKNOWN, SAFE }
  
  private class SecureXmlReaderSettingsVD 
    extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
  
    protected SecureXmlReaderSettingsVD(RuleState ruleState) {
      super(ruleState);
    }
    
    /**
     * Handles one element after the base class has simulated it, in a fixed order: constructor
     * exits first, then resolver setter calls, then skipped element kinds, then uses of tracked
     * objects. The first two return early, so a constructor or setter element is never itself
     * reported as a use.
     */
    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      if(trackSuspiciousVariable(element)) {
        return;
      }
      SuspiciousContainerData supiciousData = getSuspiciousExpression(element);
      if(supiciousData != null) {
        // Reuses the set already tracking this object's region; if the object was not constructed
        // on this path, an empty set is claimed instead, so it has no constructor index or cause
        // message and later reports fall back to the path start.
        TrackedSet trackedSet =  getState().getFirstContainsTrackedSet(supiciousData._targetObjectRegion);
        
        if(trackedSet == null) {
          trackedSet = getState().getFirstEmptyTrackedSet();
          trackedSet.add(supiciousData._targetObjectRegion);
        }
        
        // Null is safe for both types, whether it is a literal or a variable the simulation holds
        // as null; an XmlSecureResolver-typed argument counts only for XmlReaderSettings, so on
        // XmlDocument it yields UNKNOWN.
        if(isNullReference(supiciousData._xmlResolverExpression) 
            || (supiciousData._supiciousType.equals(_DANGEROUS_TYPE_XML_READER_SETTINGS) && isSafeXmlResolver(supiciousData._xmlResolverExpression))) {
          trackedSet.addValue(_XML_RESOLVER_VALUE, XmlResolverState.SAFE);
         
        }else {
          trackedSet.addValue(_XML_RESOLVER_VALUE, XmlResolverState.UNKNOWN);
        }
        return;
      }
      if( isSafePathElement(element)) {
        return;
      }
      // Every remaining element is checked as a possible use: each accessed lvalue of a watched
      // type whose region is tracked is tested.
      for (ISimpleExpression value : element.getCfgElement().getAccessedValues()) {
        if(value instanceof ILValue) {
          String sDangerousType = getDangerousType(((ILValue) value).getType());
          if(sDangerousType != null) {
            Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) value);
            TrackedSet trackedSet = region != null ? getState().getFirstContainsTrackedSet(region) : null;
            if(trackedSet != null) {
              // A missing key leaves 0, which is then read as no constructor seen, so a DEFAULT
              // state cannot be reported.
              int constructorAtIndex = 0;
              if(trackedSet.containsKey(_CONSTRUCTOR_AT_INDEX)) {
                constructorAtIndex = (Integer) trackedSet.getValue(_CONSTRUCTOR_AT_INDEX);
              }
              if(reportViolation(trackedSet.getValue(_XML_RESOLVER_VALUE), constructorAtIndex != 0)) {
                String sVarName = UExpressionDumper.getPresentationForExpression(getPath(), value);
                // The presentation of the accessed value may start with an ampersand; it is
                // stripped so the message shows the bare name.
                if (sVarName.startsWith("&")) {
                  sVarName = sVarName.substring(1);
                }
                
                String sPointMessage = sDangerousType.equals(_DANGEROUS_TYPE_XML_DOCUMENT) ? 
                                        Messages.SECURE_XML_DOCUMENT_USED_POINT_MESSAGE : Messages.SECURE_XML_READER_USED_POINT_MESSAGE;
                // Sets claimed at a setter call store no cause message, so the path start message
                // is used instead.
                String sCauseMessage = trackedSet.containsKey(_CAUSE_MESSAGE)? (String)trackedSet.getValue(_CAUSE_MESSAGE) : Messages.PATH_START_POINT;   
                // Only the first error pattern is used, with the variable name as its single
                // argument.
                String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[] {sVarName} );
                // The violation path is built from the recorded constructor index, which is 0 when
                // none was stored.
                SecureXmlReaderSettingsViolation violation =  new SecureXmlReaderSettingsViolation(getPath(constructorAtIndex), SecureXmlReaderSettingsRuleEnforcer.this, sMessage, sPointMessage, sCauseMessage);
                addViolation(violation);
              }
            }
          }
        }    
      }
    }
    
    /**
     * Decides from the resolver state and the .NETFramework version of the method that starts the
     * path. For example, a DEFAULT object constructed on this path is reported below 4.5.2 but not
     * at 4.5.2 or above, while UNKNOWN is reported on either side. A null state, a path without a
     * method, or any other compare result gives no report.
     */
    private boolean reportViolation(Object sValue, boolean bFoundConstructor) {
      if(sValue == null) {
        return false;
      }
      IModelMethod modelMethod = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod();
      if(modelMethod == null) {
        return false;
      }
      VersionCompareResult result = UDotnetVersionComparator.INSTANCE.compareDotnetVersion( modelMethod, ".NETFramework", "4.5.2");
      // below 4.5.2 a freshly constructed object is insecure unless the resolver was made safe
      if (result == VersionCompareResult.LOWER && (sValue.equals(XmlResolverState.UNKNOWN) || (bFoundConstructor && sValue.equals(XmlResolverState.DEFAULT)))){
        return true;
      }
      if ((result == VersionCompareResult.BIGGER || result == VersionCompareResult.EQUAL) && sValue.equals(XmlResolverState.UNKNOWN)) {
        return true;
      }
      return false;
    }
    
    /**
     * Starts tracking at the exit of a constructor whose target is an lvalue of a watched type
     * with a known region, and returns true only in that case. Each construction claims a new
     * empty set rather than looking up an existing one.
     */
    private boolean trackSuspiciousVariable (IPathElement element) {
      if (!(element instanceof MethodExit)) {
        return false;
      }
      IMethodCall methodCall = ((MethodExit)element).getMethodCall();
      if (!methodCall.getTargetMethod().isConstructor()) {
        return false;
      }
      ITyped targetObject = methodCall.getTargetObject();
      if (!(targetObject instanceof ILValue)) {
        return false;
      }
      String sDangerousType = getDangerousType(targetObject.getType());
      if(sDangerousType == null) {
        return false;
      }
      Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) targetObject);
      if(region == null) {
        return false;
      }
      TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
      trackedSet.addValue(_XML_RESOLVER_VALUE, XmlResolverState.DEFAULT);
      // Index of this element in the path, which is the last one at this moment.
      trackedSet.addValue(_CONSTRUCTOR_AT_INDEX, getPath().getSize() - 1);
      if(sDangerousType.equals(_DANGEROUS_TYPE_XML_READER_SETTINGS)) {
        trackedSet.addValue(_CAUSE_MESSAGE, Messages.SECURE_XML_READER_USED_CAUSE_MESSAGE);
      }else if(sDangerousType.equals(_DANGEROUS_TYPE_XML_DOCUMENT)) {
        trackedSet.addValue(_CAUSE_MESSAGE, Messages.SECURE_XML_DOCUMENT_USED_CAUSE_MESSAGE);
      }
      trackedSet.add(region);
      return true;
    }
    
    /**
     * Element kinds never checked as uses: single definitions other than an address-of, return
     * statements, method entries, and method exits not directly preceded by a method entry. So a
     * definition taking an object's address, or a method exit right after its entry, is still
     * checked.
     */
    private boolean isSafePathElement(IPathElement element) {
      if( element instanceof ISingleDefinition ) {
        IExpression definedExpression = ((ISingleDefinition) element).getDefiningExpression();
        return (!(definedExpression instanceof UnaryOperatorExpression) || !((UnaryOperatorExpression) definedExpression).getOperator().equals( UnaryOperator.ADDRESS ));
      }
      if( element instanceof IReturnStatement ) {
        return true;
      }
      if (element instanceof MethodEntering) {
        return true;
      }
      // A size above 1 ensures the element before this one exists before it is read.
      if (getPath().getSize() > 1 && element instanceof MethodExit && !(getPath().getElementPointerFromEnd(1).getPathElement() instanceof MethodEntering)) {
        return true;
      }
      return false;
    }
    
    /**
     * True for a null literal, or for an expression whose simulated region value is a
     * NullReference; a missing region or value counts as not null.
     */
    private boolean isNullReference(ISimpleExpression expression) {
      if(expression instanceof NullReference) {
        return true;
      }
      Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)expression);
      Value value = region != null ? USimulationStateReading.getRegionValue(getPath().getSimulationState(), region) : null;
      return value instanceof NullReference;
    }
    
    /**
     * Judges by the argument's static type only: it must be an lvalue whose simple type matches
     * XmlSecureResolver; anything else, including a type with no simple type, is not safe.
     */
    private boolean isSafeXmlResolver(ISimpleExpression expression) {
      if(!(expression instanceof ILValue)) {
        return false;
      }
      IModelType type = ((ILValue)expression).getType().getSimpleType();
      if(type == null) {
        return false;
      }
      return _safeXmlResolverType.match(type);      
    }
    
    /**
     * Recognises a set_XmlResolver exit on an lvalue of a watched type with a known region and
     * exactly one argument, returning that argument, the region and the matched type name; in
     * every other case it returns null.
     */
    private SuspiciousContainerData getSuspiciousExpression(IPathElement element) {
      if(!(element instanceof MethodExit)) {
         return null;
      }
      IMethodCall methodCall = ((MethodExit)element).getMethodCall();
      ITyped targetObject = methodCall.getTargetObject();
      Region targetObjectRegion = (targetObject instanceof ILValue) ? USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) targetObject) : null;
      if(targetObjectRegion != null 
          && _DANGEROUS_SETER.equals(methodCall.getTargetMethod().getName()) 
          && isDangerousType(targetObject.getType())) {
        if(methodCall.getParameters().length == 1) {
          String sDangerousType = getDangerousType(targetObject.getType());
          if(sDangerousType == null) {
            return null;
          }
          return new SuspiciousContainerData(methodCall.getParameters()[0], targetObjectRegion, sDangerousType);        
        }
      }
      return null;
    }
    
    /**
     * Maps a type to the watched type name it matches, testing XmlReaderSettings before
     * XmlDocument; gives null when the type has no simple type or matches neither.
     */
    private String getDangerousType(IModelGeneralType modelGeneralType) {
      IModelType modelType = modelGeneralType.getSimpleType();
      if(modelType == null) {
        return null;
      }
      if(_dangerousXmlReaderType.match(modelType)) {
        return _DANGEROUS_TYPE_XML_READER_SETTINGS;
      }
      if(_dangerousXmlDocument.match(modelType)) {
        return _DANGEROUS_TYPE_XML_DOCUMENT;
      }
      return null;
    }
    
    private boolean isDangerousType(IModelGeneralType modelGeneralType) {
      return (getDangerousType(modelGeneralType) != null)? true: false;
    }
  }
  
  /**
   * @param sTypeName type name that matcher is to match
   * @return type names matcher 
   */
  public ITypeMatcher<?> createTypesMatcher( final String sTypeName ) {
    // Each call builds a new matcher from a one-entry map holding the given type name with a null
    // value.
    Map<String, String> typeDescriptionMap = new LinkedHashMap<>();
    typeDescriptionMap.put( sTypeName, null );  
    return new TypeRange( typeDescriptionMap, true );
  }
  
  /**
   * Violation that also carries the point and cause messages chosen when it was detected, so the
   * presentation provider can read them back.
   */
  private static class SecureXmlReaderSettingsViolation extends Violation {
   
    /**
     * serialization UID
     */
    private static final long serialVersionUID = -1430175261804098592L;
    private String _sCauseMessage;
    private String _sPointMessage;
    
    public SecureXmlReaderSettingsViolation(FinishedFlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern, String sPointMessage, String sCauseMessage) {
      super(path, ruleEnforcer, sErrorMessagePattern);
      _sCauseMessage = sCauseMessage;
      _sPointMessage = sPointMessage;
    }
  } 
  
  /**
   * Casts each violation it is given to SecureXmlReaderSettingsViolation, so it can serve only
   * violations created by this enforcer; the violation's beginning path element is handed to the
   * base class.
   */
  private class SecureXmlReaderSettingsPresentationProvider extends PredefinedPresentationProvider {
    public SecureXmlReaderSettingsPresentationProvider(IViolation violation) {
      super(violation, null, violation.getBeginning().getPathElement());
    }
    
    @Override
    public String getCauseMessage(IViolation violation) {
      return ((SecureXmlReaderSettingsViolation)violation)._sCauseMessage;
    }
    
    @Override
    public String getPointMessage(IViolation violation) {
      return ((SecureXmlReaderSettingsViolation)violation)._sPointMessage;
    }
  }
  
  /**
   * Result of recognising a setter call: the resolver argument, the target object's region and the
   * matched watched type name.
   */
  private static class SuspiciousContainerData {
    private ISimpleExpression _xmlResolverExpression;
    private Region _targetObjectRegion;
    private String _supiciousType;
     
    public SuspiciousContainerData(ISimpleExpression xmlResolverExpression, Region targetObjectRegion, String suspiciousType) {
      _xmlResolverExpression = xmlResolverExpression;
      _targetObjectRegion = targetObjectRegion;
      _supiciousType = suspiciousType;
    }
  }
}
