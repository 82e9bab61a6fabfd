package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter;

import java.io.InputStream;

/**
 * The rule enforcer responsible for finding usage of closed resources.
 * @see IncorrectUsageRuleEnforcer
 */
public class ClosedResourceUsageRuleEnforcer extends FreedResourceUseRuleEnforcer {

  /**
   * Creates new instance of <code>ClosedResourceUsageRuleEnforcer</code> supporting forward
   * simulation.
   *
   * @param params rule engine parameters.
   * @param desc   rule descriptor.
   * @param modelStreams model streams.
   * @param defTypes factory of default values.
   */
  public ClosedResourceUsageRuleEnforcer(
    ParameterizableMap params, IRuleDescriptor desc, InputStream[] modelStreams, IDefaultValuesFactory defTypes) {
    // The model comes from the streams through a resource interpreter; comparisons with default
    // values are not counted as usage.
    super( params, desc, null, UModels.buildModel( modelStreams, new ResourceModelInterpreter() ), 
        new LValueTraverser.ILValueTraverserGuide[]{
        new IncorrectUsageRuleEnforcer.IgnoreComparingWithDefaultValue( defTypes )} );
  }
  
  @Override
  protected boolean isSelfReferenceIgnored() {
    // Uses of a resource that refer to itself are not reported by this rule.
    return true;
  }
  
  @Override
  protected boolean isDuplicatedFreeingIgnored() {
    // Freeing an already freed resource again is not reported as a usage of a closed resource.
    return true;
  }
}
