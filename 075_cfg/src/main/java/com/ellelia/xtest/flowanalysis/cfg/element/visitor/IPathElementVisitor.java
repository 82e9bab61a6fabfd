/*
 * Extends the CFG element visitor with path-level hooks: preVisit decides whether an element is
 * visited and postVisit follows it. Two extra visit overloads handle method entering and exit
 * markers.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.visitor;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfeVisitor;

public interface IPathElementVisitor extends ICfeVisitor {

    boolean preVisit( IPathElement element );
    void postVisit( IPathElement element );

    void visit( MethodExit methodExit );
    void visit( MethodEntering methodEntering );

}
