package com.ellelia.xtest.common.ui.testassist.page.status;

/**
 * Contract for various UI components to synchronize UI update time with other components. 
 */
public interface IUIOperationsSynchronizer {

  /**
   * Sets the indicator that blocking operations that require UI update are being performed.
   * 
   * @param bState_ {@code true} when blocking operations start, {@code false} when they end
   */
  void setBlockingOperationsPerformed( boolean bState_ );
}
