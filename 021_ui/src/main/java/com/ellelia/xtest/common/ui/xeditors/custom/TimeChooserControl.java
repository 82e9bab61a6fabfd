package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.importers.AutoImportManager;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.common.ui.xeditors.IXLabel;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.text.DateFormat;
import java.util.Date;

/**
 * The preference editor for the time at which the import should run. Editor contains two combo
 * boxes, one for hours, one for minutes and one for PM/AM value if the system clock is 12 hour
 * clock.
 * 
 */
public class TimeChooserControl implements ICustomEditorLoader {

  private final String _sId;

  private IXComboBox _hourCombo = null;
  private IXLabel _hourMinuteSeparator = null;
  private IXComboBox _minuteCombo = null;
  private boolean _isTwelveHourClock = false;
  private IXComboBox _optionalComboForTwelveHourClock = null;

  private IXContainer _container = null;

  /**
   * Constructor.
   * 
   * @param sId ID of the control.
   */
  public TimeChooserControl(String sId) {
    _sId = sId;

    try {
      String date = DateFormat.getTimeInstance( DateFormat.SHORT )
                                            .format( new Date() );
      // The clock style is inferred by checking whether the short time format of the default
      // locale contains "AM" or "PM" for the current time.
      if( date.contains( AM ) || date.contains( PM ) ) {
        _isTwelveHourClock = true;
      }
    } catch (Exception e) {
      // failure to detect the clock format is only logged as a warning
      Logger.getLogger().warn( "Exception when obtaining system properties " + e );
    }
    
  }

  /**
   * Creates the container with the hour, minute and optional AM/PM combo boxes.
   * 
   * @param factory factory used to create the editors.
   * @return the container of the control.
   */
  public IXContainer createControl( IXEditorsFactory factory ) {

    _container = factory.createContainer( _sId, null );
    // Three columns for hour, separator and minute plus one spare; five when the AM/PM combo and a
    // placeholder are added.
    _container.setNumberOfColumns( 4 );
    //create components
    _hourCombo = factory.createComboBox(HOUR_COMBO_KEY, "" );
    _hourMinuteSeparator = factory.createLabel( HOUR_MINUTE_SEPARATOR_ID, ":" ); //$NON-NLS-1$
    _minuteCombo = factory.createComboBox(MINUTE_COMBO_KEY, "" ); //$NON-NLS-1$
    _hourCombo.setItems( getHours());
    _minuteCombo.setItems( getMinutes());

    //add components
    _container.add( _hourCombo );
    _container.add( _hourMinuteSeparator );
    _container.add( _minuteCombo );
    if(_isTwelveHourClock){
      _container.setNumberOfColumns( 5 );
      _optionalComboForTwelveHourClock = factory.createComboBox(AM_PM_COMBO_KEY, "" ); //$NON-NLS-1$
      _optionalComboForTwelveHourClock.setItems( new String[]{AM,PM} );  //$NON-NLS-1$ //$NON-NLS-2$
      _container.add( _optionalComboForTwelveHourClock );
      _container.add( factory.createPlaceHolder() );
    }
    _container.setCustomLoader( this );
    return _container;

  }

  /**
   * Creates hours combo items.
   * 
   * @return String array of appropriate hour values depending whether it is 12 hour clock or 24.
   */
  private String[] getHours() {
    if(_isTwelveHourClock ){
      return getItems(1,12,1);
    }
      return getItems(0,23,1);
  }

  /**
   * Getter for string array with time items.
   * 
   * @param from
   * @param to
   * @param jump
   * @return array of String time values from 'from' to 'to' with given 'jump' value.
   */
  private static String[] getItems( int from, int to, int jump ) {
    // An empty or one-value range gives an empty array.
    if( to <= from ) {
      return new String[0];
    }
    // Counts values from "from" to "to" inclusive in steps of "jump"; for 0..59 by 15 it gives
    // 60/15 = 4 items: 00, 15, 30, 45. For hours 1..12 it gives 12 items.
    int size = (to - from + 1) / jump;
    String[] items = new String[size];
    for( int index = 0; index < size; index++ ) {
      items[index] = String.valueOf( from );
      items[index] = addZeroIfNeeded( items[index] );
      from += jump;
    }
    return items;
  }

  /**
   * 
   * @return array of String values of all possible minutes values (divisible by 15).
   */
  private static String[] getMinutes() {
    return getItems( 0, 59, 15 );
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
  public void loadDefault( IParasoftPreferenceStore store ) {
    internalLoad( store, true );
    // After loading defaults the whole editor is disabled, and nothing here enables it again.
    _container.setEnabled( false ); //default values are -read-only
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store( IParasoftPreferenceStore store ) {

    Object oHourData = _hourCombo.getData();
    Object oMinuteData = _minuteCombo.getData();
    
    // String.valueOf never returns null, so an empty combo is stored as the text "null".
    String sHourData = String.valueOf( oHourData );
    String sMinuteData = String.valueOf( oMinuteData );
    Object partOfDay = null;
    String sPartOfDay = null;

    // the hour is always stored in 24 hour format

    if( _isTwelveHourClock ) {
      partOfDay = _optionalComboForTwelveHourClock.getData();
      sPartOfDay = String.valueOf( partOfDay );

      // Falls back to 9 if the combo text is not a number.
      int hour = 9;
      try {
        hour = Integer.valueOf( sHourData );
      } catch( NumberFormatException e ) {
        Logger.getLogger().error( "Invalid value in hour combobox " + e ); //$NON-NLS-1$
      }

      // 1 PM to 11 PM become 13 to 23; 12 PM stays 12, noon.
      if( sPartOfDay.equals( PM ) ) {
        if( hour > 12 ) {
          Logger.getLogger().error(
              "Invalid value in hour combobox, hour: " + //$NON-NLS-1$
                  hour + "is inappropriate for PM value" ); //$NON-NLS-1$
        } else if( hour < 12 ) {
          hour += 12;
        }
      }

      if( sPartOfDay.equals( AM ) ) {
        // 12 AM becomes 0, stored as "00".
        if( hour == 12 ) {
          hour = 0; //midnight is 00 in 24H clock.
        }
      }

      sHourData = String.valueOf( hour );
      sHourData = addZeroIfNeeded( sHourData );

      // AM/PM is stored only for a 12-hour clock; load reads it back but the hour stays in 24-hour
      // form.
      store.setValue( AM_PM_COMBO_KEY, sPartOfDay );
    }
    

   //set preference
    if( sHourData != null ){

      store.setValue( HOUR_COMBO_KEY, sHourData.toLowerCase() );
    }
    if( sMinuteData != null ){ 
      store.setValue( MINUTE_COMBO_KEY, sMinuteData.toLowerCase() );
    }
    // Notifies the import manager after each save so it reads the new time.
    AutoImportManager.getInstance().checkPreference();
  }

  /**
   * Method for setting the hour combobox value. Method takes into account whether the system uses
   * a 12 hour clock.
   * 
   * @param sHourValue value read from the preference dialog
   */
  private void loadHour( String sHourValue ) {
    if( !UString.isEmptyTrimmed( sHourValue ) ) {
      if( _isTwelveHourClock ) {
        // the stored hour is in 24 hour format and has to be converted for the 12 hour clock
        if(sHourValue.equals( HOUR_TO_CHANGE_FROM )){
          _hourCombo.setSelected( HOUR_TO_CHANGE_TO );
          return;
        }

        try {
          int hour = Integer.valueOf( sHourValue );

          // Hours 13 to 23 are shown as 1 to 11; for "15" the text becomes "03".
          if(hour > 12){
            hour -= 12;
            sHourValue = String.valueOf( hour );
            sHourValue = addZeroIfNeeded( sHourValue );
            // This selection is immediately replaced by the converted hour below.
            _hourCombo.setSelected( HOUR_TO_CHANGE_TO );
          }
        } catch( NumberFormatException e ) {
          Logger.getLogger().error( "Invalid value in hour combobox " + e ); //$NON-NLS-1$
        }
      }
      _hourCombo.setSelected( sHourValue );
    }
  }

  /**
   * Internal method for loading values from preference and setting them to appropriate comboboxes.
   * 
   * @param store
   * @param bDefault Whether default values should be loaded.
   */
  private void internalLoad( IParasoftPreferenceStore store, boolean bDefault ) {
    String sHourValue = bDefault ? store.getDefaultString( HOUR_COMBO_KEY ) : store.getString( HOUR_COMBO_KEY );
    // Pads a stored single-digit hour, so "7" matches the combo item "07".
    sHourValue = addZeroIfNeeded( sHourValue );
    String sMinuteValue = bDefault ? store.getDefaultString( MINUTE_COMBO_KEY ) : store.getString( MINUTE_COMBO_KEY );
    // Defaults always use AM, so a default hour in the afternoon is shown as an AM time.
    String sPartOfDay = bDefault ? AM : store.getString( AM_PM_COMBO_KEY );

    // If either stored field is empty, both fields are loaded from defaults instead; the default
    // branch cannot recurse again.
    if( (UString.isEmptyTrimmed( sHourValue ) || UString.isEmptyTrimmed( sMinuteValue )) && !bDefault) {
      internalLoad( store, true ); // couldn't read sth from preference file, load it from defaults.
      return;
    }

    //hour
    loadHour( sHourValue );
    //minute
    if( !UString.isEmptyTrimmed( sMinuteValue ) ) {
      _minuteCombo.setSelected( sMinuteValue );
    }
    //day part (12 hr clock)
    if( _isTwelveHourClock ) {
      if( !UString.isEmptyTrimmed( sPartOfDay ) ) {
        _optionalComboForTwelveHourClock.setSelected( sPartOfDay );
      } else {
        _optionalComboForTwelveHourClock.setSelected( AM );
      }
    }

  }

  /**
   * Method for internal utilities.
   * 
   * @param sValue
   * @return sValue with '0' at the beginning if needed.
   */
  private static String addZeroIfNeeded( String sValue ) {
    // Only one-character values are padded; null and longer values are returned unchanged.
    if( sValue != null && sValue.length() == 1 ) {
      sValue = "0" + sValue; //$NON-NLS-1$
    }
    return sValue;
  }

  private static String HOUR_TO_CHANGE_FROM = "00"; //$NON-NLS-1$
  private static String HOUR_TO_CHANGE_TO = "12"; //$NON-NLS-1$
  private static String AM = "AM";//$NON-NLS-1$
  private static String PM = "PM";//$NON-NLS-1$
  // IDs
  private static String AM_PM_COMBO_KEY = "_auto.import.am.pm.key";//$NON-NLS-1$
  private static final String HOUR_COMBO_KEY = "_auto.import.time.chooser.hour"; //$NON-NLS-1$
  private static final String MINUTE_COMBO_KEY = "_auto.import.time.chooser.minute"; //$NON-NLS-1$
  private static final String HOUR_MINUTE_SEPARATOR_ID = "hour.minute.separator"; //$NON-NLS-1$
}
