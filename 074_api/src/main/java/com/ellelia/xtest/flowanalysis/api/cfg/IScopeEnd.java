/*
 * Sets one kind of scope boundary apart by type alone, adding no members.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

public interface IScopeEnd extends IScopeBoundary{}
