package com.ellelia.jtest.context.api;

/**
 * A tested project.
 */
public interface IProject {

  String getProjectName();
}
