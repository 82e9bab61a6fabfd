package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.dtp.XRestPrioritiesClient;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXBaseContainer;
import com.ellelia.xtest.common.ui.xeditors.IXCheckBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXPageBookContainer;
import com.ellelia.xtest.common.ui.xeditors.Margin;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Multichoice control for priorities. It handles an array of two strings where first one
 * is an unique priority id and second one is display value. A separate checkbox control is
 * created for every single priority and attached to a page container. The page book only helps
 * to make different layout for different priorities sets, according to their identifiers.
 */
class PriorityChooserControl implements ICustomEditorLoader {
  
  /**
   * Remembered so that pages made after setEnabled, and the page book made in createControl, pick
   * up the last state.
   */
  private boolean _bEnabled = true;
  private IXPageBookContainer _pageBook = null;
  /**
   * Pages are cached by the id from getId, so a priority set seen before reuses its page and keeps
   * its checkbox states.
   */
  private final Map<String,IXContainer> _pages = new HashMap<>();
  
  /**
   * Initializes custom editor. Data must be initialized separately by calling <code>setItems()</code>
   * method.
   */
  public IXBaseContainer createControl( IXEditorsFactory factory ) {
    _pageBook = factory.createPageBookContainer( "priority.chooser" );
    _pageBook.setCustomLoader( this );
    _pageBook.setEnabled( _bEnabled );

    return _pageBook;
  }

  /**
   * @see ICustomEditorLoader#load(com.ellelia.xtest.preference.api.IParasoftPreferenceStore)
   */
  public void load( IParasoftPreferenceStore store ) {
    internalLoad( store, false );
  }

  /**
   * @see ICustomEditorLoader#loadDefault(com.ellelia.xtest.preference.api.IParasoftPreferenceStore)
   */
  public void loadDefault( IParasoftPreferenceStore store ) {
    internalLoad( store, true );
  }

  /**
   * @see ICustomEditorLoader#store(com.ellelia.xtest.preference.api.IParasoftPreferenceStore)
   */
  public void store( IParasoftPreferenceStore store ) {
    // With no priorities shown, the stored value is left untouched so it is not overwritten with
    // an empty list.
    if( EMPTY_PAGE_ID.equals( _pageBook.getSelected() ) ) {
      return;
    }

    //All enabled priorities will be set as preference
    List<Integer> enabledIds = new ArrayList<>();
    for( IXCheckBox checkbox : getCheckboxes() ) {
      if( checkbox.getValue() ) {
        // Checkbox ids come from the first string of each pair; non-numeric or non-positive ids
        // are never stored.
        int id = UInteger.parseInt( checkbox.getId(), -1 );
        if( id > 0 ) {
          enabledIds.add( id );
        }
      }
    }

    String sValue = ImportPreferences.toString( enabledIds );
    store.setValue( "import.tasks.priority", sValue );
  }

  /**
   * Enables or disables whole control.
   * @param bEnabled <code>true</code> to enable control.
   */
  void setEnabled( boolean bEnabled ) {
    _bEnabled = bEnabled;
    if( _pageBook != null ) {
      _pageBook.setEnabled( bEnabled );
    }
  }

  /**
   * Set new proper values to a list of singular checkboxes. If currently set items are the same as
   * new one, layout will not be reset.
   * @param factory Factory to create new editor.
   * @param items Collection of pairs for proper checkbox, (ID, VALUE).
   */
  void setItems( IXEditorsFactory factory, List<TwoString> items ) {
    // The page is keyed by ids and display values, so two sets with the same values but different
    // ids get separate pages.
    String sId = getId( items );

    IXContainer page = _pages.get( sId );
    if( page == null ) {
      page = createPage( factory, items );
      page.setEnabled( _bEnabled );
      _pages.put( sId, page );
      _pageBook.addPage( page );
    }
    // Selecting the page before load or store matters because getCheckboxes reads only the
    // selected page.
    _pageBook.setSelected( sId );
  }

  private static IXContainer createPage( IXEditorsFactory factory, List<TwoString> items ) {
    IXContainer page = factory.createContainer( getId( items ), null );
    // One column more than there are items, so all checkboxes fit on a single row.
    page.setNumberOfColumns( 1 + items.size() );
    page.setMargin( new Margin( 0, 5 ) );

    //Create checkbox editor for each priority item and attach it to container.
    for( TwoString pair : items ) {
      String sLabel = XRestPrioritiesClient.getPriorityLabel( pair.getSecondString() );
      IXCheckBox checkbox = factory.createCheckBox( pair.getFirstString(), sLabel );
      page.add( checkbox );
    }
    return page;
  }

  private static String getId( List<TwoString> items ) {
    StringBuilder sb = new StringBuilder();
    //The identifier is built from the priority strings
    for( TwoString pair : items ) {
      if( sb.length() > 0 ) {
        sb.append( '.' );
      }
      sb.append( pair.getFirstString() ).append( ':' ).append( pair.getSecondString() );
    }
    if( sb.length() == 0 ) {
      // An empty item list maps to EMPTY_PAGE_ID, which store checks so it can skip writing.
      sb.append( EMPTY_PAGE_ID );
    }
    return sb.toString();
  }

  private void internalLoad( IParasoftPreferenceStore store, boolean bDefault ) {
    //Get IDs of enabled priorities in single array
    Set<String> enabledIds = new HashSet<>();
    // Only the selected page's checkboxes are set; pages not selected keep their earlier states.
    String sValue = bDefault
      ? store.getDefaultString( "import.tasks.priority" )
      : store.getString( "import.tasks.priority" );

    if( UString.isNonEmpty( sValue ) ) {
      int[] priorities = ImportPreferences.toIntArray( sValue );
      for( int priority : priorities ) {
        enabledIds.add( String.valueOf( priority ) );
      }
    }

    //Set on/off each available priority editor
    for( IXCheckBox editor : getCheckboxes() ) {
      boolean bChecked = enabledIds.contains( editor.getId() );
      editor.setValue( bChecked );
    }
  }

  List<IXCheckBox> getCheckboxes() {
    List<IXCheckBox> result = new ArrayList<>();
    String pageId = _pageBook.getSelected();
    IXContainer page = _pages.get( pageId );
    // Before setItems has selected a cached page the list is empty, so load and store do nothing.
    if( page == null ) {
      return result;
    }

    for( IXControl control : page.getControls() ) {
      if( control instanceof IXCheckBox ) {
        result.add( (IXCheckBox)control );
      }
    }
    return result;
  }

  private static final String EMPTY_PAGE_ID = "empty.page";
  
}
