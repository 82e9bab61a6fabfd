/*
 * Read-only view of an argument: object id, text value, nullness.
 */
package com.ellelia.xtest.testassist.api.flow.info;

public interface IArgValue {

    long getObjectId();

    String getValue();

    boolean isNull();

}
