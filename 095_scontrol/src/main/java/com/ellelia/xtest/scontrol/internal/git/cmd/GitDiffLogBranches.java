/*
 * Declares a class in this package that has no fields or methods.
 */
package com.ellelia.xtest.scontrol.internal.git.cmd;

public class GitDiffLogBranches {}
