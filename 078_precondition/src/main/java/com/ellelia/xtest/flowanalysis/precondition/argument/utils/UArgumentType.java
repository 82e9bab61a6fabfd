/*
 * Declares a class that has no members and no behaviour.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.utils;

public class UArgumentType {
}
