/*
 * Contract for walking a fact's values and handing them to a visitor.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;

public interface IValueTraverser {

  void traverse( IFact fact, IValueVisitor visitor );
}
