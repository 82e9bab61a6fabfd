/*
 * Represents dereferencing the value of another argument, the pointer argument, as in *p. Each
 * query asks the pointer argument and then adds the dereference: the lvalues end with the
 * PointerDeref node, and the kind and signature end with a dereference part. FieldAccessArgument
 * and MethodCallArgument check for this type to render p->x instead of (*p).x.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PointerDerefArgument extends AbstractSingleValueArgument {
    
  private IArgument _pointerArgument;
  private PointerDeref _pointerDeref;

  public PointerDerefArgument(IArgument pointerArgument, PointerDeref pointerDeref){
     _pointerArgument = pointerArgument;
     _pointerDeref = pointerDeref;
  }

  public IArgument getPointerArgument()
  {
    return _pointerArgument;
  }

  public void setPointerArgument(IArgument pointerArgument){
    _pointerArgument = pointerArgument;
  }

  @Override
  public List<ILValue> getRelatedLValues(){
     List<ILValue> result = new ArrayList<ILValue>();
     
     result.addAll(_pointerArgument.getRelatedLValues());
     // The inner lvalues come first and this PointerDeref node is last.
     result.add(_pointerDeref);
    
     return result;
  }

  @Override
  public List<IArgument> getRelatedLArguments(){
    List<IArgument> result = new ArrayList<IArgument>();
    
    result.add(_pointerArgument);
    
    return result;
  }

  @Override
  public String getPresentation(){
     String sPointerPresentation = _pointerArgument.getPresentation();
     
     boolean bAddParenthesis = false;
     // Parentheses are added only when the operand is not a SimpleLValueArgument and its text is
     // not already enclosed. Example: a field access rendering x.y gives *(x.y).
     if(!(_pointerArgument instanceof SimpleLValueArgument)){
       if(!sPointerPresentation.startsWith("(") || !sPointerPresentation.endsWith(")")){
         bAddParenthesis = true;
       }
     }

     StringBuilder  presentation = new StringBuilder();
     presentation.append("*");
     
     if( bAddParenthesis) {
       presentation.append("(");
     }
     
     presentation.append(sPointerPresentation);
     
     if( bAddParenthesis) {
       presentation.append(")"); 
     }
     
     return GlobalObjectPools.INSTANCE.strings().get(presentation.toString());
  }

  @Override
  public boolean presentationIsCorrect(){
    return _pointerArgument.presentationIsCorrect();
  }

  @Override
  public String getKind() throws PreconditionException{
    // Example: an inner kind K gives K.PointerDeref.
    return createMessage(_pointerArgument.getKind(), "PointerDeref", ".");
  }

  @Override
  public IModelGeneralType getType(){
    return _pointerDeref.getType();
  }

  @Override
  public String getVariableDescriptionType() throws PreconditionException{
    // The inner argument's description type comes first, so an inner description T and this
    // argument's own description D give T|D.
    return createMessage( UArgumentType.getVariableDescriptionType(_pointerArgument), getThisArgumentDescriptionType(), "|");
  }

  @Override
  public String getSignature() throws PreconditionException{
    // Example: an inner signature S gives S|*.
    return createMessage(_pointerArgument.getSignature(), "*", "|");
  }

  private String createMessage(String child, String pointerDeref, String separator){
    StringBuilder result = new StringBuilder();
    
    result.append(child);
    result.append(separator);
    result.append(pointerDeref);
    
    return GlobalObjectPools.INSTANCE.strings().get(result.toString());
  }

  @Override
  public IArgument copy(){
    // Deep-copies the pointer argument, but the PointerDeref node is shared.
    return new PointerDerefArgument(_pointerArgument.copy(),_pointerDeref);
  }

  @Override
  public int hashCode(){
    // Both parts are hashed, matching the two fields compared in equals.
    return Objects.hash(_pointerArgument, _pointerDeref);
  }

  @Override
  public boolean equals(Object obj){
    if(!(obj instanceof PointerDerefArgument)) {
      return false;
    }

    PointerDerefArgument other = (PointerDerefArgument)obj;

    return other._pointerArgument.equals(_pointerArgument) && other._pointerDeref.equals(_pointerDeref);
  }
}
