/*
 * A violation whose location or path can be replaced, with each relocate method returning another
 * ILocationAdjustableViolation.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;

public interface ILocationAdjustableViolation extends IViolation {
  ILocationAdjustableViolation relocate( IResultLocation location );
  ILocationAdjustableViolation relocatePath( IPathElement[] path );
}
