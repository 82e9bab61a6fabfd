/*
 * Declares one lookup that returns a locator object for a given element.
 */
package com.ellelia.xtest.flowanalysis.incremental;

public interface IPersistentLocatorProvider
{
  Object getLocator(Object element_);
}
