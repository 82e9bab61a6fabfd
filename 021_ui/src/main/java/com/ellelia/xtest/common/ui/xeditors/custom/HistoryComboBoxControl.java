package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.EditorItem;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXControl;
import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Control with a combo box which stores history of previously added items.
 */
public class HistoryComboBoxControl implements ICustomEditorLoader {

  private final String                _sId;
  private IXComboBox                  _combo          = null;
  private String                      _sComboLabel    = null;
  private IXEditorValidator           _comboValidator = null;
  private int                         _historySize    = -1;

  private static final String _HISTORY_ID = "history"; //$NON-NLS-1$

  /**
   * Create new history combo component
   * @param sId the editor ID
   */
  public HistoryComboBoxControl( String sId ) {
    _sId = sId;
  }

  /**
   * Creates the editable combo box control.
   * @param factory the editors factory
   * @return the created combo box
   */
  public IXControl createControl( IXEditorsFactory factory ) {
    // createControl must run before load, store or getSelected, because they use _combo without a
    // null check.
    _combo = factory.createComboBox( _sId, _sComboLabel != null ? _sComboLabel : "" );
    _combo.setEditable( true );
    if ( _comboValidator != null ) {
      _combo.setValidator( _comboValidator );
    }
    _combo.setCustomLoader( this );

    return _combo;
  }

  /**
   * Set the label of the combo box.
   * @param sComboLabel combo box label
   */
  public void setComboLabel( String sComboLabel ) {
    _sComboLabel = sComboLabel;
  }

  /**
   * Set a validator of the combo box.
   * @param validator validator
   */
  public void setValidator( IXEditorValidator validator ) {
    _comboValidator = validator;
  }

  /**
   * Sets the size of the history list.
   * @param historySize Number of elements in the history list.
   */
  public void setHistorySize( int historySize ) {
    _historySize = historySize;
  }
  
  public int getHistorySize() {
    return _historySize;
  }

  /**
   * @return Currently selected item.
   */
  public String getSelected() {
	  return _combo.getSelected();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load( IParasoftPreferenceStore store ) {
    internalLoad( store, false );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store( IParasoftPreferenceStore store ) {
    // A size below 1 (the default is -1) turns history off, so nothing is written and the stored
    // key keeps its old value.
    if ( _historySize < 1 ) {
      // no stored history has been requested
      return;
    }

    List<String> valuesToStore = new ArrayList<String>();
    String sSelectedValue = _combo.getSelected();
    boolean bSelectedAdded = false;

    List<EditorItem> items = _combo.getItems();
    // Only the first historySize items are kept; the selected value may still be pushed in front
    // of them below. Example: with historySize 3, items [a, b, c, d] and selection "d", only a, b
    // and c are read here.
    int elementsCount = Math.min( items.size(), _historySize );
    for( int i = 0 ; i < elementsCount ; ++i ) {
      String sValue = items.get( i ).getLabel();
      // Only the first match moves to the front, so a label repeated in the list keeps its later
      // copies in their old places.
      if ( !bSelectedAdded && sValue.equals( sSelectedValue ) ) {
        // move selected to front of the list
        valuesToStore.add( 0, sValue );
        bSelectedAdded = true;
      } else {
        valuesToStore.add( sValue );
      }
    }

    if ( !bSelectedAdded ) {
      // no selected value in history - add it to front
      valuesToStore.add( 0, sSelectedValue );
      // The new front entry can push the list to historySize + 1; dropping the oldest keeps it at
      // most historySize. Example: with size 3, [a, b, c] plus new "x" gives [x, a, b].
      if ( valuesToStore.size() > _historySize ) {
        // remove last value
        valuesToStore.remove( valuesToStore.size() - 1 );
      }
    }

    String[] aValues = valuesToStore.toArray( new String[valuesToStore.size()] );
    String sValuesValue = PreferenceUtil.arrayToPrefString( aValues );
    // The key is "<id>.history", the same key that internalLoad reads.
    store.setValue( getId( _HISTORY_ID ), sValuesValue );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadDefault( IParasoftPreferenceStore store ) {
    internalLoad( store, true );
  }

  /**
   * The first stored entry becomes the selection, which matches store() putting the selected value
   * first. Blank or empty stored values leave the combo unchanged.
   */
  private void internalLoad( IParasoftPreferenceStore store, boolean bDefault ) {
    if ( _historySize < 1 ) {
    	return;
    }
    String sKey = getId( _HISTORY_ID );
    String sValue = bDefault ? store.getDefaultString( sKey ) : store.getString( sKey );
    if ( UString.isEmptyTrimmed( sValue ) ) {
      return;
    }
    String[] asValuesList = PreferenceUtil.prefStringToArray( sValue );
    if ( asValuesList != null && asValuesList.length > 0 ) {
      _combo.setItems( asValuesList );
      _combo.setSelected( asValuesList[0] );
    }
  }
  
  private String getId( String sSuffix ) {
    // String.valueOf makes a null id give "null.history" instead of throwing.
    return new StringBuilder( String.valueOf( _sId ) ).append( '.' ).append( sSuffix ).toString();
  }
}
