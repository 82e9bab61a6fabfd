package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.common.ISeverityConsts;
import com.ellelia.xtest.common.USeverity;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Multichoice control for severities. It handles an array of two strings where first one
 * is an unique severity id and second one is display value. A separate checkbox control is
 * created for every single severity and attached to the main container.
 * Severities set is always equal global severities set IDs.
 */
class SeverityChooserControl implements ICustomEditorLoader {
  
  private IXContainer _mainContainer = null;
  private final List<IXCheckBox> _checkboxes = new ArrayList<>();
  
  /**
   * Initializes custom editor with a checkbox for each global severity.
   */
  public IXContainer createControl( IXEditorsFactory factory ) {
    _mainContainer = factory.createContainer( "severity.chooser", null );
    _mainContainer.setCustomLoader( this );

    //Create checkbox editor for each severity item and attach it to container.
    List<TwoString> severities = getSeverities();
    // One column more than there are severities, so all checkboxes fit on a single row.
    _mainContainer.setNumberOfColumns( 1 + severities.size() );
    _mainContainer.setMargin( new Margin( 0, 5 ) );
    for( TwoString pair : severities ) {
      IXCheckBox checkbox = factory.createCheckBox( pair.getFirstString(), pair.getSecondString() );
      _checkboxes.add( checkbox );
      _mainContainer.add( checkbox );
    }
    return _mainContainer;
  }

  /**
   * @see ICustomEditorLoader#load(IParasoftPreferenceStore)
   */
  public void load( IParasoftPreferenceStore store ) {
    internalLoad( store, false );
  }

  /**
   * @see ICustomEditorLoader#loadDefault(IParasoftPreferenceStore)
   */
  public void loadDefault( IParasoftPreferenceStore store ) {
    internalLoad( store, true );
  }

  /**
   * @see ICustomEditorLoader#store(IParasoftPreferenceStore)
   */
  public void store( IParasoftPreferenceStore store ) {
    //All enabled severities will be set as preference
    List<Integer> enabledIds = new ArrayList<>();
    for( IXCheckBox checkbox : _checkboxes ) {
      if( checkbox.getValue() ) {
        int id = UInteger.parseInt( checkbox.getId(), -1 );
        if( id > 0 ) {
          enabledIds.add( id );
        }
      }
    }

    String sValue = ImportPreferences.toString( enabledIds );
    String sDefaultValue = store.getDefaultString( "import.tasks.severity" );
    // A selection equal to the default is saved by resetting to default, so the key holds no
    // explicit value; a null default always resets, dropping the selection.
    if( sDefaultValue != null && !sDefaultValue.equals( sValue ) ) {
      store.setValue( "import.tasks.severity", sValue );
    } else {
      store.setToDefault( "import.tasks.severity" );
    }
  }

  /**
   * Enables or disables whole control.
   * @param bEnabled <code>true</code> to enable control.
   */
  void setEnabled( boolean bEnabled ) {
    if( _mainContainer != null ) {
      _mainContainer.setEnabled( bEnabled );
    }
  }

  List<IXCheckBox> getCheckboxes() {
    return _checkboxes;
  }

  private static List<TwoString> getSeverities() {
    List<TwoString> items = new ArrayList<>();
    // Checkbox ids are the numeric severity constants as strings, matching what toIntArray and
    // store produce.
    for( int sev : ISeverityConsts.SEVERITY_LIST ) {
      String sLabel = USeverity.getSeverityFullLabel( sev );
      items.add( new TwoString( String.valueOf( sev ), sLabel ) );
    }
    return items;
  }

  private void internalLoad( IParasoftPreferenceStore store, boolean bDefault ) {
    //Get IDs of enabled severities in single array
    Set<String> enabledIds = new HashSet<>();
    String sValue = bDefault
      ? store.getDefaultString( "import.tasks.severity" )
      : store.getString( "import.tasks.severity" );

    if( UString.isNonEmpty( sValue ) ) {
      int[] severities = ImportPreferences.toIntArray( sValue );
      for( int sev : severities ) {
        enabledIds.add( String.valueOf( sev ) );
      }
    }

    //Set on/off each available severity editor
    for( IXCheckBox editor : _checkboxes ) {
      // Stored ids not among the global severities are ignored and dropped on the next store.
      boolean bChecked = enabledIds.contains( editor.getId() );
      editor.setValue( bChecked );
    }
  }

}
