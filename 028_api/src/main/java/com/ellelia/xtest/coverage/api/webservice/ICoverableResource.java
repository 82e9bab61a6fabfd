/*
 * Identifies a resource by id and lists its coverable operations.
 */
package com.ellelia.xtest.coverage.api.webservice;

import java.util.List;

public interface ICoverableResource {
   String getId();
   List<ICoverableOperation> getOperations();
}
