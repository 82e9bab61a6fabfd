/*
 * Identifies the controller passed to each reporter's openReport: the fixed name "Selenic", the id
 * "selenic", and the display version from BuildInfoUtil.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.selenic.util.BuildInfoUtil;
import com.ellelia.xtest.services.api.IControllerInfo;

public class XMLReportController implements IControllerInfo {

    @Override
    public String getName() {
        return "Selenic"; //$NON-NLS-1$
    }

    @Override
    public String getId() {
        return "selenic"; //$NON-NLS-1$
    }
    
    @Override
    public String getVersion() {
        return BuildInfoUtil.getDisplayVersion();
    }

}
