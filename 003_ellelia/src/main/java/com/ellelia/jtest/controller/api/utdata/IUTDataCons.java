/*
 * Holds the suite separator and its regex-escaped form for splitting strings.
 */
package com.ellelia.jtest.controller.api.utdata;

public interface IUTDataCons {
    static final public String SUITE_SEPARATOR = "|+|";
    static final public String SUITE_SEPARATOR_SPLIT = "\\|\\+\\|";
}
