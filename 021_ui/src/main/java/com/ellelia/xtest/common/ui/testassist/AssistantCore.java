package com.ellelia.xtest.common.ui.testassist;

import com.ellelia.xtest.common.ui.testassist.analysis.PostRunAnalysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Entry point to the test assistant.
 * All core functionality is accessible here.
 * 
 * <p>PRIVATE CLASS
 */
public final class AssistantCore {

  private static AssistantCore INSTANCE = null;

  private AssistantState _state;
  private final AssistantPreferences _preferences;
  private final List<IAssistantListener> _listeners;
  private final Map<UTRunType, AssistantState> _runStates;
  private final RunEventsSpooler _spooler;
  private IAssistantIDEService _ideService;

  /**
   * Returns test assistant core instance.
   * @return instance
   */
  public static synchronized AssistantCore getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new AssistantCore();
    }
    return INSTANCE;
  }

  /**
   * Builds the single shared instance; the spooler thread starts here and loops forever, so every
   * later event is delivered on that thread, not on the caller's.
   */
  private AssistantCore() {
    _state = AssistantState.Idle;
    _listeners = new CopyOnWriteArrayList<>();
    _runStates = Collections.synchronizedMap(new HashMap<UTRunType, AssistantState>());
    _ideService = null;
    _spooler = new RunEventsSpooler();
    _spooler.start();

    // PostRunAnalysis is always the first listener, so it sees each event before any listener
    // added through addListener.
    _listeners.add(new PostRunAnalysis());

    _preferences = new AssistantPreferences();
  }

  /**
   * Returns assistant's preferences interface.
   * @return preferences
   */
  public AssistantPreferences getPreferences() {
    return _preferences;
  }

  /**
   * Sets IDE service which will be used by assistant plugins.
   * @param ideService service
   */
  public void setIDEService(IAssistantIDEService ideService) {
    // The service can be set only once; a second call throws even with the same object, so callers
    // must not re-register.
    if (_ideService != null) {
      throw new IllegalStateException("IDE service already set: " + _ideService);
    }
    _ideService = ideService;
  }

  /**
   * Returns IDE service which can be used by assistant plugins.
   * @return service
   */
  public IAssistantIDEService getIDEService() {
    // Callers must set the service before plugins ask for it; a missing service is logged and then
    // thrown rather than returned as null.
    if (_ideService == null) {
      Logger.getLogger().errorTrace("Attempt to get not initialized ide service.");
      throw new IllegalStateException("IDE service not available");
    }
    return _ideService;
  }

  /**
   * Returns assistant state.
   * @return state
   */
  public AssistantState getAssistantState() {
    return _state;
  }

  /**
   * Returns type state.
   * @param type type
   * @return state
   */
  public AssistantState getRunState(UTRunType type) {
    // A run type never reported as started reads as Idle rather than null.
    AssistantState rv = _runStates.get(type);
    if (rv == null) {
      rv = AssistantState.Idle;
    }
    return rv;
  }

  /**
   * Allow changing assistant state to <code>state</code>.
   * @param state New state.
   * @param data Associated data, may be <code>null</code>.
   * @return Whether assistant state changed (according to current state).
   */
  public synchronized boolean requestState(AssistantState state, AssistantInputData data) {
    // Checked and applied under the instance lock, so two callers cannot both pass the check from
    // the same old state.
    if (!stateChangeAllowed(state)) {
      Logger.getLogger()
          .warnTrace("Rejecting state " + state + " as assistant is already in " + _state);
      return false;
    }

    // The event is queued before _state changes, so it carries the state being left as the old
    // one; listeners get it later on the spooler thread.
    _spooler.offer(new AssistantEvent(EventType.Event, _state, state, data));

    _state = state;
    return true;
  }

  /**
   * Changing to {@link AssistantState#Idle} is always allowed; changing to any other state is
   * allowed only while the assistant is idle or in one of the focused states.
   *
   * @param state New state.
   *
   * @return whether the change is allowed
   */
  private boolean stateChangeAllowed(AssistantState state) {
    switch (state) {
      case Idle:
        return true;
      case RunInProgress:
      case ResultFocused:
      case InstanceFocused:
        // RunInProgress is not in this list, so a second run start, or a focus change during a
        // run, is rejected until the state returns to Idle.
        return _state == AssistantState.Idle || _state == AssistantState.ResultFocused
            || _state == AssistantState.InstanceFocused;
    }
    // Reached for any state not named above, which is refused.
    return false;
  }

  /**
   * Notify of test run starting.
   * @param runType type
   */
  public synchronized void notifyRunStarted(UTRunType runType) {
    // The run state is recorded only when the global state change was accepted, so a rejected
    // start leaves this run type's events ignored.
    if (requestState(AssistantState.RunInProgress, null)) {
      _runStates.put(runType, AssistantState.RunInProgress);
      // Listeners get stateEvent(Idle to RunInProgress) before runStarted, because both go through
      // the same first-in first-out queue.
      _spooler.offer(new AssistantEvent(EventType.Started, runType, null));
    }
  }

  /**
   * Notify about test run event.
   * @param runType type
   * @param result data
   */
  public synchronized void notifyRunEvent(UTRunType runType, AssistantInputData result) {
    // A null or Idle run state drops the event, so events arriving before a start or after a
    // finish are only logged.
    if (_runStates.get(runType) == AssistantState.RunInProgress) {
      _spooler.offer(new AssistantEvent(EventType.Event, runType, result));
    } else {
      Logger.getLogger()
          .warn("Ignoring " + runType + " event as run state is now " + _runStates.get(runType));
    }
  }

  /**
   * Notify about test runs finishing.
   * @param runType type
   * @param result data
   */
  public synchronized void notifyRunFinished(UTRunType runType, AssistantInputData result) {
    // Idle is always accepted, so a finish is delivered even for a run type that never started.
    if (requestState(AssistantState.Idle, null)) {
      _runStates.put(runType, AssistantState.Idle);
      _spooler.offer(new AssistantEvent(EventType.Finished, runType, result));
    }
  }

  /**
   * Add new listener.
   * @param listener listener
   */
  public void addListener(IAssistantListener listener) {
    _listeners.add(listener);
  }

  /**
   * Remove listener.
   * @param listener listener
   */
  public void removeListener(IAssistantListener listener) {
    _listeners.remove(listener);
  }

  //internal

  private final class RunEventsSpooler extends Thread {
    /**
     * Unbounded queue, so offer never blocks or drops an event while the callers hold the core
     * lock.
     */
    private final LinkedBlockingQueue<AssistantEvent> _queue;

    RunEventsSpooler() {
      super("UT Assistant event spooler");
      _queue = new LinkedBlockingQueue<>();
    }

    public void offer(AssistantEvent runEvent) {
      _queue.offer(runEvent);
    }

    @Override
    public void run() {
      // Runs for the life of the process; the thread is not a daemon and has no stop path.
      for (;;) {
        try {
          AssistantEvent event = _queue.take();
          process(event);
        }
        catch (Throwable e) {
          Logger.getLogger().error("Failed processing event.", e);
        }
      }
    }

    private void process(AssistantEvent event) {
      Logger.getLogger()
          .debug("Spooler processing event " + event._type + ", new state " + event._state
              + " from " + event._oldState + ", run type " + event._runType);
      switch (event._type) {
        case Started:
          for (IAssistantListener listener : _listeners) {
            listener.runStarted(event._runType);
          }
          break;
        case Event:
          for (IAssistantListener listener : _listeners) {
            // State-change events carry a non-null _state and a null run type; run events carry
            // the reverse, which is how the two share EventType.Event.
            if (event._state != null) {
              listener.stateEvent(event._oldState, event._state, event._data);
            } else if (event._runType != null) {
              listener.runEvent(event._runType, event._data);
            }
          }
          break;
        case Finished:
          for (IAssistantListener listener : _listeners) {
            listener.runFinished(event._runType, event._data);
          }
          break;
        default:
          Logger.getLogger().error("Unsupported event type " + event);
          break;
      }
    }
  }

  private enum EventType {
    Started, Event, Finished
  }

  /**
   * Exactly one of the state pair or the run type is set, decided by which public constructor is
   * used.
   */
  private static final class AssistantEvent {
    final EventType _type;
    final AssistantState _state;
    final AssistantState _oldState;
    final UTRunType _runType;
    final AssistantInputData _data;

    AssistantEvent(EventType type, UTRunType runType, AssistantInputData data) {
      this(type, null, null, runType, data);
    }

    AssistantEvent(EventType type, AssistantState oldState, AssistantState state,
                   AssistantInputData data)
    {
      this(type, oldState, state, null, data);
    }

    private AssistantEvent(EventType type, AssistantState oldState, AssistantState state,
                           UTRunType runType, AssistantInputData data)
    {
      _type = type;
      _oldState = oldState;
      _state = state;
      _runType = runType;
      _data = data;
    }
  }
}
