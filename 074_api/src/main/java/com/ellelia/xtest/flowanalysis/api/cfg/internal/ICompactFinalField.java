/*
 * A final field given by its id, its type id and its Value.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.Value;

public interface ICompactFinalField {
  
  String getId();
  
  String getTypeId();
  
  Value getValue();

}
