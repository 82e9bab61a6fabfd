package com.ellelia.xtest.common.ui.actions;

/**
 * Contains actions for displaying support web pages.
 */
public final class XtestSupportActionsFactory {

  private static final String TICKET_URL = "http://www.vendor.example/ticket"; //$NON-NLS-1$
  private static final String SUPPORT_URL = "http://www.vendor.example/jsp/pr/live_experts.jsp?redname=experts"; //$NON-NLS-1$
  private static final String FORUMS_URL = "http://forums.vendor.example/"; //$NON-NLS-1$
  
  
  /**
   * Only static factory methods are provided, so this class is never instantiated.
   */
  private XtestSupportActionsFactory() {
    // HIDDEN CONSTRUCTOR
  }
  
  
  /**
   * Creates action which opens support website.
   */
  public static AbstractSupportAction createSupportWebsiteAction() {
    // Each call returns a new action instance, so actions are never shared between callers.
    return new SupportWebsiteAction();
  }
  
  /**
   * Creates action which opens chat with support action.
   */
  public static AbstractSupportAction createLiveTechAction() {
    return new LiveTechSupportAction();
  }
  
  /**
   * Creates action which opens support forums action.
   */
  public static AbstractSupportAction createForumsAction() {
    return new ForumsAction();
  }
  
  
  // INTERNAL CLASSES
  
  /**
   * Support website action.
   */
  private static class SupportWebsiteAction 
    extends AbstractSupportAction {
    
    /**
     * Creates an action.
     */
    SupportWebsiteAction() {
      super( Messages.SUPPORT_WEBSITE_LABEL );
    }
    
    /**
     * Opens support website.
     */
    public void run() {
      // This action opens the ticket address, not a separate website address, even though it is
      // labelled as the support website.
      loadWebpage( TICKET_URL );
    }
 
  }
  
  /**
   * Live tech support action.
   */
  private static class LiveTechSupportAction 
    extends AbstractSupportAction {
    
    /**
     * Creates an action.
     */
    LiveTechSupportAction() {
      super( Messages.SUPPORT_LIVE_TECH_LABEL );
    }
    
    /**
     * Opens support chat window.
     */
    public void run() {
      // The live tech action opens the live-experts page.
      loadWebpage( SUPPORT_URL );
    }
 
  }
  
  /**
   * Support forums action.
   */
  private static class ForumsAction 
    extends AbstractSupportAction {
    
    /**
     * Creates an action.
     */
    ForumsAction() {
      super( Messages.SUPPORT_FORUMS_LABEL );
    }
    
    /**
     * Opens support forums webpage.
     */
    public void run() {
      // The forums action opens the forums root page.
      loadWebpage( FORUMS_URL );
    }
 
  }
  
}
