package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;

/**
 * A variable argument that may sit under a parent variable description, with names and kinds built
 * along the parent chain.
 */
public abstract class ParentableVariableArgument extends VariableArgument {

  /**
   * Returns current variable parent for this variable.
   * 
   * @return variable parent
   */
  public abstract VariableDescriptionArgument getParent();

  /**
   * Check parent of the current argument.
   * 
   * @param arg the argument to compare parent of current argument with
   * @param bConsiderParameters specifies should be arguments of referenced variable should be taking
   *          into consideration or not
   * @return <code>true</code> if the argument is parent of current argument, <code>false</code> -
   *         otherwise
   * @see #contains(Argument, boolean)
   */
  public boolean parentContains( Argument arg, boolean bConsiderParameters ) {
    final VariableDescriptionArgument parentArg = getParent();
    // A root argument, one with no parent, contains nothing.
    if( parentArg == null ) {
      return false;
    }
    // Matches the direct parent first, then searches recursively up the parent's own chain.
    return parentArg.equals( arg ) || parentArg.contains( arg, bConsiderParameters );
  }

  @Override
  public boolean contains( Argument arg, boolean considerParameters ) {
    return parentContains( arg, considerParameters );
  }

  public String getNameWithParent() {
    VariableDescriptionArgument parentArg = getParent();
    if( parentArg == null ) {
      return getName();
    }
    // Names are joined with "." along the chain; for example, parent "a" and name "b" give "a.b".
    return combine( UArgument.getNameWithParent( parentArg ), getName(), "." );
  }

  public String getKindWithParent() {
    VariableDescriptionArgument parentArg = getParent();
    if( parentArg == null ) {
      return getKind();
    }
    return combine( UArgument.getKindWithParent( parentArg ), getKind(), "." );
  }

  public String getSignatureWithParent() {
    VariableDescriptionArgument parentArg = getParent();
    if( parentArg == null ) {
      return getSignature();
    }
    // Signatures and description types are joined with "|" instead of "." so the segments stay
    // separable; for example, parent "p" and signature "s" give "p|s".
    return combine( UArgument.getSignatureWithParent( parentArg ), getSignature(), "|" );
  }

  public String getVarDescTypeWithParent() {
    VariableDescriptionArgument parentArg = getParent();
    if( parentArg == null ) {
      return getVariableDescriptionType();
    }
    return combine( UArgument.getVarDescTypeWithParent( parentArg ), getVariableDescriptionType(),
                    "|" );
  }
  
  @Override
  public String getUnwrapedPresentation() {
    // Unlike the base class, the unwrapped presentation here includes the full parent chain.
    return getNameWithParent();
  }

  /**
   * Appends the delimiter without checks, so a null prefix or suffix becomes the text "null".
   */
  protected String combine( String preffix, String suffix, String delimiter ) {
    StringBuilder sb = new StringBuilder();
    sb.append( preffix );
    sb.append( delimiter );
    sb.append( suffix );
    return sb.toString();
  }

}
