package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.IColorRegistry;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.editors.text.ITextEditorsManager;
import com.ellelia.xtest.common.ui.resource.ResourceListenerProxy;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.resource.api.IWorkspace;

import java.io.File;

/**
 * The user interface application (the IDE) hosting the library. It hands in the toolkit
 * specific factories (editors, dialogs, preference pages), the UI thread, the workspace and the
 * job manager. Registered as a service by the host; reached through {@link UUIApplication#get()}.
 */
public interface IUIApplication extends IApplication {

  /**
   * Runs the runnable in the UI thread.
   * @param bSync <code>true</code> to wait until the runnable has finished
   * @param runnable the code to run
   */
  void runInUIThread( boolean bSync, Runnable runnable );

  IXEditorsFactory getXEditorsFactory();

  IXDialogsFactory getXDialogsFactory();

  IPreferenceUIFactory getPreferenceUIFactory();

  /**
   * @param bExternal <code>true</code> for a browser outside the application, <code>false</code>
   *          for one shown inside it (where the application has one)
   * @return the browser, <code>null</code> if the application has none
   */
  IBrowser getBrowser( boolean bExternal );

  /**
   * Opens the preferences dialog on the given page.
   * @param sPageId id of the page to select
   * @param data data handed to the page, may be <code>null</code>
   */
  void openPreferences( String sPageId, Object data );

  ITextEditorsManager getTextEditorsManager();

  /**
   * Jobs handed to it run with the progress reporting of the application. Background jobs are only
   * scheduled.
   */
  IJobManager getJobManager();

  IColorRegistry getColorRegistry();

  IWorkspace getWorkspace();

  /**
   * @return the proxy through which workspace and resource listeners are registered
   */
  ResourceListenerProxy getListener();

  /**
   * @return the directory where the application keeps its state
   */
  File getLocalStorageDir();

  /**
   * Narrows the return type, so callers get the application store without a cast.
   */
  @Override
  IAppPreferenceStoreFactory getPreferenceStoreFactory();
}
