package com.ellelia.xtest.common.collections.intc;

/**
 * Interface defines a specialized set for primitive integers.
 */
public interface IntSetInterface extends IntCollection
{

}
