/*
 * Region operation that dispatches itself to the visitor's matching overload.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

public interface IRegionOperation {
  public void accept(IRegionOperationVisitor visitor);
}
