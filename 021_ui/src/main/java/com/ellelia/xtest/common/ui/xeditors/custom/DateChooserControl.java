package com.ellelia.xtest.common.ui.xeditors.custom;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.ui.xeditors.ICustomEditorLoader;
import com.ellelia.xtest.common.ui.xeditors.IXComboBox;
import com.ellelia.xtest.common.ui.xeditors.IXContainer;
import com.ellelia.xtest.common.ui.xeditors.IXEditorsFactory;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceStoreKeysUtil;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateChooserControl implements ICustomEditorLoader {

  public DateChooserControl(String sId) {
    _sId = sId;
  }

  /**
   * Creates dates editors. Is not ready for setting layout data!
   * @param factory factory used to create editors
   * @return container of created editors. They can be moved to another container
   */
  public IXContainer createControl(IXEditorsFactory factory) {
    // The container itself acts as custom loader, so load and store go through this object instead
    // of the child combos.
    IXContainer container = factory.createContainer(_sId, null);
    container.setNumberOfColumns(3);
    container.setCustomLoader(this);

    _yearCombo = factory.createComboBox(getId(YEAR_ID), ""); //$NON-NLS-1$

    _monthCombo = factory.createComboBox(getId(MONTH_ID), ""); //$NON-NLS-1$

    // Days start with the first year's January list (31 entries) and are never refreshed when year
    // or month change.
    String[] aInitDay = getDays(_FIRST_YEAR, 0);
    _dayCombo = factory.createComboBox(getId(DAY_ID), ""); //$NON-NLS-1$

    _yearCombo.setItems(getYears());
    _monthCombo.setItems(getMonths());
    _dayCombo.setItems(aInitDay);

    // Display order is month, day, year, unlike the stored yyyy-MM-dd format.
    container.add(_monthCombo);
    container.add(_dayCombo);
    container.add(_yearCombo);

    return container;
  }

  /**
   * Returns current date formatted as default value.
   * @return current date
   */
  public static String getDefaultValue() {
    // obtain current date in specified format
    Date date = Calendar.getInstance().getTime();
    // SimpleDateFormat is not thread-safe, so the shared static instance is always used under its
    // own lock.
    synchronized (DATE_FORMAT) {
      return DATE_FORMAT.format(date);
    }
  }

  /**
   * Sets date specified by user.
   * @param date
   */
  public void setDate(Date date) {
    // Dates before the epoch are clamped to 1970-01-01, the first year offered in the year combo.
    if (date.getTime() < 0) {
      date = new Date(0);
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    // Indexes are offsets into the fixed lists: year 1975 is index 5, March is month 2, day 14 is
    // index 13.
    _yearCombo.setSelectedIndex(year - _FIRST_YEAR);
    _monthCombo.setSelectedIndex(month);
    _dayCombo.setSelectedIndex(day - 1);
  }

  /**
   * Creates date without specifying any time.
   * @return selected date
   */
  public Date getDate() {
    int year = getSelectedYear();
    int month = getSelectedMonth();
    int day = getSelectedDay();

    // Unselected combos default to the first year, January and day 1.
    if (year == -1) {
      year = _FIRST_YEAR; // choose something reasonable
    }

    if (month == -1) {
      month = 0;
    }

    if (day == -1) {
      day = 0;
    }

    Calendar calendar = Calendar.getInstance();
    // Clearing removes the time fields, so the result is midnight of the chosen day.
    calendar.clear();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    // Day index is zero-based, so index 13 becomes day 14.
    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day + 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    return calendar.getTime();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load(IParasoftPreferenceStore store) {
    internalLoad(store, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store(IParasoftPreferenceStore store) {
    Date date = getDate();
    synchronized (DATE_FORMAT) {
      String sValue = DATE_FORMAT.format(date);
      store.setValue(_sId, sValue);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void loadDefault(IParasoftPreferenceStore store) {
    internalLoad(store, true);
  }

  @SuppressWarnings("boxing")
  private void internalLoad(IParasoftPreferenceStore store, boolean bDefault) {
    // obtain value from preference store
    String sValue = bDefault ? store.getDefaultString(_sId) : store.getString(_sId);
    // Blank stored values leave the current selection unchanged.
    if (UString.isEmptyTrimmed(sValue)) {
      return;
    }
    try {
      // parse value and set in editor
      synchronized (DATE_FORMAT) {
        Date date = DATE_FORMAT.parse(sValue);
        setDate(date);
      }
    } catch (ParseException e) {
      // Unparseable values are logged and otherwise ignored, keeping the current selection.
      Logger.getLogger().warn(e);
    }
  }

  /**
   * Obtains user selected year.
   * @return user selected year number
   */
  private int getSelectedYear() {
    final int selectedIndex = _yearCombo.getSelectedIndex();
    return selectedIndex != -1 ? (_FIRST_YEAR + selectedIndex) : -1;
  }

  /**
   * Obtains user selected month, starting from 0.
   * @return index of current month
   */
  private int getSelectedMonth() {
    return _monthCombo.getSelectedIndex();
  }

  /**
   * Obtains user selected day, starting from 0.
   * @return index of current day
   */
  private int getSelectedDay() {
    return _dayCombo.getSelectedIndex();
  }

  private static String[] getYears() {
    // Inclusive range: 1970 to 2050 gives 81 entries.
    int size = _LAST_YEAR - _FIRST_YEAR + 1;
    String[] aYears = new String[size];
    for (int i = 0; i < aYears.length; i++) {
      aYears[i] = String.valueOf(_FIRST_YEAR + i);
    }
    return aYears;
  }

  private static String[] getMonths() {
    DateFormatSymbols symbols = new DateFormatSymbols();
    String[] aMonths = symbols.getMonths();
    // Fewer than 12 names falls back to the numbers "1" to "12".
    if (aMonths.length < 12) {
      Logger.getLogger().warn(
        "Invalid months in DateFormatSymbols for locale: "
          + Locale.getDefault().getDisplayName());
      aMonths = new String[12];
      for (int i = 0; i < 12; i++) {
        aMonths[i] = String.valueOf(i + 1);
      }
    } else if (aMonths.length >= 13) {
      // From present specification 13th month is empty string
      String[] aRealMonths = new String[12];
      // Only the first 12 names are kept, dropping any 13th entry.
      System.arraycopy(aMonths, 0, aRealMonths, 0, 12);
      aMonths = aRealMonths;
    }
    return aMonths;
  }

  /**
   * Returns next available set of day numbers for given year and month.
   * @param nYear
   * @param nMonth
   * @return day numbers of the month
   */
  @SuppressWarnings("boxing")
  private static String[] getDays(int nYear, int nMonth) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, nYear);
    cal.set(Calendar.MONTH, nMonth);
    // Only YEAR and MONTH are set, so other fields come from now; if today's day exceeds the
    // target month's length the calendar may roll into the next month.
    int min = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
    int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

    String[] aDays = new String[max - min + 1];
    for (int i = 0; i < aDays.length; i++) {
      aDays[i] = String.valueOf(i + min);
    }
    return aDays;
  }

  private String getId(String sSuffix) {
    // Child keys are derived from the parent id, e.g. "<id>.year", then made private.
    return PreferenceStoreKeysUtil.toPrivateKey(_sId + '.' + sSuffix);
  }

  /**
   * Component that is built to select a date.
   */
  private IXComboBox _yearCombo = null;
  private IXComboBox _monthCombo = null;
  private IXComboBox _dayCombo = null;

  /**
   * Identifiers of all created controls are build based on parent identifier.
   */
  private final String _sId;

  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$

  private final static int _FIRST_YEAR = 1970;

  private final static int _LAST_YEAR = 2050;

  private final static String YEAR_ID = "year"; //$NON-NLS-1$

  private final static String MONTH_ID = "month"; //$NON-NLS-1$

  private final static String DAY_ID = "day"; //$NON-NLS-1$

}
