/*
 * Types a control flow element that is both a simple flow step and a path element.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

public interface INoOp extends ISimpleFlowElement, IPathElement{}
