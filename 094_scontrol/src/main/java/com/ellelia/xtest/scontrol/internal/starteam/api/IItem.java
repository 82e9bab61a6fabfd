/*
 * History data of a versioned item: modifier, modified time, view version, comment, and conversion
 * to IFile.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IItem {

  public IFile toFile();
  
  public String getDotNotation();
  
  public long getModifiedTime();
  
  public int getModifiedBy();
  
  public int getViewVersion();
  
  public String getComment();
  
}
