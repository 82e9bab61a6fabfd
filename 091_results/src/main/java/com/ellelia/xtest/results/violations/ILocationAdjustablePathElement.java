/*
 * A path element that exposes its own hash code and can return an element placed at a new location
 * and path.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;

public interface ILocationAdjustablePathElement extends IPathElement {
	int getPathElementHashCode();
	ILocationAdjustablePathElement relocate(IResultLocation path, IPathElement[] pathToElement);
}
