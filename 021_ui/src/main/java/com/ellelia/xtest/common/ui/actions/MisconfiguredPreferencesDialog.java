/*
 * A dialog page that shows a wrapped message above a single-line link text and, when OK is
 * pressed, opens the preferences page whose id was given. The two-argument constructor takes its
 * title and link text from Messages, and the four-argument one takes them from the caller. The
 * page is backed by a preference store from getCleanInstance. addAllControls builds the content,
 * and okIsPressed runs the base OK handling before it schedules the preferences page to open.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.XDialogPage;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;

/**
 * Interactive dialog to configure missing preferences. Pressing OK opens the given preferences page.
 */
public final class MisconfiguredPreferencesDialog extends XDialogPage {

  /** Informational message */
  private final String _sInfoMsg;

  /** Informational link message */
  private final String _sInfoLinkMsg;

  /** Id of the preferences page to open */
  private final String _sPreferencesId;

  /**
   * Uses the run-test-configuration title and the settings text from Messages, so callers only
   * supply the message and the page id.
   */
  public MisconfiguredPreferencesDialog( final String sInfoMsg, final String sPreferencesId ) {
    this( Messages.RunTestConfigAction_RunTestConfiguration,
          sInfoMsg,
          Messages.RunTestConfigAction_SettingsText,
          sPreferencesId );
  }

  public MisconfiguredPreferencesDialog( final String title,
                                         final String sInfoMsg,
                                         final String sInfoLinkMsg,
                                         final String sPreferencesId ) {
    super( PPreferenceStore.getCleanInstance(),
           UUIApplication.get().getPreferenceUIFactory().createDialogUI(),
           UUIApplication.get().getXEditorsFactory() );

    _sInfoMsg = sInfoMsg;
    _sPreferencesId = sPreferencesId;
    _sInfoLinkMsg = sInfoLinkMsg;

    // Fixes the size and sets the title on the dialog UI made in the super call, so the wrapped
    // message is laid out against this width.
    getDialogUI().setInitialSize( 484, 182 );
    getDialogUI().setTitle( title );
  }

  /** {@inheritDoc} */
  @Override
  public void addAllControls() {
    // A single column with unequal widths stacks the message and link text vertically.
    final IXContainer container = _xEditorsFactory.createContainer( "dialog.conatiner", null ); //$NON-NLS-1$
    container.setColumnsEqualWidth( false );
    container.setNumberOfColumns( 1 );
    final IXLabel label = _xEditorsFactory.createLabel( "dialog.label", _sInfoMsg ); //$NON-NLS-1$
    label.setWrap( true );
    final IXLabel linkLabel = _xEditorsFactory.createLabel( "dialog.label", _sInfoLinkMsg ); //$NON-NLS-1$
    linkLabel.setWrap( false );
    // The order of adding puts the message above the link text.
    container.add( label );
    container.add( linkLabel );
    addControl( container );
  }

  /** {@inheritDoc} */
  @Override
  public void okIsPressed() {
    // The base OK handling runs first, and only then is opening the preferences page queued.
    super.okIsPressed();
    UUIApplication.get().runInUIThread( false, new SafeRunnable() {

      @Override
      protected void runImpl() throws Throwable {
        goToPreferences();
      }

    } );
  }

  private void goToPreferences() {
    // Opens the page with the id stored at construction, passing null as the second argument.
    UUIApplication.get().openPreferences( _sPreferencesId, null );
  }
}
