package com.ellelia.jtest.common;

/**
 * Interface for items that can be closed at tool shutdown.
 * 
 */
public interface IClosingAnalyzer {
  /**
   * Unloads analyzer from memory.
   */
  public void endAnalyze();
}
