package com.ellelia.xtest.common.ui.testassist;

/**
 * Global assistant states model.
 */
public enum AssistantState {
  /** Idle, waiting to start test run or switch to focus-click-activated model. */
  Idle,
  /** Test was run or JUnit run, will perform actions upon run completion. */
  RunInProgress,
  /** Run finished, showing actions on whole result or related elements. */
  ResultFocused,
  /** Selected model element, showing appropriate actions. */
  InstanceFocused
}
