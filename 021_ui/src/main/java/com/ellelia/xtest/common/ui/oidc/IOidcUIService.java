/*
 * Adds to the stateful OIDC service a token refresh that then runs a callback.
 */
package com.ellelia.xtest.common.ui.oidc;

import com.ellelia.xtest.common.oidc.IOidcStatefulService;

public interface IOidcUIService extends IOidcStatefulService {

  void updateTokenAndCall(boolean sync, Runnable callback, boolean showResultDialog, boolean showFailureDialog);

}
