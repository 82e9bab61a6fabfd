package com.ellelia.jtest.parser.api.common;

/**
 * A unit produced by the parser.
 */
public interface IParsedUnit {
}
