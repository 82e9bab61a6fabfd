/*
 * Builds the report preferences page from a contents group, a format group whose choices come from
 * every registered reports service, a custom-location group and an action bar with an explore
 * button. Controls are bound to preference keys by their ids and loaded and stored by the base
 * page, except the report location, which customLoad and customStore handle together with its
 * enabling check box. updateState recomputes which dependent controls are enabled. It runs after
 * initialize, cancel, restore defaults and loading, and whenever a control watched by the shared
 * listener really changes value.
 */
package com.ellelia.xtest.common.ui.preferences;

import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.ui.IBrowser;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogSeverity;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXMessageDialog;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.IXButton;
import com.ellelia.xtest.common.ui.xeditors.IXButtonListener;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.common.ui.xeditors.NumberRangeValidator;
import com.ellelia.xtest.common.ui.xeditors.custom.FileChooserControl;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;
import com.ellelia.xtest.reports.api.IReportTransformerDescription;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.reports.preferences.IReportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  Configuration page for reports settings 
 */
public class ReportPreferencePage extends PreferencePage {

  private IXCheckBox _contextsDetailsCB = null;
  /**
   * Enabled only while the contexts details check box is checked, see updateState.
   */
  private IXControl _associationsCB = null;
  private IXCheckBox _authorsDetailsCB = null;
  private IXCheckBox _taskDetailsCB = null;
  private IXCheckBox _suppressionDetailsCB = null;

  private IXComboBox _formatCombo = null;

  private FileChooserControl _xslFileChooser = null;
  private IXCheckBox _reportAchiveCB = null;
  private IXText _fileExtensionText = null;
  private FileChooserControl _locationDirChooser = null;
  /**
   * Not loaded from its own key: customLoad checks it when the store holds a public value under
   * the location chooser's key.
   */
  private IXCheckBox _reportsLocationCheckBox = null;
  private IXButton _exploreButton = null;

  private final IParasoftServiceContext _context;

  /**
   * Shared by the authors, contexts and format controls. It ignores events whose operation code is
   * not 1 and events whose new value equals the old one, so updateState runs only on a real value
   * change.
   */
  private final IParasoftPropertyChangeListener _updateStateListener = new IParasoftPropertyChangeListener() {
    @Override
    public void propertyChange( ParasoftPropertyChangeEvent event ) {
      if( event.getOp() != 1 ) {
        return;
      }
      Object newValue = event.getNewValue();
      Object oldValue = event.getOldValue();
      if( !newValue.equals( oldValue ) ) {
        updateState();
      }
    }
  };

  private static final String MAIN_CONTAINER_ID = "main.container.id"; //$NON-NLS-1$
  private static final String FORMAT_CONTAINER_ID = "format.container.id"; //$NON-NLS-1$
  private static final String LOCATION_CONTAINER_ID = "location.container.id"; //$NON-NLS-1$
  private static final String ACTION_BAR_ID = "action.bar.id"; //$NON-NLS-1$
  public static final String EXPLORE_BUTTON_ID = "explore.button.id"; //$NON-NLS-1$
  /**
   * Used as the id of the check box that enables the custom reports location.
   */
  public static final String CUSTOM_REPORTS_LOCATION_KEY = "_custom.reports.location.enabled"; //$NON-NLS-1$

  public ReportPreferencePage( IPreferencePageUI preferencePageUI ) {
    // Takes the application-wide service context and editors factory, so only the page UI has to
    // be supplied.
    this( UIServiceContext.get(), preferencePageUI, UUIApplication.get().getXEditorsFactory() );
  }

  public ReportPreferencePage( IStorableServiceContext context, IPreferencePageUI pageUI, IXEditorsFactory factory ) {
    // The preferences object is resolved for IReportPreferences from the given context. The
    // context is also kept so addAllControls can look up reports services through it.
    super( PreferencesServiceUtil.getPreferences( IReportPreferences.class, context ), pageUI, factory );
    _context = context;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // ##[Main page's methods]------------------------------------------------------------------------

  @Override
  public String getPageId() {
    return "com.ellelia.xtest.common.ReportPreferencePage"; //$NON-NLS-1$
  }

  @Override
  public void addAllControls() {

    // The order of the addControl calls at the end sets the page layout: options, then format,
    // then location, then the action bar.
    IXContainer optionsContainer = _xEditorsFactory.createContainer( MAIN_CONTAINER_ID, Messages.ReportPreferencePage_ContentsGroup );

    IXControl developerReportsCB = _xEditorsFactory.createCheckBox( "report.developer_reports", Messages.ReportPreferencePage_DevReports ); //$NON-NLS-1$
    optionsContainer.add( developerReportsCB );

    _authorsDetailsCB = _xEditorsFactory.createCheckBox( "report.authors_details", Messages.ReportPreferencePage_AuthorsOverview ); //$NON-NLS-1$
    optionsContainer.add( _authorsDetailsCB );
    _authorsDetailsCB.addPropertyChangeListener( _updateStateListener );

    _contextsDetailsCB = _xEditorsFactory.createCheckBox( "report.contexts_details", Messages.ReportPreferencePage_FileOverview ); //$NON-NLS-1$
    optionsContainer.add( _contextsDetailsCB );
    _contextsDetailsCB.addPropertyChangeListener( _updateStateListener );

    _associationsCB = _xEditorsFactory.createCheckBox( "report.associations", Messages.ReportPreferencePage_AssocOverview ); //$NON-NLS-1$
    // Indents the associations box under the contexts box it depends on.
    _associationsCB.setMargin( new Margin( 0, 20 ) );
    optionsContainer.add( _associationsCB );

    _taskDetailsCB = _xEditorsFactory.createCheckBox( "report.developer_errors", Messages.ReportPreferencePage_DevErrors ); //$NON-NLS-1$
    optionsContainer.add( _taskDetailsCB );
    _suppressionDetailsCB = _xEditorsFactory.createCheckBox( "report.suppressed_msgs", Messages.ReportPreferencePage_SuppressionsDetails ); //$NON-NLS-1$
    optionsContainer.add( _suppressionDetailsCB );
    IXCheckBox activeRulesCB = _xEditorsFactory.createCheckBox( "report.active_rules", Messages.ReportPreferencePage_ActiveRules ); //$NON-NLS-1$
    optionsContainer.add( activeRulesCB );


    IXText coverageLimitTxt = _xEditorsFactory.createText( "report.coverage.limit", Messages.ReportPreferencePage_CoverageHighlightPercentage ); //$NON-NLS-1$
    coverageLimitTxt.setTrimValue( true );
    coverageLimitTxt.setTextFieldMaxCharsWidth( 4, true );
    // Accepts only 0 to 100 inclusive, so 101 is rejected. Trimming comes first, so " 50 " passes.
    coverageLimitTxt.setValidator( new NumberRangeValidator( coverageLimitTxt, Messages.ReportPreferencePage_CoverageHightlightRangeMessage, 0L, 100L ) );
    optionsContainer.add( coverageLimitTxt );

    IXContainer setupProblemsContainer = _xEditorsFactory.createContainer( "setup.problems.container", null );
    IXComboBox setupProblemsCombo = _xEditorsFactory.createComboBox( "report.setup.problems", Messages.ReportPreferencePage_SetupProblems );
    // The first argument of each item (bottom, top, hidden) is the stored preference value; the
    // second is the label shown.
    List<EditorItem> setupProblemsItems = Arrays.asList( new EditorItem( "bottom", Messages.ReportPreferencePage_SetupProblemsBottom ),
        new EditorItem( "top", Messages.ReportPreferencePage_SetupProblemsTop ), new EditorItem(
            "hidden", Messages.ReportPreferencePage_SetupProblemsHidden ) );
    setupProblemsCombo.setItems( setupProblemsItems );
    setupProblemsContainer.add( setupProblemsCombo );
    optionsContainer.add( setupProblemsContainer );

    IXContainer formatContainer = _xEditorsFactory.createContainer( FORMAT_CONTAINER_ID, Messages.ReportPreferencePage_ReportFormatGroup );

    List<EditorItem> reportFormatItems = new ArrayList<>();
    // Formats from all services are merged into one list in service order.
    List<IReportsService> services = ServiceUtil.getServices( IReportsService.class, _context );
    for( IReportsService reportsService: services ) {
      IReportTransformerDescription[] transformers = reportsService.getAvailableTransformers();
      for( IReportTransformerDescription transformer: transformers ) {
        // The xml transformer is never offered as a format.
        if( !"xml".equals( transformer.getId() ) ) { //$NON-NLS-1$      
          EditorItem item = new EditorItem( transformer.getId(), transformer.getDisplayName() );
          // Duplicates are detected by EditorItem equality. The first service that offers an item
          // decides its position and display name.
          if( !reportFormatItems.contains( item ) ) {
            reportFormatItems.add( item );
          }
        }
      }
    }

    _formatCombo = _xEditorsFactory.createComboBox( "report.format", Messages.ReportPreferencePage_ReportFormat ); //$NON-NLS-1$
    _formatCombo.setItems( reportFormatItems );
    _formatCombo.addPropertyChangeListener( _updateStateListener );
    formatContainer.add( _formatCombo );

    _fileExtensionText = _xEditorsFactory.createText( "report.custom.extension", Messages.ReportPreferencePage_ReportFileExt ); //$NON-NLS-1$
    formatContainer.add( _fileExtensionText );

    _xslFileChooser = new FileChooserControl( "report.custom.xsl.file" ); //$NON-NLS-1$
    _xslFileChooser.setLabel( Messages.ReportPreferencePage_ReportFilePath );
    // The XSL chooser works in file mode and rejects an empty path.
    _xslFileChooser.setEmptyPathAllowed( false );
    _xslFileChooser.setDirectoryMode( false );
    formatContainer.add( _xslFileChooser.createControl( _xEditorsFactory ) );

    _reportAchiveCB = _xEditorsFactory.createCheckBox( "report.archive", Messages.ReportPreferencePage_ReportArchive ); //$NON-NLS-1$
    formatContainer.add( _reportAchiveCB );

    IXContainer customLocationsContainer = _xEditorsFactory.createContainer( LOCATION_CONTAINER_ID, Messages.ReportPreferencePage_CustomLocationsGroup );

    _locationDirChooser = new FileChooserControl( "report.location" ); //$NON-NLS-1$
    _locationDirChooser.setDirectoryMode( true );
    // The directory chooser's container is added below its enabling check box.
    IXContainer fileContainer = _locationDirChooser.createControl( _xEditorsFactory );

    _reportsLocationCheckBox = _xEditorsFactory.createCheckBox( CUSTOM_REPORTS_LOCATION_KEY, Messages.ReportPreferencePage_ReportsDirectory );
    // This listener has no operation-code filter, so any event on the check box re-syncs the
    // chooser's enabled state at once.
    _reportsLocationCheckBox.addPropertyChangeListener( new IParasoftPropertyChangeListener() {
      @Override
      public void propertyChange( ParasoftPropertyChangeEvent event ) {
        _locationDirChooser.setEnabled( _reportsLocationCheckBox.getValue() );
      }
    } );
    customLocationsContainer.add( _reportsLocationCheckBox );
    customLocationsContainer.add( fileContainer );

    addControl( optionsContainer );
    addControl( formatContainer );
    addControl( customLocationsContainer );

    // Added last so the bar sits below all three groups.
    addActionBar();
  }

  /**
   * Default initialization of the page.
   */
  @Override
  public void initialize() {
    super.initialize();
    // Runs after the base initialization so enablement matches the values just loaded.
    updateState();
  }

  /**
   * Cancel changes in preference GUI.
   */
  @Override
  public void cancelIsPressed() {
    super.cancelIsPressed();
    updateState();
  }

  /**
   * Restores default values in preference GUI.
   */
  @Override
  public void restoreDefaultsIsPressed() {
    super.restoreDefaultsIsPressed();
    updateState();
  }

  /**
   * Custom loading of values.
   */
  @Override
  protected void customLoad() {
    super.customLoad();

    // custom loading of report location
    load( _locationDirChooser.getText() );
    String sLocationKey = _locationDirChooser.getText().getId();
    boolean bCustomLocationEnabled = PreferenceStoreKeysUtil.hasPublicValue( _preferenceStore, sLocationKey );
    // With no public value under the location key, the box is unchecked and updateState then
    // disables the chooser.
    _reportsLocationCheckBox.setValue( bCustomLocationEnabled );

    updateState();
  }

  /**
   * Custom storing of values.
   * Called after all values, listed in page store above
   * were set to _preferenceStore.<br/>
   * To store custom values on page perform here this operation.
   */
  @Override
  protected void customStore() {
    super.customStore();

    // custom storing of report location
    store( _locationDirChooser.getText(), _reportsLocationCheckBox.getValue() );
  }

  private void updateState() {
    _associationsCB.setEnabled( _contextsDetailsCB.getValue() );
    // Only the custom format enables the extension and XSL fields. A null selection counts as not
    // custom, because "custom".equals(null) is false.
    boolean bIsCustomXSL = "custom".equals( _formatCombo.getSelected() ); //$NON-NLS-1$
    _fileExtensionText.setEnabled( bIsCustomXSL );
    _xslFileChooser.setEnabled( bIsCustomXSL );
    boolean bCustomLocation = _reportsLocationCheckBox.getValue();
    _locationDirChooser.setEnabled( bCustomLocation );
  }

  private void addActionBar() {
    IXContainer bar = _xEditorsFactory.createContainer( ACTION_BAR_ID, null );
    bar.setGrabHorizontalSpace( true );
    // In two columns the placeholder fills the first cell, so the explore button lands in the
    // second.
    bar.setNumberOfColumns( 2 );
    _exploreButton = _xEditorsFactory.createButton( EXPLORE_BUTTON_ID, Messages.ReportPreferencePage_Explore );
    _exploreButton.setToolTipText( Messages.ReportPreferencePage_ExploreTooltip );
    _exploreButton.registerButtonListener( new IXButtonListener() {
      @Override
      public String changePressed() {
        exploreReports();
        // Explore triggers no value change, so null is returned.
        return null;
      }
    } );
    bar.add( _xEditorsFactory.createPlaceHolder() );
    bar.add( _exploreButton );
    addControl( bar );
  }

  /**
   * Opens file explorer on the report location.
   */
  private void exploreReports() {
    File reportsDir = ((IReportPreferences)getPreferences()).getReportsDirectory();
    // Pending edits are checked first, so a page with unsaved edits only asks the user to save and
    // never opens the explorer.
    if( getChangeEventTrackingState() ) {
      showDialog( Messages.ReportPreferencePage_ExploreDialogTitle, Messages.ReportPreferencePage_SaveChangesFirst, null );
    } else if( reportsDir != null && reportsDir.isDirectory() ) {
      showReportsDir( reportsDir );
    } else {
      showDialog( Messages.ReportPreferencePage_ExploreDialogTitle, Messages.ReportPreferencePage_ExploreDialogMessage, DialogSeverity.Warning );
    }
  }

  /**
   * Show given reports directory.
   * @param reportsDir directory where reports should be.
   */
  protected void showReportsDir( File reportsDir ) {
    // Shows the folder through the application's browser service.
    IBrowser browser = UUIApplication.get().getBrowser( true );
    browser.showFile( reportsDir );
  }
  
  /**
   * Shows given dialog with given title, message and severity.
   * @param sTitle title of dialog.
   * @param sMessage message of dialog.
   * @param severity severity of dialog.
   */
  protected void showDialog( String sTitle, String sMessage, DialogSeverity severity ) {
    IXDialogsFactory dialogsFactory = UUIApplication.get().getXDialogsFactory();
    IXMessageDialog dialog = dialogsFactory.createMessageDialog();
    dialog.setTitle( sTitle );
    dialog.setMessage( sMessage );
    // A null severity leaves the dialog's default, which the save-first message uses.
    if ( severity != null ) {
      dialog.setSeverity( severity );
    }
    dialog.open();
  }

}
