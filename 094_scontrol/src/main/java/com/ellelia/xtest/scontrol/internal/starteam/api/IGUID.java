/*
 * An identifier that can be compared with another by repository ID.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IGUID {

  public boolean equalsRepositoryID(IGUID guid2);
  
}
