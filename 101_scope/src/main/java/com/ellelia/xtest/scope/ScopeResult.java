package com.ellelia.xtest.scope;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.scope.api.IScopeResult;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Scope result. Basic implementation.
 * 
 */
@SuppressWarnings("nls")
public final class ScopeResult implements IScopeResult {

  private final ITestableInput _input;
  private final int _totalLines;
  private final BitSet _linesToCheck;
  private final String _sRejectedByFilter;
  private final Map<String,String> _attributes = new HashMap<String,String>();

  /**
   * Create IScopeResult object intended for report of accepted input. Does not
   * require to call {@link #addAttribute(String, String)} method after creation. 
   * 
   * @param input see {@link #getInput()}
   * @param iTotalLines see {@link #getTotalLines()}
   * @param linesToCheck see {@link #getLinesToCheck()}
   * @return IScopeResult object
   */
  public static ScopeResult createAccepted(
    ITestableInput input, int iTotalLines, BitSet linesToCheck  )
  {
    return new ScopeResult( input, iTotalLines, linesToCheck, null );
  }
  
  /**
   * Create IScopeResult object intended for report of rejected input. Does not
   * require to call {@link #addAttribute(String, String)} method after creation. 
   * 
   * @param input see {@link #getInput()}
   * @param iTotalLines see {@link #getTotalLines()}
   * @param sFilterId see {@link #rejectedByFilterId()}
   * @return IScopeResult object
   */
  public static ScopeResult createRejected(
    ITestableInput input, int iTotalLines, String sFilterId  )
  {
    // A rejected result gets an empty BitSet rather than null, so callers can query lines to check
    // without a null test.
    return new ScopeResult( input, iTotalLines, new BitSet(), sFilterId );
  }

  /**
   * A null filter id marks the result as accepted; createAccepted and createRejected are the only
   * callers and decide that state.
   */
  private ScopeResult(
    ITestableInput input, 
    int iTotalLines,
    BitSet linesToCheck,
    String sFilterId )
  {
    _input = input;
    _totalLines = iTotalLines;
    // The BitSet is kept as given, so later changes by the caller show through getLinesToCheck.
    _linesToCheck = linesToCheck;
    _sRejectedByFilter = sFilterId;
  }
  
  @Override
  public String getMessage()
  {
    return "";
  }

  @Override
  public ITestableInput getInput()
  {
    return _input;
  }
  
  @Override
  public boolean isAccepted()
  {
    // Acceptance is derived only from whether a rejecting filter id was set.
    if( null == _sRejectedByFilter ) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public String rejectedByFilterId()
  {
    return _sRejectedByFilter;
  }

  @Override
  public BitSet getLinesToCheck()
  {
    return _linesToCheck;
  }

  @Override
  public int getTotalLines()
  {
    return _totalLines;
  }

  @Override
  public void addAttribute( String sName, String sValue )
  {
    // Null values are dropped, so getAttribute returning null always means the name was never set
    // with a value.
    if( sValue != null ) {
      _attributes.put( sName, sValue );
    }
  }

  @Override
  public Set<String> getAttributeNames()
  {
    // Returns the live key set of the map, so names added later also appear in a set obtained
    // earlier.
    return _attributes.keySet();
  }

  @Override
  public String getAttribute( String sName )
  {
    return _attributes.get( sName );
  }

}
