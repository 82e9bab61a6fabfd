/*
 * Receives result set values one row at a time, along with warnings and errors.
 */
package com.ellelia.virtualize.config.proxy;

public interface IResultSetRow {

    void nextRow();

    void finish();

    void add(String value);

    int columns();

    void warn(String message);

    void error(String error, Throwable t);
}
