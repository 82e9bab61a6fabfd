/*
 * Represents reading a field from another argument, the parent, forming chains such as a.b or
 * p->b. Each query asks the parent first and then appends this field's part, so lvalue lists,
 * kinds, description types and signatures are built from the innermost argument outward. When the
 * parent is a pointer dereference, the presentation renders the arrow form on the pointer itself
 * instead of the dereference.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FieldAccessArgument extends AbstractSingleValueArgument {

  private FieldAccess _fieldAccess;
  /**
   * Replaceable through setParent; equals and hashCode both read it.
   */
  private IArgument _parent;
  
  public FieldAccessArgument(IArgument parent, FieldAccess fieldAccess) {
    _fieldAccess = fieldAccess;
    _parent = parent;
  }

  @Override
  public List<ILValue> getRelatedLValues(){
     List<ILValue> result = new ArrayList<ILValue>();  
     
     // Parent lvalues come first and this FieldAccess node is last, so for a.b the list ends with
     // the node for b.
     result.addAll(_parent.getRelatedLValues());
     result.add(_fieldAccess);
    
     return result;
  }

  @Override
  public List<IArgument> getRelatedLArguments(){
    List<IArgument> result = new ArrayList<IArgument>();
    
    // Only the direct parent is listed, not the whole chain below it.
    result.add(_parent);
    
    return result;
  }

  public IArgument getParent(){
    return _parent;
  }

  public void setParent(IArgument argument){
    _parent = argument;
  }

  @Override
  public String getPresentation(){
    StringBuilder presentation = new StringBuilder();
   
    // Example: if the parent is the dereference *p, this renders p->name rather than (*p).name.
    if(_parent instanceof PointerDerefArgument){
      presentation.append(((PointerDerefArgument)_parent).getPointerArgument().getPresentation());
      presentation.append("->");
      presentation.append(_fieldAccess.getField().getName());
    } else {
      presentation.append(_parent.getPresentation());
      presentation.append(".");
      presentation.append(_fieldAccess.getField().getName());
    }
    
    return GlobalObjectPools.INSTANCE.strings().get(presentation.toString());
  }

  @Override
  public boolean presentationIsCorrect(){
    return _parent.presentationIsCorrect();
  }

  @Override
  public String getKind() throws PreconditionException{
    // Example: a parent kind K gives K.FieldAccess.
    return createMessage(_parent.getKind(), "FieldAccess", ".");
  }

  @Override
  public IModelGeneralType getType(){
    return _fieldAccess.getType();
  }

  @Override
  public String getVariableDescriptionType() throws PreconditionException{
    // Prefixes the parent's description type, which throws PreconditionException for an argument
    // of unknown type.
    return createMessage(UArgumentType.getVariableDescriptionType(_parent), getThisArgumentDescriptionType(), "|");
  }

  @Override
  public String getSignature() throws PreconditionException{
    // Joins the parent signature and the bare field name with '|', so parent signature S and field
    // f give S|f.
    return createMessage(_parent.getSignature(), _fieldAccess.getField().getName(), "|");
  }

  /**
   * Concatenates the parent, separator and field in that order and returns the pooled string.
   */
  private String createMessage(String parent, String field, String separator){
    StringBuilder result = new StringBuilder();
    
    result.append(parent);
    result.append(separator);
    result.append(field);
    
    return GlobalObjectPools.INSTANCE.strings().get(result.toString());
  }

  @Override
  public IArgument copy(){
    // Deep-copies the parent chain, but the FieldAccess node is shared.
    return new FieldAccessArgument(_parent.copy(),_fieldAccess);
  }

  @Override
  public int hashCode(){
    return Objects.hash(_fieldAccess, _parent);
  }

  @Override
  public boolean equals(Object obj){
    if(!(obj instanceof FieldAccessArgument)) {
      return false;
    }

    FieldAccessArgument other = (FieldAccessArgument)obj;

    return other._fieldAccess.equals(_fieldAccess) && other._parent.equals(_parent);
  }
}
