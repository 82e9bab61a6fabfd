/*
 * Queries an inversion-of-control registry: whether a component is managed, whether one of its
 * fields is injected by the framework, and a String-keyed map of managed components.
 */
package com.ellelia.xtest.common.ioc;

import java.util.Map;

public interface IIOCRegistry 
{
  String TOOL_SPECIFIC_EXTENSION_MODULE_ID = "com.ellelia.xtest.util.ioc.IOCRegistry"; //$NON-NLS-1$
    
  
  public boolean isManagedComponent(String componentName);
  
  public boolean isFieldInjectedByFramework(String componentID, String fieldName);
  
  public Map<String, IIOCManagedComponent> getComponentsReadOnlyMap();

}
