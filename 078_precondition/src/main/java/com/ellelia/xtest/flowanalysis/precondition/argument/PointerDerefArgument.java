package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

/**
 * Pointer dereference (denoted by "*"). PointerDerefArgument is part of the
 * arguments tree; the dereferenced pointer argument is its parent.
 */
public class PointerDerefArgument extends ParentableVariableArgument {
  /** Argument which is dereferenced. */
  private VariableDescriptionArgument _pointerArgument;
  /** PointerDeref expression. */
  private PointerDeref _pointerDeref;

  /**
   * Create PointerDerefArgument.
   * 
   * @param pointerArgument argument which is dereferenced
   * @param pointerDeref PointerDeref expression
   */
  public PointerDerefArgument(VariableDescriptionArgument pointerArgument, PointerDeref pointerDeref) {
    // The pointer argument is the parent in the argument tree and may be replaced later through
    // setPointerArgument; the deref expression is fixed for the life of the object.
    _pointerArgument = pointerArgument;
    _pointerDeref = pointerDeref;
  }

  @Override
  public VariableDescriptionArgument getParent() {
    return _pointerArgument;
  }

  public void setPointerArgument(VariableDescriptionArgument pointerArgument) {
    _pointerArgument = pointerArgument;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones) throws CloneNotSupportedException {
    // Only the pointer argument is deep cloned through the shared identity map, so a pointer
    // reachable twice maps to one clone; the PointerDeref expression is shared with the clone.
    return new PointerDerefArgument(UDeepCloning.getClone(clones, _pointerArgument),
                                    _pointerDeref);
  }

  /**
   * Return kind of PointerDerefArgument.
   * 
   * @return PointerDeref
   */
  public String getKind() {
    return "PointerDeref";
  }

  @Override
  public IModelGeneralType getType() {
    // The type is that of the dereferenced value, taken from the expression, not the type of the
    // pointer argument.
    return _pointerDeref.getType();
  }

  /**
   * Return the name of the dereferenced type.
   * 
   * @return type description of the dereferenced value
   */
  public String getVariableDescriptionType() {
    return _pointerDeref.getType().getName();
  }

  /**
   * Returns dereference operator.
   * 
   * @return signature of pointer deref argument
   */
  public String getSignature() {
    return "*";
  }

  /**
   * Format is *<pointer presentation>, with the pointer presentation put in parentheses when needed.
   * 
   * @return Presentation of the argument
   */
  public String getPresentation() {
    // The pointer's own presentation is used here, while getNameWithParent builds from the name
    // chain; both go through the same parenthesis rule.
    String sPointerPresentation = _pointerArgument.getPresentation();

    return createPresentation(sPointerPresentation);
  }

  /**
   * Returns "*".
   * 
   * @return "*";
   */
  public String getName() {
    return "*";
  }

  /**
   * Return name of PointerDeref summed with name of pointer.
   * 
   * @return name of PointerDeref with name of pointer
   */
  public String getNameWithParent() {
    String sPointerPresentation = UArgument.getNameWithParent(_pointerArgument);

    return createPresentation(sPointerPresentation);
  }

  private String createPresentation(String sPointerPresentation) {
    // If simple argument is present, there is no need to put braces.
    boolean bAddParenthesis = false;

    // Parentheses are skipped for a simple lvalue or when the text already starts with "(" and
    // ends with ")". For example "p" gives "*p", "a.b" gives "*(a.b)", and "(x)" gives "*(x)". A
    // text like "(a)+(b)" also passes the check and stays bare.
    if (!(_pointerArgument instanceof SimpleLValueArgument)
        && (!sPointerPresentation.startsWith("(") || !sPointerPresentation.endsWith(")"))) {
      bAddParenthesis = true; // Add braces if they are not already present.
    }

    StringBuilder presentation = new StringBuilder();

    presentation.append("*");

    if (bAddParenthesis) {
      presentation.append("(");
    }

    presentation.append(sPointerPresentation);

    if (bAddParenthesis) {
      presentation.append(")");
    }

    return presentation.toString();
  }

  /**
   * Check if PointerDerefArgument is correct. PointerDeref is correct when it points to
   * correct object and its type is not empty string.
   * 
   * @return true if pointer argument is correct and type is not empty
   */
  public boolean isCorrect() {
    String sType = _pointerDeref.getType().getName();

    // An empty type name marks the dereference as unusable even when the pointer argument itself
    // is correct.
    return _pointerArgument.isCorrect() && !sType.equals("");
  }

  /**
   * Check if this dereference or the pointer argument contains given value.
   * 
   * @return true if value is this PointerDeref or is contained in the pointer argument
   */
  public boolean contains(ILValue value) {
    // Matches either this exact dereference expression or any value found inside the pointer
    // argument.
    return value.equals(_pointerDeref) || _pointerArgument.contains(value);
  }

  public void accept(IArgumentVisitor visitor) {
    visitor.visitPointerDerefArgument(this);
  }

  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    // A dereference adds no variable description arguments of its own; it reports only those of
    // the pointer.
    return _pointerArgument.collectVarDescArguments();
  }

  /**
   * Hash of pointer argument and pointerDeref is computed.
   * 
   * @return hash of PointerDerefArgument.
   */
  public int hashCode() {
    // Hash uses the same two fields as equals, so equal arguments hash alike.
    return Objects.hash(_pointerArgument, _pointerDeref);
  }

  /**
   * PointerDerefArgument is equal to given parameter when they have exactly the same
   * pointerArgument and pointerDeref.
   * 
   * @return true if both arguments dereference the same pointer with the same expression
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof PointerDerefArgument)) {
      return false;
    }

    PointerDerefArgument other = (PointerDerefArgument)obj;

    // Assumes both fields are non-null; a null pointer argument or expression throws here.
    return other._pointerArgument.equals(_pointerArgument) && other._pointerDeref.equals(_pointerDeref);
  }
}
