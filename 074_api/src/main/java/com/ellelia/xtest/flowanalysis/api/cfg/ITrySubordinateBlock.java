/*
 * An exception block that points back to the try block it belongs to.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

public interface ITrySubordinateBlock extends IExceptionBlock {
  ITryBlock getTryBlock();
}
