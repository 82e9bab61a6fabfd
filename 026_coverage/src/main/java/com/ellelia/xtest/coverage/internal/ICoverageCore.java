/*
 * Gives coverage code access to a preference store through a single getter.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

public interface ICoverageCore {

  IParasoftPreferenceStore getPreferenceStore();

}
