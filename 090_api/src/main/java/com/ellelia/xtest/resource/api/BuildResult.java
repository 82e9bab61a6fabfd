package com.ellelia.xtest.resource.api;

/**
 * Result of building projects of a workspace (see {@link IWorkspace#buildProjects}).
 */
public class BuildResult
{
}
