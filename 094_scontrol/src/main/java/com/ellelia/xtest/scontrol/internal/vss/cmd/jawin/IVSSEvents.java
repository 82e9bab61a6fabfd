/*
 * Jawin proxy over the VSS event COM interface, a plain COMPtr registered under its IID when the
 * class loads. Its methods pair Before and After notifications for add, checkout, checkin, undo
 * checkout, rename and branch, plus command bracketing and generic events. Every one of them
 * throws UnsupportedOperationException when called from Java, so the class serves for identity and
 * binding only. Before methods take an extra boolean[] pbContinue that the After methods lack.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.GUID;
import org.jawin.IdentityManager;
import org.jawin.Variant;

// Interface IVSSEvents
public class IVSSEvents extends COMPtr
{
  public final static GUID IID = new GUID("{2a0de0e8-2e9f-11d0-9236-00AA00A1EB95}");
  /**
   * Registration runs in the static initialiser, so merely loading the class records the mapping
   * from this IID to the class; getIIDToken returns the token it gave back.
   */
  public final static int IID_TOKEN = IdentityManager.registerProxy(IID,IVSSEvents.class);

    //constructors
    public IVSSEvents()
    {
    }

    public IVSSEvents(String progid) throws COMException
    {
      super(progid, IID);
    }

    public IVSSEvents(GUID clsid) throws COMException
    {
      super(clsid, IID);
    }

    public IVSSEvents(COMPtr comObject) throws COMException
    {
        super(comObject);
    }

    public int getIIDToken()
    {
      return IID_TOKEN;
    }

    //method
    public int BeforeAdd(Object[] pIPrj, String local, String comment, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterAdd(Object[] pIItem, String local, String comment)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeCheckout(Object[] pIItem, String local, String comment, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterCheckout(Object[] pIItem, String local, String comment)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeCheckin(Object[] pIItem, String local, String comment, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterCheckin(Object[] pIItem, String local, String comment)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeUndoCheckout(Object[] pIItem, String local, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterUndoCheckout(Object[] pIItem, String local)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeRename(Object[] pIItem, String newName, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterRename(Object[] pIItem, String oldName)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeBranch(Object[] pIItem, String comment, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterBranch(Object[] pIItem, String comment)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeginCommand(int unused, boolean[] pbContinue)
    {
      // BeginCommand and EndCommand bracket a command without any item argument; their int
      // parameter is named unused and, like every parameter in this class, is never read.
      throw new UnsupportedOperationException();
    }

    //method
    public int EndCommand(int unused)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeEvent(int iEvent, Object[] pItem, String name, Variant value, boolean[] pbContinue)
    {
      // BeforeEvent and AfterEvent are the generic pair: an int event code plus a name and a
      // Variant value, in place of the local path and comment that the specific pairs take.
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterEvent(int iEvent, Object[] pItem, String name, Variant value)
    {
      throw new UnsupportedOperationException();
    }

}
