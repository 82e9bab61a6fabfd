package com.ellelia.xtest.common.ui;

/**
 * This interface is hook for embedding package.
 * Define some methods which embedding package module need to implement.
 */
public interface IShell {}
