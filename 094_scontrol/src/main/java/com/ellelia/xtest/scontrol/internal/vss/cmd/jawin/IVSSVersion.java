package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import java.util.Date;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;

/**
 * Jawin dispatch proxy for one version of a VSS item, reached through IVSSVersions.
 */
public class IVSSVersion extends DispatchPtr {

  public IVSSVersion() {
    super();
  }

  public IVSSVersion(COMPtr ptr) throws COMException {
    super(ptr);
  }

  // IVSSVersion

  public String getUsername() throws COMException {
    // Each getter reads the named dispatch property and casts it, so a value of another type
    // throws ClassCastException.
    return (String)get("Username");
  }

  public int getVersionNumber() throws COMException {
    return ((Integer)get("VersionNumber")).intValue();
  }

  public Date getDate() throws COMException {
    return (Date)get("Date");
  }

  public String getComment() throws COMException {
    return (String)get("Comment");
  }

  public String getLabel() throws COMException {
    return (String)get("Label");
  }
}
