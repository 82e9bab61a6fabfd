/*
 * Enumerates the kinds of event a test run can report, from test-plan and test start and finish
 * through class-level, scenario, step and tag events. One helper maps a test-level kind to its
 * class-level counterpart, and another returns LOCATION and TAG as a separate group.
 */
package com.ellelia.jtest.common.basic.unittests;

import java.util.Arrays;
import java.util.List;

public enum TestEventKind {
  UNKNOWN,
  START_TEST,
  START_TEST_PLAN,
  FINISH_TEST_PLAN,
  FINISH_TEST,
  SKIPPED_TEST,
  DYNAMIC_TEST_REGISTERED,
  ASSUMPTION_FAILURE_TEST,
  FAILURE_TEST,
  IGNORED_TEST,
  CHILD,
  CLASS_SOURCE_START,
  CLASS_SOURCE_FINISH,
  CLASS_SOURCE_FAILURE,
  CLASS_SOURCE_SKIPPED,
  LOCATION,
  FEATURE,
  START_TEST_CASE,
  FINISH_TEST_CASE,
  SCENARIO,
  SCENARIO_OUTLINE,
  STEP,
  START_STEP,
  FINISH_STEP,
  FAILURE_STEP,
  FAILURE_TEST_CASE,
  TAG;

  /**
   * Maps four test kinds to their CLASS_SOURCE counterparts, e.g. FAILURE_TEST gives
   * CLASS_SOURCE_FAILURE. Every other kind comes back unchanged, and a null kind makes the switch
   * throw NullPointerException.
   */
  public static TestEventKind getClassEventBasedOn(TestEventKind kind) {
    TestEventKind classKind;
    switch (kind) {
    case START_TEST:
      classKind = CLASS_SOURCE_START;
      break;
    case SKIPPED_TEST:
      classKind = CLASS_SOURCE_SKIPPED;
      break;
    case FINISH_TEST:
      classKind = CLASS_SOURCE_FINISH;
      break;
    case FAILURE_TEST:
      classKind = CLASS_SOURCE_FAILURE;
      break;
    default:
      classKind = kind;
      break;
    }
    return classKind;
  }

  /**
   * Arrays.asList returns a fixed-size list, so calling add or remove on the result throws
   * UnsupportedOperationException.
   */
  public static List<TestEventKind> otherKinds() {
    return Arrays.asList(LOCATION, TAG);
  }
}
