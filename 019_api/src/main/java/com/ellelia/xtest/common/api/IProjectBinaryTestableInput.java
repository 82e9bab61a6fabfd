package com.ellelia.xtest.common.api;

/**
 * Binary of a project.
 */
public interface IProjectBinaryTestableInput extends IBinaryTestableInput, IProjectTestableInput
{
}
