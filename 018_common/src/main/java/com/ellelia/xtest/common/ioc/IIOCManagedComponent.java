package com.ellelia.xtest.common.ioc;

import java.util.Set;

/**
 * This interface is used by IIOCFramework components. It provides all necessary 
 * information about registered component.
 */
public interface IIOCManagedComponent {
  
  String getComponentId();
  
  String getComponentClass();
  
  /**
   * Returns the class as a name string rather than a Class object.
   */
  Set<String> getPropertyNames();
}
