/*
 * Represents a model type itself as a constant argument; its presentation, and so its name and
 * description type, is the type's name.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.consts;

import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;

public class TypeConstantArgument extends ConstArgument {

  public TypeConstantArgument( IModelGeneralType type ) {
    super( type );
  }

  @Override
  public TypeConstantArgument createCloneObject( IdentityHashMap clones ) {
    // Shared rather than copied on deep clone, like the other constants.
    return this;
  }

  @Override
  public String getKind() {
    return "TypeConstant";
  }

  @Override
  public String getPresentation() {
    return getType().getName();
  }

  @Override
  public void accept( IArgumentVisitor visitor ) {
    visitor.visitTypeArgument( this );
  }

  @Override
  public int hashCode() {
    // Hash and equality follow the stored type only, so two arguments for the same type are equal.
    return getType().hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if ( !( obj instanceof TypeConstantArgument ) ) {
      return false;
    }
    
    TypeConstantArgument other = (TypeConstantArgument)obj;
    return other.getType().equals( getType() );
  }

}
