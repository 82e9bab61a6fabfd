/*
 * Three severity levels that a message dialog accepts through setSeverity.
 */
package com.ellelia.xtest.common.ui.dialogs;

public enum DialogSeverity {
  Info,
  Warning,
  Error;
}
