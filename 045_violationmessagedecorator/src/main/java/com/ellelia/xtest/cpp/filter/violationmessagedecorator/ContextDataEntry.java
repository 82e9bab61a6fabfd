/*
 * Plain record for one TYPE or FUNCTION region read from a context data file.
 */
package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

/**
 * Entry object.
 */
public class ContextDataEntry {

  public String sKind;
  public String sMangledName;
  public String sName;
  public String sDisplayName;
  public String sFile;

}
