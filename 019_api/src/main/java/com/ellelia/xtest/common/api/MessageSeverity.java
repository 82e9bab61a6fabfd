package com.ellelia.xtest.common.api;

/**
 * Severity of a message, from the least important one. A console shows the messages whose
 * severity is at least its verbosity.
 */
public enum MessageSeverity
{
  /**
   * Declaration order is the rank. Reordering changes which messages a console shows.
   */
  LOW,
  NORMAL,
  HIGH
}
