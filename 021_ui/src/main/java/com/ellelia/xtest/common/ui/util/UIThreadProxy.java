package com.ellelia.xtest.common.ui.util;

import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.IWorkspaceListener;
import com.ellelia.xtest.resource.api.IWorkspaceProvider;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Responsible for managing the runnable interfaces queue and executing in sequence.
 */
public class UIThreadProxy {
  /**
   * The holder class delays creating the proxy, and registering its workspace listener, until
   * getInstance is first called.
   */
  private static class SingletonHelper {
    private static final UIThreadProxy _INSTANCE = new UIThreadProxy();
  }

  public static UIThreadProxy getInstance() {
    return SingletonHelper._INSTANCE;
  }

  /**
   * Ensures that only one thread can execute at a time.
   */
  private synchronized void showRunnableWhenReady() {
    // While the workspace is closed, queued items stay in the queue until workspaceOpened triggers
    // another drain.
    if(!_bReady) {
      // workspace is not ready to initialize, wait for state to change
      return;
    }
    // Synchronization lets only one thread drain at a time, so items are dispatched in the order
    // they were queued.
    RunnablePair runnablePair = _runnableQueue.poll();
    while(runnablePair != null) {
      if (runnablePair.isRunINUIThread) {
        UUIApplication.get().runInUIThread(true, runnablePair.runnable);
      } else {
        // Items not bound to the UI thread each get their own thread, so their completion order is
        // not guaranteed.
        Thread runnableThread = new Thread(runnablePair.runnable);
        runnableThread.start();
      }
      runnablePair = _runnableQueue.poll();
    } 
  }

  /**
   * Executes the runnable method in the UI thread.
   */
  public void showRunnableInUIThread(Runnable runnable) {
    showRunnable(runnable, true);
  }

  /**
   * Add this run method to the queue and execute it
   */
  public void showRunnable(Runnable runnable, boolean runInUIThread) {
    _runnableQueue.add(new RunnablePair(runnable, runInUIThread));
    // Draining happens on a new thread so the caller never blocks on the synchronized drain or on
    // UI execution.
    Thread showRunnableThread = new Thread(this::showRunnableWhenReady);
    showRunnableThread.start();
  }

  private UIThreadProxy() {
    IWorkspaceProvider workspaceProvider = UUIApplication.getWorkspaceProvider();
    workspaceProvider.addWorkspaceListener(new WorkspaceListener());
    // Readiness is set after the listener is registered, so an open event arriving in between
    // still marks the proxy ready.
    _bReady = workspaceProvider.getWorkspace().isOpen();
  }

  private class WorkspaceListener implements IWorkspaceListener {
    public WorkspaceListener() {
      // no setup
    }

    @Override
    public void workspaceOpened(IWorkspace workspace) {
      // Setting ready before starting the drain lets the new thread dispatch items queued while
      // the workspace was closed.
      _bReady = true;
      Thread showRunnableThread = new Thread(UIThreadProxy.this::showRunnableWhenReady);
      showRunnableThread.start();
    }

    @Override
    public void workspaceClosed(IWorkspace workspace) {
      _bReady = false;
    }
  };

  private static class RunnablePair {
    public final Runnable runnable;
    public final boolean isRunINUIThread;

    public RunnablePair(Runnable runnable, boolean isRunINUIThread) {
      this.runnable = runnable;
      this.isRunINUIThread = isRunINUIThread;
    }
  }

  private final Queue<RunnablePair> _runnableQueue = new ConcurrentLinkedQueue<>();
  private boolean _bReady;
}
