/*
 * A process-wide hub through which one part of the license UI announces that license activation
 * was clicked to every registered listener. Listeners are kept in a copy-on-write list, so
 * notification walks a snapshot and callbacks may add or remove listeners safely.
 */
package com.ellelia.xtest.common.ui.license;

import java.util.concurrent.CopyOnWriteArrayList;

public class LicensedViewCommunicator {

  private LicensedViewCommunicator() {
  }

  /**
   * The holder class is initialized on the first getInstance call, which gives lazy creation
   * guarded by the JVM's class initialization.
   */
  private static class SingletonHelper {
    private static final LicensedViewCommunicator INSTANCE = new LicensedViewCommunicator();
  }

  public static LicensedViewCommunicator getInstance() {
    return SingletonHelper.INSTANCE;
  }

  interface ILicenseViewCommunicatorListener {
    void activateLicenseClicked();
  }

  private final CopyOnWriteArrayList<ILicenseViewCommunicatorListener> listeners = new CopyOnWriteArrayList<ILicenseViewCommunicatorListener>();

  public void addLicenseViewListener(ILicenseViewCommunicatorListener listener) {
    // Null listeners and ones already registered are ignored, so each listener is called at most
    // once per notification.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeLicenseViewListener(ILicenseViewCommunicatorListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  public void notifyActivateClicked() {
    for (ILicenseViewCommunicatorListener listener : listeners) {
      listener.activateLicenseClicked();
    }
  }
}
