/*
 * Records method and constructor calls found while walking a compilation's parse tree, storing
 * each as a GMethodUsage in a hash set. collect resolves a method binding from a method name, a
 * constructor or super constructor invocation, or an instance creation, and notes the receiver
 * expression when there is one. It then fills in the erased qualified name, the instance type, the
 * enclosing method and the id of the enclosing type registered through IdCreator. collect returns
 * false for every node, so results are read through getUsages.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.jtest.database.IdCreator;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.database.entities.GMethodUsage;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.IXClassInstanceCreation;
import com.ellelia.jtest.parser.api.java.IXConstructorInvocation;
import com.ellelia.jtest.parser.api.java.IXExpression;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import com.ellelia.jtest.parser.api.java.IXMethodInvocation;
import com.ellelia.jtest.parser.api.java.IXSimpleName;
import com.ellelia.jtest.parser.api.java.IXSuperConstructorInvocation;
import com.ellelia.jtest.parser.api.java.binding.IXMethodBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;

import java.util.HashSet;
import java.util.Set;

/**
 * Collecting method usages in analyzing code.
 */
public class UsageMethodListener implements IUsageListener {

  /** set of used methods **/
  private final Set<GMethodUsage> _gMethodUsages = new HashSet<GMethodUsage>(300);
  /** compilation that contains collected usages **/
  private final IGCompilation _enclosingCompilation;
  
  /**
   * Ctr.
   * @param compilation of collected usages 
   */
  public UsageMethodListener(IGCompilation compilation) {
    _enclosingCompilation = compilation;
  }

  @Override
  public boolean collect(IXASTNode xNode) {

    IXMethodBinding xMethodBinding = null;
    IXExpression xExpression = null;
    // for java code
    if ( xNode.getNodeType() == 42) {
      IXSimpleName xSimpleName = (IXSimpleName) xNode;
      // isMethod accepts a name only under a parent of node type 32 or 48 and only when it
      // resolves to a method binding.
      if ( isMethod( xSimpleName)) {
        xMethodBinding = (IXMethodBinding) xSimpleName.resolveBinding();
        IXASTNode xParent = xSimpleName.getParent();
        // The receiver is taken only under a method invocation (type 32); a null receiver means
        // the call had no explicit receiver.
        if ( xParent.getNodeType() == 32) {
          IXMethodInvocation xMethodInvocation = (IXMethodInvocation) xParent;
          xExpression = xMethodInvocation.getExpression();
        }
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
      // When the instance creation has an expression, that expression's type serves as the
      // instance type, like a call's receiver.
      xExpression = xClassInstanceCreation.getExpression();
    }

    if ( xMethodBinding == null) {
      return false;
    }

    GMethodUsage gMethodUsage = new GMethodUsage();
    // The erased form of the fully qualified name is stored, not the plain fully qualified name.
    String sQualifiedName = xMethodBinding.getFullyQNErasure();
    String sQualifiedNameInstance = null;
    // Without a receiver, the instance is the declaring class, named by qualified name or, when
    // that is empty, by binary name; a missing declaring class gives an empty string.
    if (xExpression == null) {
      IXTypeBinding xDeclaringClass = xMethodBinding.getDeclaringClass();
      if ( xDeclaringClass == null) {
        sQualifiedNameInstance = "";
      } else {
        sQualifiedNameInstance = xDeclaringClass.getQualifiedName();
        if ( sQualifiedNameInstance.isEmpty()) {
          sQualifiedNameInstance = xDeclaringClass.getBinaryName();
        }
      }
    } else {
      // With a receiver, its static type is used; for example, list.add(x) with list declared as
      // ArrayList records ArrayList.
      sQualifiedNameInstance = xExpression.resolveTypeBinding().getQualifiedName();
    }
    gMethodUsage.setQualifiedName(sQualifiedName);
    gMethodUsage.setQualifiedNameOfInstance(sQualifiedNameInstance);
    
    // The empty string stays for calls outside any method and for enclosing methods that have no
    // binding.
    gMethodUsage.setEnclosingMethod("");    
    IXMethodDeclaration enclosingMethod = xNode.getEnclosingMethod();
    if ( enclosingMethod != null) {
      IXMethodBinding xEnclosingMethodBinding = enclosingMethod.resolveBinding();
      if(xEnclosingMethodBinding!=null) {
        gMethodUsage.setEnclosingMethod(xEnclosingMethodBinding.getFullyQualifiedName());
      }
    }
    
    // A node outside any type declaration is dropped here, after the usage has been built, so
    // nothing is stored for it.
    if(xNode.getEnclosingType2()==null) {
      return false;
    }
    // The enclosing type's id is passed as a "T" identifier to IdCreator.checkAndCreateId, and the
    // returned identifier's id is stored as usedInType.
    GIdentifier gIdentifier = new GIdentifier(UniqueIdBuilder.getTypeId(xNode.getEnclosingType2().resolveBinding()),"T");
    gIdentifier=IdCreator.checkAndCreateId(gIdentifier);
    gMethodUsage.setUsedInType(gIdentifier.getId());
    gMethodUsage.setEnclosingCompilation(_enclosingCompilation);
    _gMethodUsages.add(gMethodUsage);

    // Returns false even after storing a usage; the collected usages are read through getUsages.
    return false;
  }

  private boolean isMethod(IXSimpleName name){
    IXASTNode parent = name.getParent();
    if (parent.getNodeType() != 32 && parent.getNodeType() != 48)
        return false;
    
    return name.resolveBinding() instanceof IXMethodBinding;
  }

  /**
   * 
   * @return collected method usages
   */
  public GMethodUsage [] getUsages(){
    // Returns a new array holding the set's contents, in an order that is not guaranteed.
    return _gMethodUsages.toArray(new GMethodUsage[_gMethodUsages.size()]);
  }
}
