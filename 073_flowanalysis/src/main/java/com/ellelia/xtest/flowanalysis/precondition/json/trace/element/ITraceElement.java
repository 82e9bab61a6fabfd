/*
 * Contract for every trace element: it exposes its argument and accepts a visitor, and through its
 * super interfaces it must deep-clone and write itself as JSON.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.element;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.visitor.ITraceElementVisitor;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.IJSONWritable;

public interface ITraceElement<T extends Argument> extends IDeepCloneable, IJSONWritable {

    T getArgument();

    public abstract void accept( ITraceElementVisitor visitor_ );
}
