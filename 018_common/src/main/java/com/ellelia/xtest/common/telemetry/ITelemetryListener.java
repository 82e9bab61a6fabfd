package com.ellelia.xtest.common.telemetry;

/**
 * Callback for changes of the trial license state; a null value means the state is not known yet.
 */
public interface ITelemetryListener {

  /**
   * Called when the trial license state used by UTelemetry changes.
   */
  void isEnabledByTrialLicenseChanged( Boolean newValue );

}
