/*
 * An IDupCodeViolation that is also an IModifiableViolation, from which the given path elements
 * can be removed.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IPathElement;

public interface IModifiableDupCodeViolation extends IDupCodeViolation, IModifiableViolation {
  void removePathElements( IPathElement[] pathElements );
}
