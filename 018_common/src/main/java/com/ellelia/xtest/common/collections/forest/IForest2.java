package com.ellelia.xtest.common.collections.forest;

/**
 * Represents a forest whose root's children are leaves.  Elements of this forest are any nonnull, 
 * Objects.
 */
public interface IForest2 extends IForest 
{
}
