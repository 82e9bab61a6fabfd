package com.ellelia.xtest.cpp.coverage.calculators.mcdc;

/**
 * MCDC decision/conditions data
 * 
 * 
 */
public class MCDCDynamicData {

  private Boolean [] _aConditionValues = null;
  /**
   * The constructor always overwrites this default, and null is allowed to mean an unknown
   * outcome.
   */
  private Boolean _bDecisionOutcome = Boolean.FALSE;
  
  public MCDCDynamicData(Boolean [] aConditionValues, Boolean bDecisionOutcome) {
    // The array is kept as given, so changes the caller makes to it later also show up here.
    _aConditionValues = aConditionValues;
    _bDecisionOutcome = bDecisionOutcome;
  }

  /**
   * Returns decision outcome.
   * 
   * @return decision outcome
   */
  public Boolean getDecisionOutcome() {
    return _bDecisionOutcome;
  }
  
  /**
   * Returns condition values.
   * 
   * @return Condition values
   */
  public Boolean [] getConditionValues() {
    return _aConditionValues;
  }
  
  @Override
  public boolean equals(Object other) {
    if( !(other instanceof MCDCDynamicData)) {
      return false;
    }
    
    MCDCDynamicData otherData = (MCDCDynamicData) other;
    // Outcomes are compared first, null equal only to null; arrays of different length are never
    // equal.
    if((_bDecisionOutcome == null && otherData._bDecisionOutcome != null)
        || (_bDecisionOutcome != null && !_bDecisionOutcome.equals(otherData._bDecisionOutcome))
        || _aConditionValues.length != otherData._aConditionValues.length) {
      return false;
    }
    
    for(int i = 0; i < _aConditionValues.length; ++i ) {
      Boolean thisCondVal = _aConditionValues[i];
      Boolean otherCondVal = otherData._aConditionValues[i];
      if(thisCondVal != null) {
        if(!thisCondVal.equals(otherCondVal)) {
          return false;
        }
      } else {
        if(otherCondVal != null) {
          return false;
        }
      }
    }
    
    return true;
  }

  @Override
  public int hashCode() {
    // Create int containing data from bool array.  Each bool
    // will be represented as 2 bits.
    // Bool pattern will be as follows:
    // 00 - null
    // 01 - false
    // 10 - true

    int result = 0;
    
    // Each condition adds two bits and then shifts, e.g. [true, null] gives 0b10 then 0b1000, and
    // an outcome of false adds 1.
    for(int i = 0; i < _aConditionValues.length; i++) {
      if(_aConditionValues[i] != null) {
        result += _aConditionValues[i] ? 0x2 : 0x1;
      }
      // Once there are more than about 15 conditions the high bits shift out, so only the later
      // conditions affect the hash.
      result = result << 2;
    }

    // Add decision outcome to lowest two bits of int
    if (_bDecisionOutcome != null) {
      result += _bDecisionOutcome ? 0x2 : 0x1;
    }

    // The array length is mixed in, so records that differ only in the number of conditions
    // usually hash differently.
    return 31 * _aConditionValues.length + result;
  }
}
