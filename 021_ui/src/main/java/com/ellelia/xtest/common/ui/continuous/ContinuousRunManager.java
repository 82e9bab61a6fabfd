package com.ellelia.xtest.common.ui.continuous;

import com.ellelia.xtest.analyzers.api.runner.ICQARunnerService;
import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.configs.manager.ConfigInfoManager;
import com.ellelia.xtest.common.ui.dialogs.AnswersList;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IXQuestionDialog;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationsService;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Continuous analysis: while started, the files opened and saved in the editors are tested with
 * the active test configuration by the enabled engine (if it supports continuous analysis). The
 * runs themselves are done by the {@link IContinuousConfigRunner} the application sets.
 */
public final class ContinuousRunManager {

  private static final String CONFIGURATION_PAGE_ID = "com.ellelia.xtest.common.ConfigurationPreferencePage"; //$NON-NLS-1$

  /**
   * Created on the first call to getInstance().
   */
  private static ContinuousRunManager _instance = null;

  private final CopyOnWriteArrayList<IContinuousStateListener> _listeners = new CopyOnWriteArrayList<IContinuousStateListener>();

  /**
   * Closing a registered preference page checks the settings again, which can stop a running
   * analysis.
   */
  private final IPreferencesUIListener _preferencesUIListener = new IPreferencesUIListener() {
    @Override
    public void dialogClosed() {
      configChanged();
    }
  };

  private IContinuousConfigRunner _runner = null;

  private ContinuousCollector _collector = null;

  private ContinuousProcessor _processor = null;

  /**
   * Result of the last checkSettings call, false until the first check.
   */
  private boolean _bSupported = false;

  public static synchronized ContinuousRunManager getInstance() {
    if( _instance == null ) {
      _instance = new ContinuousRunManager();
    }
    return _instance;
  }

  private ContinuousRunManager() {
  }

  /**
   * Sets the runner that tests the files (given by the application).
   */
  public synchronized void setConfigRunner( IContinuousConfigRunner runner ) {
    _runner = runner;
  }

  /**
   * @return listener to register on preference pages whose changes affect continuous analysis
   */
  public IPreferencesUIListener getPreferencesUIListener() {
    return _preferencesUIListener;
  }

  public void addStateListener( IContinuousStateListener listener ) {
    _listeners.addIfAbsent( listener );
  }

  public void removeStateListener( IContinuousStateListener listener ) {
    _listeners.remove( listener );
  }

  public synchronized boolean isStarted() {
    return _processor != null;
  }

  /**
   * @return <code>true</code> if the active configuration and the enabled engine support
   *         continuous analysis (as of the last check)
   */
  public synchronized boolean isSupported() {
    return _bSupported;
  }

  /**
   * Starts continuous analysis. If the settings do not allow it, the user is told why and asked
   * whether to open the preferences.
   * @return <code>true</code> if started
   */
  public boolean start() {
    String sProblem = checkSettings();
    if( sProblem != null ) {
      // The dialog opens without holding the lock, so other threads are not blocked while the user
      // answers.
      askToOpenPreferences( sProblem );
      return false;
    }
    synchronized( this ) {
      // When already started, nothing is created again and the listeners are not told again.
      if( _processor != null ) {
        return true;
      }
      // The collector and the processor share one unbounded queue.
      BlockingQueue<FilesChunk> queue = new LinkedBlockingQueue<FilesChunk>();
      _collector = new ContinuousCollector( queue );
      _processor = new ContinuousProcessor( queue, this );
      _processor.startProcessing();
      _collector.startCollecting();
    }
    // Listeners are told outside the lock.
    fireStartedStateChanged();
    return true;
  }

  /**
   * Stops continuous analysis.
   * @param bResetCaches <code>true</code> to forget which files were tested
   */
  public void stop( boolean bResetCaches ) {
    synchronized( this ) {
      if( _processor == null ) {
        return;
      }
      _collector.stopCollecting();
      _processor.stopProcessing( bResetCaches );
      _collector = null;
      _processor = null;
    }
    // Reached only when something was running, so a stop that does nothing tells nobody.
    fireStartedStateChanged();
  }

  /**
   * The settings may have changed: checks them again, tells the listeners and stops when
   * continuous analysis is no longer possible.
   */
  public void configChanged() {
    // The old value is read before checkSettings overwrites it.
    boolean bWasSupported = isSupported();
    boolean bSupported = checkSettings() == null;
    // configChanged always goes to every listener; supportedStateChanged is sent only when the
    // result flipped.
    for( IContinuousStateListener listener : _listeners ) {
      listener.configChanged();
    }
    if( bWasSupported != bSupported ) {
      for( IContinuousStateListener listener : _listeners ) {
        listener.supportedStateChanged();
      }
    }
    if( !bSupported ) {
      // stop returns at once when not started.
      stop( false );
    }
  }

  /**
   * Tests the files with the active configuration (called by the processing thread).
   */
  void runConfig( Collection<IFile> files, IContinuousCollector.Event eventType ) {
    IContinuousConfigRunner runner;
    synchronized( this ) {
      // The runner is copied under the lock and run outside it, so a long run does not block
      // start, stop or setConfigRunner.
      runner = _runner;
    }
    if( runner == null ) {
      Logger.getLogger().warn( "No continuous configuration runner set, files not tested: " + files ); //$NON-NLS-1$
      return;
    }
    // The active configuration is read at run time, so files queued before a change are tested
    // with the new configuration.
    ConfigInfo activeConfig = ConfigInfoManager.getInstance().getActiveConfig();
    runner.runConfig( activeConfig, files, eventType );
  }

  /**
   * @return why continuous analysis is not possible, <code>null</code> if it is
   */
  String checkSettings() {
    // The check runs without the lock; only the stored result is written under it.
    String sProblem = doCheckSettings();
    synchronized( this ) {
      _bSupported = sProblem == null;
    }
    return sProblem;
  }

  private String doCheckSettings() {
    UIServiceContext context = UIServiceContext.get();
    ConfigInfo activeConfig = ConfigInfoManager.getInstance().getActiveConfig();
    // EMPTY counts as no active configuration, the same as null.
    if( activeConfig == null || ConfigInfo.EMPTY.equals( activeConfig ) ) {
      return Messages.ContinuousRunManager_NoActiveConfig;
    }
    IEnginesPreferences engines = PreferencesServiceUtil.getPreferences( IEnginesPreferences.class, context );
    String sEngineId = null;
    if( engines != null ) {
      // Only the first enabled engine in getEngineIds order is used; any later ones are ignored.
      for( String sId : engines.getEngineIds() ) {
        if( engines.isEnabled( sId ) ) {
          sEngineId = sId;
          break;
        }
      }
    }
    if( sEngineId == null ) {
      return Messages.ContinuousRunManager_NoEnabledEngine;
    }
    // engines cannot be null here, because sEngineId is set only when it is not.
    if( !engines.isCQASupported( sEngineId ) ) {
      return Messages.ContinuousRunManager_EngineCQANotSupported;
    }
    ITestConfigurationsService service = ServiceUtil.getService( ITestConfigurationsService.class, context );
    // A missing configurations service is treated like a missing configuration.
    ITestConfiguration config = service != null ? service.getTestConfiguration( activeConfig.getUrl() ) : null;
    if( config == null ) {
      return Messages.ContinuousRunManager_NoActiveConfig;
    }
    ICQARunnerService.ConfigCQAStatus status = engines.verifyCQAConfig( config, sEngineId, context );
    // A null status counts as not supported. The remarks are empty when there are none.
    if( status == null || !status.supported ) {
      return Messages.ContinuousRunManager_ActiveConfigNotSupported + formatRemarks( status );
    }
    // A supported configuration that has remarks is still allowed; the remarks are only logged.
    if( status.messages != null && status.messages.length > 0 ) {
      Logger.getLogger().info( Messages.ContinuousRunManager_ActiveConfigWithRemarks + formatRemarks( status ) );
    }
    return null;
  }

  private static String formatRemarks( ICQARunnerService.ConfigCQAStatus status ) {
    StringBuilder sb = new StringBuilder();
    // For example, messages {"a", "b"} give "\n - a\n - b".
    if( status != null && status.messages != null ) {
      for( String sMessage : status.messages ) {
        sb.append( "\n - " ).append( sMessage ); //$NON-NLS-1$
      }
    }
    return sb.toString();
  }

  private void askToOpenPreferences( String sProblem ) {
    IXQuestionDialog dialog = UUIApplication.get().getXDialogsFactory().createQuestionDialog( AnswersList.createYesNo() );
    dialog.setTitle( Messages.ContinuousRunManager_DialogTitle );
    dialog.setMessage( sProblem + "\n\n" + Messages.ContinuousRunManager_OpenPrefsQuestion ); //$NON-NLS-1$
    // Only Yes opens the configuration preference page.
    if( dialog.open() == DialogAnswer.YES ) {
      UUIApplication.get().openPreferences( CONFIGURATION_PAGE_ID, null );
    }
  }

  private void fireStartedStateChanged() {
    for( IContinuousStateListener listener : _listeners ) {
      listener.startedStateChanged();
    }
  }
}
