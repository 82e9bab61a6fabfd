package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.base.nls.LocalizedResourcesProvider;
import com.ellelia.xtest.common.base.nls.loaders.ClassResourceLoader;

import java.net.URL;

/**
 * Provide access to report images. Images are loaded from package directory.
 *
 */
public final class ReportsImageProvider extends LocalizedResourcesProvider {

    private static ReportsImageProvider _INSTANCE = null;
    /**
     * Absolute classpath directory. The leading and trailing slashes are needed so that image
     * names resolve from the package root.
     */
    private static final String IMAGE_DIR = "/com/ellelia/xtest/reports/img/";

    /**
     * Instances of this class should not be created directly.
     */
    private ReportsImageProvider() {
        super(IMAGE_DIR, new ClassResourceLoader(ReportsImageProvider.class));
    }

    /**
     * Lazily created singleton. Synchronization prevents two threads from building separate
     * instances.
     */
    public static synchronized ReportsImageProvider getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new ReportsImageProvider();
        }
        return _INSTANCE;
    }

    public URL getURL(String sImageName) {
        // A missing image yields null after a warning is logged, so callers must handle a null
        // URL.
        URL url = getLocalizedURL(sImageName);
        if (url == null) {
            Logger.getLogger().warnTrace("Can not create url for: " + sImageName);
        }
        return url;
    }
}
