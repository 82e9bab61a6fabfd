/*
 * Names one operation of a resource whose coverage can be tracked.
 */
package com.ellelia.xtest.coverage.api.webservice;

public interface ICoverableOperation {
   String getName();
}
