/*
 * Common contract for trace entries: each can be deep-cloned and written as JSON, dispatches
 * itself to the matching visitor method, and exposes the argument it wraps.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.trace.visitor.ITraceElementVisitor;

public interface ITraceElement<T extends Argument> extends IDeepCloneable, IJSONWritable
{
  public void accept( ITraceElementVisitor visitor );

  public T getArgument();
}
