/*
 * Anything that exposes an integer identifier through getId.
 */
package com.ellelia.xtest.flowanalysis.api;

public interface IIdentifiable {
  
    public int getId();
  
}
