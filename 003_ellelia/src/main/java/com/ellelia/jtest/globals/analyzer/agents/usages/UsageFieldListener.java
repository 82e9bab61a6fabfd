/*
 * Records field and enum-constant references found while walking a compilation's parse tree,
 * storing one GFieldUsage per reference in a hash set. For each simple name, collect gathers
 * context: read access, the enclosing constructor, an enclosing static or instance initializer,
 * and the type the field is accessed through. It then resolves the field's declaring class and
 * registers the enclosing type's id through IdCreator before storing the usage. collect returns
 * false for every node, so results are read afterwards through getUsages. Nodes outside any type
 * declaration, or whose enclosing type id is unrecognized, add nothing.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.google.common.collect.Maps;
import com.ellelia.jtest.database.IdCreator;
import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.entities.GFieldUsage;
import com.ellelia.jtest.database.entities.GIdentifier;
import com.ellelia.jtest.globals.exceptions.UnrecognizedQNameException;
import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.java.IXAbstractTypeDeclaration;
import com.ellelia.jtest.parser.api.java.IXExpression;
import com.ellelia.jtest.parser.api.java.IXFieldAccess;
import com.ellelia.jtest.parser.api.java.IXInitializer;
import com.ellelia.jtest.parser.api.java.IXMethodDeclaration;
import com.ellelia.jtest.parser.api.java.IXName;
import com.ellelia.jtest.parser.api.java.IXQualifiedName;
import com.ellelia.jtest.parser.api.java.IXSimpleName;
import com.ellelia.jtest.parser.api.java.binding.IXBinding;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;
import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collecting field usages in analyzing code.
 */
public class UsageFieldListener implements IUsageListener {

  /** set of used fields **/
  private final Set<GFieldUsage> _gFieldUsages = new HashSet<GFieldUsage>(30);
  /** compilation that contains collected usages **/
  private final IGCompilation _enclosingCompilation;
  
  /**
   * Ctr.
   * @param compilation of collected usages 
   */
  public UsageFieldListener(IGCompilation compilation) {
    _enclosingCompilation = compilation;
  }

  @Override
  public boolean collect(IXASTNode xNode) {

    IXVariableBinding xFieldBinding = null;
    String sQualifiedNameInstance = null;
    boolean bIsReadAccess = false;
    String sEnclosedByConstructor = "";
    boolean bIsEnclosedByStaticInititalizer = false;
    boolean bIsEnclosedByInititalizer = false;
    
    IXAbstractTypeDeclaration xEnclosingNode = xNode.getEnclosingType2();  
    // Checked first, because a node outside any type declaration has no type to attribute the
    // usage to.
    if(xEnclosingNode==null) return false; 
    //collect for java code
    if ( xNode.getNodeType() == 42) {
      IXSimpleName xSimpleName = (IXSimpleName) xNode;
      bIsReadAccess = xSimpleName.isVariableReadAccess();
      // This context is computed before the skip and field checks, so it is also computed for
      // names that are dropped later.
      sEnclosedByConstructor = getEnclosedConstructor(xSimpleName);
      Map.Entry<Boolean, Boolean> entry = getEnclosedInititalizer(xSimpleName);
      bIsEnclosedByStaticInititalizer = entry.getKey();
      bIsEnclosedByInititalizer = entry.getValue();
      
      IXASTNode xParent = xSimpleName.getParent();
      // shouldSkip also guarantees a non-null parent, which the grandparent and parent-type checks
      // below rely on.
      if(shouldSkip(xParent)) {        
        return false;
      }
      if ( xSimpleName.isField()|| xSimpleName.isEnumConstant()) {
        xFieldBinding = (IXVariableBinding) xSimpleName.resolveBinding();
        IXASTNode xGrandPa = null;
        xGrandPa = xParent.getParent();
        // A name whose grandparent has node type 23 is not recorded.
        if ( xGrandPa != null && xGrandPa.getNodeType() == 23) {
          return false;
        }
        // For an access of the form expr.field, the instance is expr's static type; for example,
        // new Foo().x records Foo.
        if (xParent.getNodeType() == 22) {
          IXFieldAccess xFieldAccess = (IXFieldAccess) xParent;
          IXExpression xExpression = xFieldAccess.getExpression();
           sQualifiedNameInstance = xExpression.resolveTypeBinding().getQualifiedName();
        }
        // For a qualified name such as a.field, a variable qualifier gives its own type, as for
        // expr.field, or failing that its declaring class; a type qualifier gives the type itself.
        if (xParent.getNodeType() == 40) {
          IXQualifiedName xQualifiedName= (IXQualifiedName)xParent;
          IXName xQualifier = xQualifiedName.getQualifier();
          IXBinding xBinding = xQualifier.getXSimpleName().resolveBinding();
          int kind = xBinding.getKind();
          if(kind == 3) {
            IXVariableBinding xVariableBinding = (IXVariableBinding)xBinding;
            IXTypeBinding xType = xVariableBinding.getType();
            if(xType!=null) {
              sQualifiedNameInstance = xType.getQualifiedName();
            }else {
              IXTypeBinding xDeclaringClass = xVariableBinding.getDeclaringClass();
              if(xDeclaringClass!=null) {
                sQualifiedNameInstance = xDeclaringClass.getQualifiedName();
              }
            }
          }else if(kind == 2) {
            IXTypeBinding xTypeBinding = (IXTypeBinding)xBinding;
             sQualifiedNameInstance = xTypeBinding.getQualifiedName();
          }
        }
      }
    }

    if ( xFieldBinding == null) {
      return false;
    }
    IXTypeBinding xDeclaringClass = xFieldBinding.getDeclaringClass();

    if ( xDeclaringClass == null) {
      return false;
    }
    String sQualifiedName = null;
    // Local classes are named by binary name and all others by qualified name, as in the check
    // listeners.
    if ( xDeclaringClass.isLocal()) { 
      sQualifiedName = xDeclaringClass.getBinaryName();
    } else {
      sQualifiedName = xDeclaringClass.getQualifiedName();
    }
    // The field key joins the declaring class name and the field name through
    // UniqueIdBuilder.createId.
    String sFieldQId = UniqueIdBuilder.createId(sQualifiedName,xFieldBinding.getName());
    
    Long lTypeId;
    try {
      // The enclosing type's id is passed as a "T" identifier to IdCreator.checkAndCreateId, and
      // the returned identifier supplies the numeric id stored as usedInType.
      String sTypeId = UniqueIdBuilder.getTypeId(xEnclosingNode);      
      GIdentifier gIdentifier = new GIdentifier(sTypeId, "T");
      gIdentifier=IdCreator.checkAndCreateId(gIdentifier);
      lTypeId  = gIdentifier.getId();
    } catch (UnrecognizedQNameException e) {
      return false;
    }
    // Unqualified names default to the declaring class, so a plain x inside class A records A.
    if(sQualifiedNameInstance == null) {
      sQualifiedNameInstance = sQualifiedName;
    }
    GFieldUsage gFieldUsage = new GFieldUsage();
    gFieldUsage.setQualifiedNameOfInstance(sQualifiedNameInstance);
    gFieldUsage.setUsedInType(lTypeId);
    gFieldUsage.setEnclosingCompilation(_enclosingCompilation);
    gFieldUsage.setFieldQId(sFieldQId);
    gFieldUsage.isReadAccess(bIsReadAccess);
    gFieldUsage.setEnclosedByConstructor(sEnclosedByConstructor);
    gFieldUsage.isEnclosedByStaticInitializer(bIsEnclosedByStaticInititalizer);
    gFieldUsage.isEnclosedByInitializer(bIsEnclosedByInititalizer);
    _gFieldUsages.add(gFieldUsage);
  
    // Returns false even after storing a usage; the collected usages are read through getUsages.
    return false;
  }
  
  /**
   * Skips a name when it has no parent, when the parent has node type 43 or 73, or when it lies
   * inside a node of type -117; otherwise the name is kept.
   */
  private static boolean shouldSkip(IXASTNode xParent) {
    if(xParent!=null && xParent.getNodeType() != 43
        && xParent.getNodeType() != 73)  {
      if(xParent.getEnclosingNode(-117) == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * get if the field enclosed (contained) by static or instance Initializer 
   * @param xSimpleName
   * @return boolean Entry where Booleans indicate (enclosed by(static, isntance) initilaizer)
   */
  private Map.Entry<Boolean,Boolean>getEnclosedInititalizer(IXSimpleName xSimpleName) {
    // Walks up from the name's parent and stops at node type 55, node type 15 or the root. The
    // first initializer (type 28) reached decides the result: (true,false) for a static
    // initializer and (false,true) for an instance one.
    IXASTNode xParent = xSimpleName.getParent();
    while (xParent != null && xParent.getNodeType() != 55 && xParent.getNodeType() != 15) {
      if (xParent.getNodeType() == 28) {
        IXInitializer xInitializer = (IXInitializer) xParent;
        if (xInitializer.isStaticInitializer()) {
          return Maps.immutableEntry(true, false);
        }
        return Maps.immutableEntry(false, true);
      }
      xParent = xParent.getParent();
    }
    // no Initializer found
    return Maps.immutableEntry(false, false);
  }
  
  /**
   * get if the field enclosed (contained) by constructor 
   * @param xSimpleName
   * @return qualified name of constructor
   */
  private String getEnclosedConstructor(IXSimpleName xSimpleName) {
    // Only a directly enclosing method that is a constructor counts. The empty string returned
    // otherwise matches the default set in collect.
    IXMethodDeclaration xMethod = xSimpleName.getEnclosingMethod();
    if (xMethod != null && xMethod.isConstructor()) {
      return xMethod.resolveBinding().getFullyQualifiedName(); 
    } 
    return "";
  }
  

  /**
   * 
   * @return collected field usages
   */
  public GFieldUsage [] getUsages(){
    // Returns a new array holding the set's contents; its order follows hash-set iteration and is
    // not guaranteed.
    return _gFieldUsages.toArray(new GFieldUsage[_gFieldUsages.size()]);
  }
}
