/*
 * Static factory for the help and support menu actions. The website, forum and online-help actions
 * each report a usage event through UTelemetry and then open a page via loadWebpage. The
 * online-help address is built by createOnlineDocLink from a format message, the installed tool
 * name and the IDE id.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.util.InstalledToolsUtil;

public final class HelpSupportActionsFactory {

  /**
   * Private so that the class is used only through its static methods.
   */
  private HelpSupportActionsFactory() {
  }

  public static AbstractSupportAction createSupportWebsiteAction() {
    return new SupportWebsiteAction();
  }

  public static AbstractSupportAction createForumsAction() {
    return new ForumsAction();
  }

  public static AbstractSupportAction createOnlineHelpAction(String ideId) {
    return new OnlineHelpAction(ideId);
  }

  public static ParasoftAction createLocalHelpAction(ILocalHelpProvider locator) {
    return new LocalHelpAction(locator);
  }

  private static class SupportWebsiteAction extends AbstractSupportAction {

    SupportWebsiteAction() {
      super(Messages.SUPPORT_WEBSITE_LABEL);
    }

    @Override
    public void run() {
      UTelemetry.reportEvent("xtest.technical.support.contact.pressed", UIServiceContext.get()); //$NON-NLS-1$
      loadWebpage(TECHNICAL_SUPPORT_URL);
    }

  }

  private static class ForumsAction extends AbstractSupportAction {

    ForumsAction() {
      super(Messages.SUPPORT_FORUMS_LABEL);
    }

    @Override
    public void run() {
      UTelemetry.reportEvent("xtest.online.forum.show.pressed", UIServiceContext.get()); //$NON-NLS-1$
      loadWebpage(FORUMS_URL);
    }

  }

  private static class OnlineHelpAction extends AbstractSupportAction {

    private final String _ideID;

    OnlineHelpAction(String ideId) {
      super(Messages.ONLINE_HELP_LABEL);
      _ideID = ideId;
    }

    @Override
    public void run() {
      UTelemetry.reportEvent("xtest.online.help.show.pressed", UIServiceContext.get()); //$NON-NLS-1$
      // A null page id leaves the page part of the link empty.
      String sDirectURL = createOnlineDocLink(_ideID, null);
      loadWebpage(sDirectURL);
    }

  }

  /**
   * Passes four arguments to the documentation format: the tool name, a fixed string, the IDE id
   * and the page suffix.
   */
  public static String createOnlineDocLink(String sIdeId, String sPageId) {
    // A null IDE id falls back to a fixed default id.
    if(sIdeId == null) {
      sIdeId = "ec";
    }
    UIServiceContext uiServiceContext = UIServiceContext.get();
    String toolName = InstalledToolsUtil.getToolName(uiServiceContext);
    // A page id becomes a dot-prefixed suffix, e.g. "intro" gives ".intro"; null gives an empty
    // suffix.
    if(sPageId == null) {
      sPageId = "";
    }
    else {
      sPageId = "." + sPageId;
    }
    String result = NLS.getFormatted(DOCUMENTATION_URL_FORMAT, new Object[] {toolName, "2023.1", sIdeId, sPageId}); //$NON-NLS-1$
    return result;
  }

  /**
   * Read from Messages when the class is initialized, before any action runs.
   */
  private static final String DOCUMENTATION_URL_FORMAT = Messages.DOCUMENTATION_PAGE_URL;
  private static final String TECHNICAL_SUPPORT_URL = Messages.TECHNICAL_SUPPORT_PAGE_URL;
  private static final String FORUMS_URL = Messages.FORUMS_URL;

}
