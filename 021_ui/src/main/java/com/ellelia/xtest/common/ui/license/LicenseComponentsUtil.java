/*
 * Static helpers that build small status panels for license UI: an outer container holding either
 * an inner container with an error-colored message and a hyperlink, or a single checking-license
 * label. One panel's link opens the license preference page, another's runs a listener supplied by
 * the caller. Control ids are a per-panel prefix joined with a suffix such as page, inner, label
 * or hyperlink.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.IColorRegistry;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.xeditors.IXBaseContainer;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXHyperlink;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;

public class LicenseComponentsUtil {

    // class is not meant to be instantiated
    private LicenseComponentsUtil() {
    }

    /**
     * Creates special container to show validity message of license path
     *
     * @param editorsFactory related UI editor factory
     * @param format         formatting parameters for control appearance
     * @return container to be used in UI wizards or preference pages
     */
    public static IXBaseContainer createNoLicensePanel(IXEditorsFactory editorsFactory, NoLicensePageFormat format) {
        // Prefix for every control id in this panel.
        final String noLicenseId = "id.no.license.panel,";
        IColorRegistry colorRegistry = UUIApplication.get().getColorRegistry();
        XColor color = colorRegistry.getXColor(IColorRegistry.Colors.ERROR_FOREGROUND_COLOR);

        // A null format falls back to the not-active message in the error foreground color; the
        // color is looked up even when a format is given.
        final NoLicensePageFormat theFormat = format != null ? format : new NoLicensePageFormat(Messages.LICENSE_NOT_ACTIVE, color);

        IXContainer page = editorsFactory.createContainer((noLicenseId + "page"), null);
        // The outer page grabs vertical space while the inner one does not, so the label and link
        // stay grouped in the inner container with vertical alignment 0.
        page.setGrabVerticalSpace(true);

        IXContainer inner = editorsFactory.createContainer((noLicenseId + "inner"), null);
        inner.setVerticalAlignment(0);
        inner.setGrabVerticalSpace(false);

        final IXLabel statusLabel = editorsFactory.createLabel((noLicenseId + "label"), theFormat.getMessage());
        statusLabel.setForeground(theFormat.getMessageColor());
        inner.add(statusLabel);

        final IXHyperlink showLicensePreferences = editorsFactory.createHyperlink((noLicenseId + "hyperlink"), Messages.SHOW_LICENSE_PREFERENCES);
        showLicensePreferences.addHyperlinkListener(new IXHyperlink.IHyperlinkListener() {
            public void linkActivated() {
                // Opens application preferences at the page id given by this string, with null as
                // the second argument.
                UUIApplication.get().openPreferences("com.ellelia.xtest.common.LicensePreferencePage", null);
            }
        });
        inner.add(showLicensePreferences);

        page.add(inner);

        return page;
    }

    /**
     * Same layout as createNoLicensePanel but with a fixed message and error color; the link's
     * action is whatever listener the caller passes in.
     */
    public static IXBaseContainer createLicenseInactivePanel(IXEditorsFactory editorsFactory, IXHyperlink.IHyperlinkListener hyperlinkListener) {
        final String inactiveLicenseServerId = "id.inactive.license.panel.";

        IXContainer page = editorsFactory.createContainer((inactiveLicenseServerId + "page"), null);
        page.setGrabVerticalSpace(true);

        IXContainer inner = editorsFactory.createContainer((inactiveLicenseServerId + "inner"), null);
        inner.setVerticalAlignment(0);
        inner.setGrabVerticalSpace(false);

        final IXLabel statusLabel = editorsFactory.createLabel((inactiveLicenseServerId + "label"), Messages.LICENSE_NOT_ACTIVE);
        IColorRegistry colorRegistry = UUIApplication.get().getColorRegistry();
        statusLabel.setForeground(colorRegistry.getXColor(IColorRegistry.Colors.ERROR_FOREGROUND_COLOR));
        inner.add(statusLabel);

        final IXHyperlink activateHyperLink = editorsFactory.createHyperlink((inactiveLicenseServerId + "hyperlink"), Messages.CLICK_TO_ACTIVATE_LICENSE);
        activateHyperLink.addHyperlinkListener(hyperlinkListener);
        inner.add(activateHyperLink);

        page.add(inner);

        return page;
    }

    public static IXBaseContainer createConnectingToLicenseServerPanel(IXEditorsFactory factory) {
        final String connectingLicenseServerId = "id.connecting.license.server.panel.";
        IXContainer page = factory.createContainer((connectingLicenseServerId + "page"), null);

        // A single label and no hyperlink; the message comes from the actions package's Messages,
        // not this package's.
        final IXLabel statusLabel = factory.createLabel((connectingLicenseServerId + "label"), com.ellelia.xtest.common.ui.actions.Messages.CHECKING_LICENSE); //$NON-NLS-1$
        statusLabel.setVerticalAlignment(0);
        page.add(statusLabel);
        return page;
    }


}
