/*
 * Wraps a COM collection of items and offers both indexed lookup and bulk enumeration.
 * getCollection reads Count, fetches up to that many elements in one enumerator Next call, wraps
 * each in an IVSSItem and caches the list. close releases the cached enumerator and every cached
 * item before releasing this collection.
 */
package com.ellelia.xtest.scontrol.internal.vss.cmd.jawin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.jawin.COMException;
import org.jawin.COMPtr;
import org.jawin.DispatchPtr;
import org.jawin.GUID;
import org.jawin.IEnumVariant;
import org.jawin.IUnknown;
import org.jawin.IdentityManager;
import org.jawin.Variant;

public class IVSSItems extends DispatchPtr {
  public final static GUID DIID = new GUID("{783cd4e5-9d54-11cf-B8EE-00608CC9A71F}");
  public final static int IID_TOKEN;
  static {
    IID_TOKEN = IdentityManager.registerProxy(DIID, IVSSItems.class);
  }

  public IVSSItems() {
    super();
  }

  public IVSSItems(String progid) throws COMException {
    super(progid, DIID);
  }

  public IVSSItems(GUID clsid) throws COMException {
    super(clsid, DIID);
  }

  public IVSSItems(COMPtr ptr) throws COMException {
    super(ptr);
  }

  public int getIIDToken() {
    return IID_TOKEN;
  }

  // IVSSItems

  private Collection /* IVSSItem */_items = null;
  /**
   * Lazily fetched enumerator object, reused across calls until close releases it.
   */
  private IUnknown _newEnum = null;

  public int getCount() throws COMException {
    return (Integer)get("Count");
  }

  /**
   * The Variant index is forwarded unchanged to the indexed Item property.
   */
  public IVSSItem getItem(Variant sItem) throws COMException {
    final IVSSItem res = new IVSSItem();
    final DispatchPtr dispPtr = (DispatchPtr)get("Item", sItem);
    res.stealUnknown(dispPtr);
    return res;
  }

  public IVSSItem getItem(int iFlags) throws COMException {
    final IVSSItem res = new IVSSItem();
    final DispatchPtr dispPtr = (DispatchPtr)get("Item", new Integer(iFlags));
    res.stealUnknown(dispPtr);
    return res;
  }

  /**
   * Each call re-queries IEnumVariant from the cached object, so the interface returned here can
   * be closed separately.
   */
  public IEnumVariant _NewEnum() throws COMException {
    if(_newEnum == null) {
      _newEnum = (IUnknown)invoke("_NewEnum");
    }
    return (IEnumVariant)_newEnum.queryInterface(IEnumVariant.class);
  }

  public synchronized Collection getCollection() throws COMException {
    // A cached list is returned as is, even if the COM collection has changed since.
    if(_items != null) {
      return _items;
    }

    final int count = getCount();
    // The empty list is shared and not cached, so a later call reads Count again.
    if(count == 0) {
      return Collections.EMPTY_LIST;
    }

    _items = new ArrayList(count);
    final IEnumVariant enumVariant = _NewEnum();
    final Object[] objects = new Object[count];
    // Next may fill fewer slots than requested; only the first filledObjects entries are wrapped.
    final int filledObjects = enumVariant.Next(count, objects);
    for(int i = 0; i < filledObjects; i++) {
      _items.add(new IVSSItem((COMPtr)objects[i]));
    }
    // Only this queried interface is closed here; _newEnum stays open until close.
    enumVariant.close();
    return _items;
  }

  /**
   * Closes the cached items as well, so any IVSSItem obtained from getCollection is unusable
   * afterwards.
   */
  public synchronized void close() throws COMException {
    if(_newEnum != null) {
      _newEnum.close();
      _newEnum = null;
    }
    if(_items != null) {
      for(final Iterator i = _items.iterator(); i.hasNext();) {
        final IUnknown item = (IUnknown)i.next();
        item.close();
      }
      _items = null;
    }
    super.close();
  }
}
