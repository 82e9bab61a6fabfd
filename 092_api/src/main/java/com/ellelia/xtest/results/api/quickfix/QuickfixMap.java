package com.ellelia.xtest.results.api.quickfix;

import com.ellelia.xtest.results.api.IViolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data structure containing quickfixes and all violations which are affected by execution of these quickfixes
 */
public class QuickfixMap {
  
  /**
   * Keeps quickfixes in first-insertion order without duplicates, while the map alone would give
   * no order.
   */
  private final List<IQuickfix> _quickfixes = new ArrayList<IQuickfix>();
  /**
   * Keyed by the quickfix's equals and hashCode, so two quickfix objects that are equal share one
   * violation list.
   */
  private final Map<IQuickfix, List<IViolation>> _quickfixViolations = new HashMap<IQuickfix, List<IViolation>>();
  
  /**
   * Returns quickfixes which affect violations
   * 
   * @return list of quickfixes
   */
  public List<IQuickfix> getQuickfixes() {
    return _quickfixes;
  }
  
  /**
   * Returns list of violations which are affected by execution of a quickfix
   * 
   * @param quickfix to check
   * @return the quickfix violations
   */
  public List<IViolation> getViolations( IQuickfix quickfix ) {
    // Returns null for a quickfix never added; the list returned is the live one, so changes to it
    // alter this map.
    return _quickfixViolations.get( quickfix );
  }
  
  /**
   * Adds quickfix for provided violations to the map 
   * 
   * @param quickfix to add
   * @param violations which are affected by quickfix execution
   */
  public void add( IQuickfix quickfix, IViolation... violations) {
    // The contains check is a linear scan, so adding many distinct quickfixes costs quadratic
    // time.
    if( !_quickfixes.contains( quickfix ) ) {
      _quickfixes.add( quickfix );
    }
    
    List<IViolation> allViolations = _quickfixViolations.get( quickfix );
    if( allViolations == null ) {
      allViolations = new ArrayList<IViolation>();
      _quickfixViolations.put( quickfix, allViolations );
    }
    
    // Duplicate violations are not filtered: adding the same violation twice for one quickfix
    // lists it twice.
    allViolations.addAll( Arrays.asList( violations ) );
  }

  /**
   *  Adds multiple quickfixes to violation 
   * 
   * @param violation which can be fixed by quickfixes
   * @param quickfixes to add
   */
  public void add( IViolation violation, List<? extends IQuickfix> quickfixes) {
    // An empty list adds nothing, so the violation is not recorded at all.
    for(IQuickfix quickfix : quickfixes) {
      add( quickfix, violation );
    }
  }
}
