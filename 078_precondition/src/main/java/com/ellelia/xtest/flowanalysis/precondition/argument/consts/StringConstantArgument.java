/*
 * Wraps a string constant as an argument that, unlike the other constants, also counts as a
 * variable description: it is collected into description sets and, under the global method-call
 * output format, presented through its used name in braces. Its name is the raw text in that
 * format and the quoted text otherwise.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Class representing string constants arguments
 */
public class StringConstantArgument extends ConstArgument {

  private StringConstant _constant;

  public StringConstantArgument( StringConstant constant ) {
    super( constant.getType() );
    _constant = constant;
  }

  @Override
  public StringConstantArgument createCloneObject( IdentityHashMap clones ) {
    return this;
  }

  @Override
  public String getKind() {
    return "StringConstant";
  }

  @Override
  public String getName() {
    // For example text abc gives abc when the format property is on, and abc inside double quotes
    // when it is off.
    if( FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
      return _constant.getStringValue();
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append( "\"" );
    sb.append( _constant.getStringValue() );
    sb.append( "\"" );
    return sb.toString();
  }
  
  @Override
  public String getPresentation() {
    if( FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
      StringBuilder sb = new StringBuilder();
      sb.append( "{" );
      // The used name is the ID set by setVarID if any, otherwise the name, so with no ID the text
      // abc appears as {abc}.
      sb.append( getVarUsedName() );
      sb.append( "}" );
      return sb.toString();
    }
    return getName();
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    Set<VariableDescriptionArgument> retArgs = new HashSet<>();
    // Returning itself here, where ConstArgument returns an empty set, lets callers that gather
    // descriptions treat the string like a variable.
    retArgs.add( this );
    return retArgs;
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitStringConstantArgument( this );
  }

  @Override
  public int hashCode() {
    return _constant.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if ( !( obj instanceof StringConstantArgument) ) {
      return false;
    }
    StringConstantArgument other = (StringConstantArgument)obj;
    return other._constant.equals( _constant );
  }

}
