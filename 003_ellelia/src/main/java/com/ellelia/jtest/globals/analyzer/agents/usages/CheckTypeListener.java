/*
 * Watches parse-tree nodes for a reference to one type, given its type id and qualified name.
 * collect resolves a binding from a simple name or from a constructor or super constructor
 * invocation. It then maps that binding to a type: a type binding is taken as is, a method gives
 * its declaring class, a variable its type, and an annotation its annotation type. The type's name
 * must match, the type must lie in the context's range, and its id must equal _sTypeId. The first
 * match sets the flag that isUsed returns.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXConstructorInvocation;
import com.ellelia.jtest.parser.api.java.IXSimpleName;
import com.ellelia.jtest.parser.api.java.IXSuperConstructorInvocation;
import com.ellelia.jtest.parser.api.java.binding.IXAnnotationBinding;
import com.ellelia.jtest.parser.api.java.binding.IXBinding;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;
import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

/**
 * Listener that check if given type is used.
 */
public class CheckTypeListener implements IUsageListener {

  private boolean _isUsed = false;
  private String _sTypeId = null;
  private String _sTypeQName = null;
  
  /**
   * Ctr.
   * @param sTypeId type id
   * @param sQName fully qualified name of type
   */
  public CheckTypeListener(String sTypeId, String sQName) {
    _sTypeId = sTypeId;
    _sTypeQName=sQName;
  }

  @Override
  public boolean collect(IXASTNode xNode) {
    IXBinding binding = null;
    if (xNode.getNodeType() == 42) {      
      IXSimpleName xSimpleName = (IXSimpleName) xNode;
      IXAbstractTypeDeclaration xEnclosingType = xSimpleName.getEnclosingType2();
      // Names written inside a type declaration whose id equals _sTypeId are skipped, so a type
      // referring to itself does not count as a use.
      if(xEnclosingType!=null && _sTypeId.equals(UniqueIdBuilder.getTypeId(xEnclosingType.resolveBinding()))) {
        return false;
      }
      binding = xSimpleName.resolveBinding();
    } else if (xNode.getNodeType() == 17) {
      IXConstructorInvocation xConstructorInv = (IXConstructorInvocation) xNode;
      binding = xConstructorInv.resolveConstructorBinding();
    } else if (xNode.getNodeType() == 46) {
      IXSuperConstructorInvocation xConstructorInv = (IXSuperConstructorInvocation) xNode;
      binding = xConstructorInv.resolveConstructorBinding();
    }
    if(binding == null) {
      return false;
    }
    int kind = binding.getKind();
    IXTypeBinding xTypeBinding = null;
    // The casts show the kinds: 2 is a type, 4 a method, 3 a variable and 5 an annotation. Any
    // other kind leaves the type null, and the node is ignored.
    if (kind == 2) {
      xTypeBinding = (IXTypeBinding) binding;
    } else if (kind == 4) {
      IXMethodBinding xMethodBinding = (IXMethodBinding) binding;
      xTypeBinding = xMethodBinding.getDeclaringClass();
    } else if (kind == 3) {
      IXVariableBinding xVariableBinding = (IXVariableBinding) binding;
      xTypeBinding = xVariableBinding.getType();
    } else if (kind == 5) {
      IXAnnotationBinding xAnnotationBinding = (IXAnnotationBinding) binding;
      xTypeBinding = xAnnotationBinding.getAnnotationType();
    }
    if ( xTypeBinding == null) {
      return false;
    }
    String qNameType = null;
    // Local types are compared by binary name and all others by qualified name, so _sTypeQName
    // must be given in the matching form.
    if ( xTypeBinding.isLocal()) {
      qNameType = xTypeBinding.getBinaryName();
    } else {
      qNameType = xTypeBinding.getQualifiedName();
    }
    if (!_sTypeQName.equals(qNameType)){
      return false;
    }
    // The range check and the id comparison run only after the names match, so the id is built
    // only for candidates.
    if(!xTypeBinding.isInRangeOfContext()) return false;
    if (_sTypeId.equals(UniqueIdBuilder.getTypeId(xTypeBinding))) {
      _isUsed = true;
      return true;
    }
    return false;
  }
  
  public boolean isUsed() {
    return _isUsed;
  }
}
