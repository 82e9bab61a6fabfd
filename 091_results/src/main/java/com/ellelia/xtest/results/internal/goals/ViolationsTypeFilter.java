/*
 * Abstract violations filter whose subclasses decide, by analyzer id, which owners they accept.
 */
package com.ellelia.xtest.results.internal.goals;

public abstract class ViolationsTypeFilter extends ViolationsFilter {

  protected ViolationsTypeFilter() {}

  public abstract boolean acceptsOwner( String sAnalyzerID );

}
