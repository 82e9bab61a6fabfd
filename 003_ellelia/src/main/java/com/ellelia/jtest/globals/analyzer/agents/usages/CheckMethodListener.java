/*
 * Watches parse-tree nodes for a use of one method or constructor, given its fully qualified name
 * and the id of the type expected to declare it. collect resolves a method binding from one of
 * four node types: a method name, a constructor invocation, a super constructor invocation or an
 * instance creation. It then compares the qualified name and checks the declaring type. When the
 * node has no enclosing type declaration, only an anonymous declaring class can match. A match
 * sets the flag read by isUsed.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXAnonymousClassDeclaration;
import com.ellelia.jtest.parser.api.java.IXClassInstanceCreation;
import com.ellelia.jtest.parser.api.java.IXConstructorInvocation;
import com.ellelia.jtest.parser.api.java.IXSimpleName;
import com.ellelia.jtest.parser.api.java.IXSuperConstructorInvocation;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

/**
 * Listener that checks if given method is used.
 */
public class CheckMethodListener implements IUsageListener {

  /**
   * Stays true after the first match; the value returned by collect reports only the current node.
   */
  private boolean _isUsed = false;
  private String _sTypeId = null;
  private String _sMethodQName = null;
 
  /**
   * Ctr.
   * @param sTypeId method id
   * @param sMethodQName fully qualified name of method
   */ 
  public CheckMethodListener(String sTypeId, String sMethodQName) {
    _sTypeId=sTypeId;
    _sMethodQName=sMethodQName;
  }
  
  @Override
  public boolean collect(IXASTNode xNode) {

    IXMethodBinding xMethodBinding = null;
    // for java code
    if ( xNode.getNodeType() == 42) {
      IXSimpleName xSimpleName = (IXSimpleName) xNode;
      if ( xSimpleName.isMethod()) {
        xMethodBinding = (IXMethodBinding) xSimpleName.resolveBinding();
      }
      // For <init> method
    } else if ( xNode.getNodeType() == 17) {
      IXConstructorInvocation xConstructorInv = (IXConstructorInvocation) xNode;
      xMethodBinding = xConstructorInv.resolveConstructorBinding();
    } else if ( xNode.getNodeType() == 46) {
      IXSuperConstructorInvocation xConstructorInv = (IXSuperConstructorInvocation) xNode;
      xMethodBinding = xConstructorInv.resolveConstructorBinding();
    } else if ( xNode.getNodeType() == 14) {
      IXClassInstanceCreation xClassInstanceCreation = (IXClassInstanceCreation) xNode;
      xMethodBinding = xClassInstanceCreation.resolveConstructorBinding();
    }

    if ( xMethodBinding == null) {
      return false;
    }
    // The cheap string comparison runs before any id lookup, so most nodes are rejected here.
    if ( !_sMethodQName.equals( xMethodBinding.getFullyQualifiedName() ) ) {
      return false;
    }
    IXTypeBinding xDeclaringClass = xMethodBinding.getDeclaringClass();
    IXAbstractTypeDeclaration xEnclosingType = xNode.getEnclosingType2();
    // With no enclosing type declaration, a match needs an anonymous declaring class whose
    // anonymous id contains _sTypeId as a substring, not one that equals it.
    if(xEnclosingType==null) {
      IXAnonymousClassDeclaration anonymousClassDeclaration = xDeclaringClass.getAnonymousClassDeclaration();
      if(anonymousClassDeclaration!=null) {
        String sAnonymousId = UniqueIdBuilder.getAnonymousId(anonymousClassDeclaration);
        if(sAnonymousId.contains(_sTypeId)) {
          _isUsed=true;
          return true;
        }
      }
      return false;
      
    }else if(_sTypeId.equals(UniqueIdBuilder.getTypeId(xDeclaringClass))){
      _isUsed=true;
      return true;
    }
    return false;
  }

  public boolean isUsed() {
    return _isUsed;
  }
}
