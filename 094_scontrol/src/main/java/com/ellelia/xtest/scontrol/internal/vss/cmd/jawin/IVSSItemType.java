/*
 * Two int codes for the kind of an item: project is 0, file is 1.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

public class IVSSItemType {
  public final static int VSSITEM_PROJECT = 0;
  public final static int VSSITEM_FILE = 1;
}
