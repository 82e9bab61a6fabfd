package com.ellelia.jtest.common.globs;

/**
 * String utilities used with the path patterns.
 */
public abstract class StringUtils extends org.springframework.util.StringUtils {
}
