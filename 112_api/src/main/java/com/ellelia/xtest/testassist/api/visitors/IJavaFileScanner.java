/*
 * Declares a contract for scanning a resource, with a nested filter whose two boolean callbacks
 * receive a resource and a model unit.
 */
package com.ellelia.xtest.testassist.api.visitors;

import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.testassist.api.model.IModelUnit;

public interface IJavaFileScanner {
  public interface IJavaFileScannerFilter {
    boolean canVisit(IResource res);
    boolean visit(IModelUnit ast);
  }

  void scan(IResource res, IJavaFileScannerFilter filter); 
}
