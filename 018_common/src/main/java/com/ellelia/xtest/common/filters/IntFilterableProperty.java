/*
 * Adds an integer setting to a filterable property: its own key, a default, a minimum, a maximum
 * and a message for values outside that range. Equality and hashing still come from the property
 * key alone.
 */
package com.ellelia.xtest.common.filters;

/**
 * Filterable property with an additional integer value and its allowed range.
 */
public class IntFilterableProperty extends FilterableProperty{

  private final String _sIntValueKey;
  private final int _defaultValue;
  private final int _minNumber;
  private final int _maxNumber;
  private final String _sOutOfRangeMessage;

  /**
   * All values are stored unchanged. Nothing here checks that minNum is at most maxNum or that
   * defaultIntVal lies between them.
   */
  public IntFilterableProperty(String sName, String sKey, String sKeyDefaultValue, String sIntValKey, int defaultIntVal, int minNum, int maxNum, String sOutOfRangeMsg){
    super(sName, sKey, sKeyDefaultValue);
    _sIntValueKey = sIntValKey;
    _defaultValue = defaultIntVal;
    _maxNumber = maxNum;
    _minNumber = minNum;
    _sOutOfRangeMessage = sOutOfRangeMsg;
  }

  public String getIntValueKey(){
    return _sIntValueKey;
  }

  public int getDefaultIntValue(){
    return _defaultValue;
  }

  public int getMinValue(){
    return _minNumber;
  }

  public int getMaxValue(){
    return _maxNumber;
  }

  public String getOutOfRangeMessage(){
    return _sOutOfRangeMessage;
  }
}
