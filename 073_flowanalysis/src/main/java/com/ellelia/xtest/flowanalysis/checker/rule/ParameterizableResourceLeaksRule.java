/*
 * Detects resource leaks using allocator and closer methods that the user supplies as rule
 * parameters, not fixed models. For each enforcer it builds an empty modelers builder, registers
 * allocators under the open-resource aspect and closers under the close-resource aspect, and
 * passes the builder to a resource-leak enforcer. Each registered method becomes a resource
 * descriptor that carries the API note and the rule's flag for not reporting at application
 * termination.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.checker.standards.Messages;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceLeaksRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.IXmlModelElementFactory;
import com.ellelia.xtest.language.api.models.MethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelersBuilder;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UElementInfo;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;

import java.util.HashMap;
import java.util.Map;

public class ParameterizableResourceLeaksRule extends AbstractResourceLeaksRule{

  /**
   * Parameter key for the list of closing methods; getEnforcer and getRuleParametersMap both read
   * it.
   */
  public static final String PARAM_RESOURCE_CLOSERS = "typesAndClosers"; //$NON-NLS-1$
  /**
   * Parameter key for the list of allocating methods.
   */
  public static final String PARAM_RESOURCE_ALLOCATORS = "allocators"; //$NON-NLS-1$

  public ParameterizableResourceLeaksRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super(sAnalyzerId, ruleDescription);
  }

  protected String getClosersTableTitle() {
    return Messages.RESOURCE_CLOSERS;
  }
  
  protected String getAllocatorsTableTitle() {
    return Messages.RESOURCE_ALLOCATORS;
  }
  
  @Override
  public String getDefaultCauseMessage() {
    return Messages.LEAK_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  }
  
  @Override
  public String getDefaultPointMessage() {
    return Messages.LEAK_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  }

  @Override
  public String getTrackedVariablesMessage() {
    return Messages.LEAK_RULE_VALUE;
  }
  
  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    final ResourceParameters ruleParams = fromMap( params );
    // The builder starts with no interpreters; its models come only from the two parameter lists
    // added below.
    IModelersBuilder<ModelMethodDescriptor> modelBuilder = new ModelersBuilder<ModelMethodDescriptor>( new IModelInterpreter[0] );
    // The note is read once and shared by the allocator factory and the closer factory.
    String note = getApiNote();
    IXmlModelElementFactory xmlModelElementFactory = FAExtensions.getXmlModelElementFactory();
    // Allocators and closers use the same builder and settings and differ only in the model
    // aspect, which tells the enforcer whether a call opens or closes a resource.
    UElementInfo.addModelsFromPreferenceStore( params.getListValue( PARAM_RESOURCE_ALLOCATORS ), modelBuilder, xmlModelElementFactory, 
            new ResourceMethodDescriptorFactory( note, ruleParams.dontReportAtApplicationTermination(), ModelAspectId.OPEN_RESOURCE_MODEL ) );
    UElementInfo.addModelsFromPreferenceStore( params.getListValue( PARAM_RESOURCE_CLOSERS ), modelBuilder, xmlModelElementFactory, 
            new ResourceMethodDescriptorFactory( note, ruleParams.dontReportAtApplicationTermination(), ModelAspectId.CLOSE_RESOURCE_MODEL ) );
    // The anonymous subclass reports this rule instance as its descriptor, so findings are
    // attributed to this rule.
    return new ResourceLeaksRuleEnforcer( modelBuilder, ruleParams, params ){
      @Override
      public IRuleDescriptor getDescriptor() {
        return ParameterizableResourceLeaksRule.this;
      }
    };
  }

  /**
   * Turns each configured method entry into a resource descriptor for one fixed aspect.
   */
  private static final class ResourceMethodDescriptorFactory implements UElementInfo.ICustomMethodDescriptorFactory {
    
    private final boolean _dontReportAtApplicationTermination;
    /**
     * Holds the note under both "API" and "API_NOTE"; the same map object is passed to every
     * descriptor this factory creates.
     */
    private final Map<String, String> _props = new HashMap<String, String>();
    private final ModelAspectId _aspect;

    ResourceMethodDescriptorFactory(String note, boolean dontReportAtApplicationTermination, ModelAspectId aspect) {
      _aspect = aspect;
      _props.put("API", note); //$NON-NLS-1$
      _props.put("API_NOTE", note); //$NON-NLS-1$
      _dontReportAtApplicationTermination = dontReportAtApplicationTermination;
    }
    
    @Override
    public IModelDescriptor create( ElementInfo methodInfo ) {
      // The return value and the receiver are marked as affected only when the method entry says
      // it affects them.
      return new ResourceMethodDescriptor( _aspect, UElementInfo.getParametersDescriptorsProvider( methodInfo ), 
              MethodDescriptor.getLValueDescriptor( methodInfo.affectsReturnedValue() ), 
              MethodDescriptor.getLValueDescriptor( methodInfo.affectsThisObject() ), 
              _props, _dontReportAtApplicationTermination, true );
    }
  }

  /**
   * Subclasses may override this to label the models with a different API note; this class uses
   * "Custom".
   */
  protected String getApiNote() {
    return "Custom"; //$NON-NLS-1$
  }
  
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{Messages.ParameterizableResourceLeaksRule_Error_Message_Pattern};
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Adds the allocator and closer lists from the test configuration to the inherited parameters,
    // under the same keys that getEnforcer reads.
    final ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addListParamFromTestConfig( 
        this, result, PARAM_RESOURCE_ALLOCATORS, true );
    RuleTestConfigParamsReader.addListParamFromTestConfig( 
        this, result, PARAM_RESOURCE_CLOSERS, true );
    return result;
  }
}
