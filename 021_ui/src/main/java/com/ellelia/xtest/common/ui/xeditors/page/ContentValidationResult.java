package com.ellelia.xtest.common.ui.xeditors.page;

import com.ellelia.xtest.common.ui.xeditors.custom.InformationPanel;

/**
 * Contains content validation result with message and show content flag.
 */
public class ContentValidationResult implements InformationPanel.IPanelEntry {

  /**
   * Default result, which causes content to be shown.
   */
  public static final ContentValidationResult SHOW_CONTENT = new ContentValidationResult(null, null, true);

  /**
   * Default result, which causes nothing.
   */
  public static final ContentValidationResult DO_NOTHING = new ContentValidationResult(null, null, false);

  /**
   * All four fields are final and set once in the protected constructor, so an instance never
   * changes and the shared SHOW_CONTENT and DO_NOTHING constants can be handed out freely.
   */
  private final String _sMessage;
  private final String _sToolbarMessage;
  private final Runnable _linkSelectionAction;
  private final boolean _bShowContent;

  /**
   * Creates instance of content validation result with message,
   * this contructor pre-configures show Content flag to <b>false</b>.
   * @param sMessage validation result message.
   */
  public ContentValidationResult( String sMessage )
  {
    // Delegates with no toolbar message, so getToolbarMessage() returns null for results built
    // this way.
    this( sMessage, null, false );
  }

  /**
   * Creates instance of content validation result with message and linkSelection action,
   * this contructor pre-configures show Content flag to <b>false</b>.
   * @param sMessage validation result message.
   * @param linkSelectionAction what to do upon linkSelection
   */
  public ContentValidationResult(final String sMessage, final Runnable linkSelectionAction) {
    // Leaves the toolbar message null and the show-content flag false; only the message and link
    // action are kept.
    this(sMessage, null, false, linkSelectionAction);
  }

  /**
   * Creates instance of content validation result.
   * @param sMessage validation result message.
   * @param sToolbarMessage tool bar message.
   * @param bShowContent whether content should be displayed.
   */
  public ContentValidationResult( String sMessage, String sToolbarMessage, boolean bShowContent )
  {
    // Passes a null link action, so getLinkAction() returns null for every result built through
    // this constructor.
    this(sMessage, sToolbarMessage, bShowContent, null);
  }

  /**
   * Creates instance of content validation result.
   * @param sMessage validation result message.
   * @param sToolbarMessage tool bar message.
   * @param bShowContent whether content should be displayed.
   * @param linkSelectionAction what to do upon linkSelection
   */
  protected ContentValidationResult(final String sMessage, final String sToolbarMessage, final boolean bShowContent,
      final Runnable linkSelectionAction) {
    // Assignment order does not matter here; every field is independent and none is validated, so
    // null is accepted for both messages and the action.
    _sToolbarMessage = sToolbarMessage;
    _sMessage = sMessage;
    _bShowContent = bShowContent;
    _linkSelectionAction = linkSelectionAction;
  }

  /**
   * Get validation message.
   * @return validation result message or null.
   */
  @Override
  public String getMessage()
  {
    return _sMessage;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Runnable getLinkAction() {
    // May be null when no link action was supplied; callers must check before running it.
    return _linkSelectionAction;
  }

  /**
   * Get tool bar message.
   * @return tool bar message
   */
  public String getToolbarMessage()
  {
    return _sToolbarMessage;
  }


  /**
   * Check if useful content should be displayed.
   * @return true when content should be displayed and false otherwise.
   */
  public boolean isShowContent()
  {
    return _bShowContent;
  }

}
