/*
 * Walks lvalues for a given path-element bound, handing each one to the visitor.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

public interface ILValueTraverser {

  void traverse( IPathElement bound, ILValueVisitor lValueVisitor );

}
