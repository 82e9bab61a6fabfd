package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Variables definition
 */
public interface IMultiDefinitionCfe extends IDefinitionCfe, IPathElement {
}
