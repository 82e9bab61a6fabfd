package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

/**
 * This class implements the search for the freed memory usage
 * by using the {@code FreedResourceUseRuleEnforcer} and information from the
 * OpenResourceModel model.
 */
@Deprecated
public class FreedMemoryUsageRuleEnforcer extends FreedResourceUseRuleEnforcer {

  protected FreedMemoryUsageRuleEnforcer( ParameterizableMap context, ResourceParameters resParams ) {
    // The second argument is null and the modelers come from the open resource XML models; both
    // getXmlModels and the resource provider get the same argument, 3.
    super( context, null, resParams,
           resParams.getModelersBuilder( UModels.getXmlModels( ModelAspectId.OPEN_RESOURCE_MODEL, 3 ),
                                         UModels.getResourceProviderForLanguageModel( 3 ) ) );
  }

  @Override
  public boolean canBeSuspiciousPoint( IPathElement pathElement ) {
    // Both explicit deallocations and method calls are checked, because a method call may free
    // memory or use memory that is already freed.
    return (pathElement instanceof IDeallocation) || (pathElement instanceof MethodCallPathElement);
  }

  @Override
  protected IResourceDeallocationMatcher getResourceDeallocationMatcher( ResourceParameters parameters,
                                                                         IModelersBuilder modelersBuilder ) {
    // Deallocations are matched as unmanaged, which suits memory that is freed by hand.
    return new UnmanagedDeallocationMatcher( parameters, modelersBuilder );
  }

  //////////////////////////////////////////////////////////////////////////////////
  // INNER INTERFACES DEFINED
  //////////////////////////////////////////////////////////////////////////////////

  /**
   * This is an internal interface for easier access to the possible parameters. 
   */
  public static interface IParameters extends FreedResourceUseRuleEnforcer.IParameters {
    // no new params
  }

}
