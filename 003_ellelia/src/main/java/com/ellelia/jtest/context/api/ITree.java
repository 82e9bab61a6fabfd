package com.ellelia.jtest.context.api;

/**
 * Tree of the testing context: the projects and their resources.
 */
public interface ITree {
}
