/*
 * Jawin proxy over the older VSS event COM interface, registered under its own IID when the class
 * loads. It has the same Before and After pairs as IVSSEvents, except that no method takes a
 * comment string, the branch pair takes only the item, and there is no BeginCommand or EndCommand.
 * Every event method throws UnsupportedOperationException when called from Java.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.GUID;
import org.jawin.IdentityManager;
import org.jawin.Variant;

// Interface IVSSEventsOld
public class IVSSEventsOld extends COMPtr
{
  public final static GUID IID = new GUID("{783cd4e9-9d54-11cf-B8EE-00608CC9A71F}");
  /**
   * Registration keys on this class's own IID, so this proxy and IVSSEvents are mapped separately.
   */
  public final static int IID_TOKEN = IdentityManager.registerProxy(IID,IVSSEventsOld.class);

    //constructors
    public IVSSEventsOld()
    {
    }

    public IVSSEventsOld(String progid) throws COMException
    {
      super(progid, IID);
    }

    public IVSSEventsOld(GUID clsid) throws COMException
    {
      super(clsid, IID);
    }

    public IVSSEventsOld(COMPtr comObject) throws COMException
    {
        super(comObject);
    }

    public int getIIDToken()
    {
      return IID_TOKEN;
    }

    //method
    public int BeforeAdd(Object[] pIPrj, String local, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterAdd(Object[] pIItem, String local)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeCheckout(Object[] pIItem, String local, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterCheckout(Object[] pIItem, String local)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeCheckin(Object[] pIItem, String local, boolean[] pbContinue)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterCheckin(Object[] pIItem, String local)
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
    public int BeforeBranch(Object[] pIItem, boolean[] pbContinue)
    {
      // Branch notifications here carry just the item, plus pbContinue on the Before side;
      // IVSSEvents adds a comment to both.
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterBranch(Object[] pIItem)
    {
      throw new UnsupportedOperationException();
    }

    //method
    public int BeforeEvent(int iEvent, Object[] pItem, String name, Variant value, boolean[] pbContinue)
    {
      // The generic pair takes the same parameters as in IVSSEvents: event code, item, property
      // name and Variant value, with pbContinue on the Before side.
      throw new UnsupportedOperationException();
    }

    //method
    public int AfterEvent(int iEvent, Object[] pItem, String name, Variant value)
    {
      throw new UnsupportedOperationException();
    }

}
