package com.ellelia.xtest.common.api;

/**
 * File of a project.
 */
public interface IProjectFileTestableInput extends IFileTestableInput, IProjectTestableInput
{
}
