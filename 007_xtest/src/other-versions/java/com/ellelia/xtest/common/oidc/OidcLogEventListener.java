package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

/**
 * LogEvent listener that writes log events to a console.
 */
public class OidcLogEventListener extends AbstractOidcLogEventListener {

    IConsole _console;

    /**
     * @param console to log into
     */
    public OidcLogEventListener(IConsole console) {
        _console = console;
    }

    /**
     * Every OIDC log event is written at HIGH severity, whatever its source level.
     */
    @Override
    protected void logToConsole(String message) {
        OidcUtil.writeOnConsole(_console, message, MessageSeverity.HIGH);
    }

}
