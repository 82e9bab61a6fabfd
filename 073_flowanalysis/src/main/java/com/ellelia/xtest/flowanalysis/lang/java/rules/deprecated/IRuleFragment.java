package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;

/**
 * This interface declares the contract between rule fragment and the rule tester. The most
 * important method is {@link IRuleFragment#match(Object, FlowPath)} which is responsible for 
 * collecting all the information needed for the rule fragment to match correctly an object given
 * the context held in the provided path structure.
 *  
 */

public interface IRuleFragment
{

  /**
   * Tries to find out if the given object leads to a violation by giving it a 
   * sensible interpretation in the context described by the given path and
   * rule fragment structure. Returns <code>true</code> if the given object matches rule fragment.
   * @param object the object to match
   * @param flowPath holds information about matched objects
   * @return <code>true</code> if the given object matches rule fragment, <code>false</code>
   * otherwise.
   */
  public boolean match( Object object, FlowPath flowPath );

  /**
   * This method is to reset all rule fragment's accumulated information, i.e. anything that influenced
   * the matching decisions of the given fragment before
   */

  public void reset();

  /**
   * Returns message that explains the fragments.
   * @return message that explains the fragments.
   */
  public String getFragmentMessage();

  /**
   * 
   * @return the full error message pattern with the final violation message
   */
  public String getMessage();

}
