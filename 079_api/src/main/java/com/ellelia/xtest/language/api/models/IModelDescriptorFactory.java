package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Map;

/**
 * Combines the descriptors of the aspects a method has into one object.
 */
public interface IModelDescriptorFactory<T> {

  /**
   * Returns the object for the method with the given descriptors (by aspect), or null when the
   * method is not to be matched.
   */
  T createDescriptor( IModelMethod method, Map<ModelAspectId, IModelDescriptor> descriptorsMap );
}
