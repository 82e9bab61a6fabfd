/*
 * Gives one kind of synchronization element, with its locked expressions, a type of its own.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

public interface IReleaseLockElement extends ISynchElement {}
