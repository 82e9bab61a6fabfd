package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.scontrol.api.ISourceControl;

/**
 * Interface for StarTeam adaptor backend.
 */
public interface ISTSourceControl extends ISourceControl {
    // THIS INTERFACE IS INTENTIONALLY EMPTY!
}
