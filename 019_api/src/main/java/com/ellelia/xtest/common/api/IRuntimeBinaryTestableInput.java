package com.ellelia.xtest.common.api;

/**
 * Binary known only from the runtime data (e.g. loaded from outside of the projects).
 */
public interface IRuntimeBinaryTestableInput extends IBinaryTestableInput
{
}
