package com.ellelia.xtest.common.ui.testassist;

/**
 * Events for {@link AssistantCore}.
 */
public interface IAssistantListener {

  /**
   * Assistant's state has changed.
   * @param oldState old state
   * @param newState new state
   * @param data associated data, may be <code>null</code>
   */
  public void stateEvent(AssistantState oldState, AssistantState newState, AssistantInputData data);

  /**
   * Test run instance has started.
   * @param runType run type
   */
  public void runStarted(UTRunType runType);

  /**
   * Test run instance has produced an event.
   * @param runType run type
   * @param data associated data
   */
  public void runEvent(UTRunType runType, AssistantInputData data);

  /**
   * Test run instance has finished.
   * @param runType run type
   * @param data associated data
   */
  public void runFinished(UTRunType runType, AssistantInputData data);
}
