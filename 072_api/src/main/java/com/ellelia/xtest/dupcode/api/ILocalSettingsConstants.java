/*
 * Holds the local setting key for the duplicate-code sorting mode.
 */
package com.ellelia.xtest.dupcode.api;

public interface ILocalSettingsConstants
{
  public static final String DUPCODE_SORTING_MODE         = "dupcode.sorting.mode"; //$NON-NLS-1$
}
