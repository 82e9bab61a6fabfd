/*
 * Passes each CFG repository event to every registered listener. The shared dummy listener is
 * filtered out when it is added. onGeneralFailure reaches listeners that implement only the older
 * interface as a plain onFailure call. Every other event is forwarded unchanged to each listener
 * in the order the list returns them.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.common.ListenerList;
import com.ellelia.xtest.language.api.IModelUnit;

/**
 * Listener composed of individual listeners.
 */
public class CfgRepositoryListenerComposite implements ICfgRepositoryListener2 {

  private final ListenerList _listeners = new ListenerList();

  /**
   * Adds new listener. The dummy listener is not added.
   * 
   * @return true if the listener is the dummy listener, otherwise the result of adding it to
   *         the listener list
   */
  public boolean add( ICfgRepositoryListener listener ) {
    // The dummy is never stored, yet the method reports success, so callers treat it as accepted
    // without it ever receiving events.
    return listener == DummyCfgRepositoryListener.INSTANCE ? true : _listeners.add( listener );
  }

  @Override
  public void onFailure( IModelUnit unit, String sParseError ) {

    Object[] aListeners = _listeners.getListeners();
    // The cast holds because add only accepts ICfgRepositoryListener instances.
    for( int i = 0; i < aListeners.length; i++ ) {
      ((ICfgRepositoryListener)aListeners[i]).onFailure( unit, sParseError );
    }
  }

  @Override
  public void onGeneralFailure( IModelUnit unit, String header, String[] errors, String checkerId ) {

    Object[] aListeners = _listeners.getListeners();
    for( int i = 0; i < aListeners.length; i++ ) {
      ICfgRepositoryListener listener = (ICfgRepositoryListener)aListeners[i];
      // Listeners without onGeneralFailure get onFailure with the header as the message; errors
      // and checkerId are dropped for them.
      if( listener instanceof ICfgRepositoryListener2 ) {
        ((ICfgRepositoryListener2)listener).onGeneralFailure( unit, header, errors, checkerId );
      } else {
        listener.onFailure( unit, header );
      }
    }
  }

  @Override
  public void onStart( IModelUnit unit ) {

    Object[] aListeners = _listeners.getListeners();
    for( int i = 0; i < aListeners.length; i++ ) {
      ((ICfgRepositoryListener)aListeners[i]).onStart( unit );
    }
  }

  @Override
  public void onSuccess( IModelUnit unit ) {

    Object[] aListeners = _listeners.getListeners();
    for( int i = 0; i < aListeners.length; i++ ) {
      ((ICfgRepositoryListener)aListeners[i]).onSuccess( unit );
    }
  }

  @Override
  public void onSkip( IModelUnit unit ) {

    Object[] aListeners = _listeners.getListeners();
    for( int i = 0; i < aListeners.length; i++ ) {
      ((ICfgRepositoryListener)aListeners[i]).onSkip( unit );
    }
  }
}
