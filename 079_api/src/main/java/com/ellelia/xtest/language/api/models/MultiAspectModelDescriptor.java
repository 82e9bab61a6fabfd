package com.ellelia.xtest.language.api.models;

import java.util.Collections;
import java.util.Map;

/**
 * The descriptors of several aspects of one method, and the property aspects it has.
 */
public class MultiAspectModelDescriptor extends AbstractModelDescriptor {

  private static final long serialVersionUID = 1L;

  private final Map<ModelAspectId, IModelDescriptor> _descriptors;
  private final Map<ModelAspectId, IModelDescriptor> _properties;

  public MultiAspectModelDescriptor( Map<ModelAspectId, IModelDescriptor> descriptors,
                                     Map<ModelAspectId, IModelDescriptor> properties ) {
    // The map is kept as given, not copied, so later changes to it show here.
    _descriptors = descriptors;
    _properties = properties == null ? Collections.<ModelAspectId, IModelDescriptor>emptyMap() : properties;
  }

  /**
   * Returns the aspect of the first descriptor.
   */
  @Override
  public ModelAspectId getModelAspectId() {
    // The first key in the map's iteration order, or null when empty. With a LinkedHashMap, it is
    // the first one inserted.
    return _descriptors.isEmpty() ? null : _descriptors.keySet().iterator().next();
  }

  /**
   * Returns the descriptor of the aspect (or property aspect), or null.
   */
  public IModelDescriptor getDescriptor( ModelAspectId aspect ) {
    IModelDescriptor result = _descriptors.get( aspect );
    // A descriptor takes precedence over a property of the same aspect.
    return result != null ? result : _properties.get( aspect );
  }

  /**
   * Returns the descriptor of the aspect when it is a method descriptor, or null.
   */
  public IMethodDescriptor getMethodDescriptor( ModelAspectId aspect ) {
    IModelDescriptor result = getDescriptor( aspect );
    return result instanceof IMethodDescriptor ? (IMethodDescriptor)result : null;
  }

  /**
   * Tells whether the method has the property aspect.
   */
  public boolean isPropertySet( ModelAspectId aspect ) {
    // Only property aspects count. An aspect held among the descriptors is not a set property.
    return _properties.containsKey( aspect );
  }

  @Override
  public String toString() {
    return _descriptors + " " + _properties.keySet(); //$NON-NLS-1$
  }
}
