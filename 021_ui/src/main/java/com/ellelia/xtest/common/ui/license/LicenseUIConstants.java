/*
 * Shares one timeout value, 2000, for license server calls made from the UI.
 */
package com.ellelia.xtest.common.ui.license;

public interface LicenseUIConstants {

  int UI_SERVER_TIMEOUT = 2000;
}
