/*
 * Base rule fragment identified by its message: two fragments are equal when both are
 * RuleFragments with equal messages, and hashCode follows the message. getFragmentMessage returns
 * null by default.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

public abstract class RuleFragment implements IRuleFragment {

  private String _sMessage = null;

  protected RuleFragment(String sMessage) {
    _sMessage = sMessage;
  }

  @Override
  final public String getMessage() {
    return _sMessage;
  }

  @Override
  public boolean equals( Object object ) {
    if( !(object instanceof RuleFragment) ) return false;
    RuleFragment otherFragment = (RuleFragment)object;
    return _sMessage.equals( otherFragment.getMessage() );
  }

  @Override
  public int hashCode() {
    return _sMessage.hashCode();
  }

  @Override
  public String getFragmentMessage() {
    return null;
  }
}
