package com.ellelia.jtest.context.api;

/**
 * A java source file.
 */
public interface IJavaFile extends IBaseJvmFile {
}
