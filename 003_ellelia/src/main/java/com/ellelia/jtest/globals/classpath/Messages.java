/*
 * Localized analyzer names, assigned by NLS.initMessages to the static fields when the class
 * loads; ClasspathAnalyzer reads them for its analyzer info.
 */
package com.ellelia.jtest.globals.classpath;

import com.ellelia.xtest.common.nls.NLS;

//CHECKSTYLE.OFF: JavadocMethod
public final class Messages extends com.ellelia.xtest.common.nls.NLS {

    public static String ANALYZER_NAME;

    public static String ANALYZER_SHORT_NAME;

    private static final Object UNMATCHED_COV_WORKAROUND;

    private Messages() {
        super();
    }

    static {
        NLS.initMessages( Messages.class );
        UNMATCHED_COV_WORKAROUND = new Object();
    }
}
