/*
 * A definition that writes a single variable and can also appear on a path.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

public interface ISimpleAssignment extends ISingleDefinition, IPathElement {
}
