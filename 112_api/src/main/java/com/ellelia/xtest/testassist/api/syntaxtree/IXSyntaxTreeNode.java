/*
 * Defines the contract shared by every syntax tree node: its parent and root, a start offset and
 * length, and a NodeType tag. NodeType holds one constant per node interface and, through get,
 * turns any node class into its constant. get builds a class-to-constant map on first use, then
 * resolves an implementation class by taking the first node interface it declares directly,
 * climbing superclasses until one declares such an interface. The map is static state shared by
 * all callers and guarded by get's class-level lock.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXBlockComment;
import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXComment;
import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXDocComment;
import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXLineComment;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXAnnotation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXArrayAccess;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXArrayCreation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXArrayInitializer;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXAssignment;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXCastExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXClassInstanceCreation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXConditionalExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXFieldAccess;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXInfixExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXInstanceofExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXLambdaExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXMarkerAnnotation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXMethodInvocation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXName;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXNormalAnnotation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXParenthesizedExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXPostfixExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXPrefixExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXQualifiedName;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSimpleName;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSingleMemberAnnotation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXSuperMethodInvocation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXThisExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXVariableDeclarationExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.literal.IXBooleanLiteral;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.literal.IXCharacterLiteral;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.literal.IXNullLiteral;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.literal.IXNumberLiteral;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.literal.IXStringLiteral;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.literal.IXTypeLiteral;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXBlock;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXConstructorInvocation;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXDoStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXExpressionStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXForStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXForeachStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXIfStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXLabeledStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXReturnStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXSuperConstructorInvocation;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXSwitchCase;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXSwitchStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXSynchronizedStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXThrowStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXTryStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXTypeDeclarationStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXVariableDeclarationStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXWhileStatement;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXPrimitiveType;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXType;
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXUnionType;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAbstractTypeDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAnnotationTypeDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAnonymousClassDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXEnumDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXTypeDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXSingleVariableDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXVariableDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXVariableDeclarationFragment;

import java.util.HashMap;
import java.util.Map;

public interface IXSyntaxTreeNode {

  /**
   * Each constant is named after the interface whose class it carries. Constants cover concrete
   * node kinds such as IXIfStatement and broader ones such as IXStatement, IXExpression and
   * IXSyntaxTreeNode itself, so a class whose first node interface is one of the broader types
   * still resolves.
   */
  public enum NodeType {
    IXAbstractTypeDeclaration(IXAbstractTypeDeclaration.class),
    IXAnnotation(IXAnnotation.class),
    IXAnnotationTypeDeclaration(IXAnnotationTypeDeclaration.class),
    IXAnonymousClassDeclaration(IXAnonymousClassDeclaration.class),
    IXArrayAccess(IXArrayAccess.class),
    IXArrayCreation(IXArrayCreation.class),
    IXArrayInitializer(IXArrayInitializer.class),
    IXAssignment(IXAssignment.class),
    IXBlock(IXBlock.class),
    IXBlockComment(IXBlockComment.class),
    IXBodyDeclaration(IXBodyDeclaration.class),
    IXBooleanLiteral(IXBooleanLiteral.class),
    IXCastExpression(IXCastExpression.class),
    IXCatchClause(IXCatchClause.class),
    IXCharacterLiteral(IXCharacterLiteral.class),
    IXClassInstanceCreation(IXClassInstanceCreation.class),
    IXComment(IXComment.class),
    IXCompilationUnit(IXCompilationUnit.class),
    IXConditionalExpression(IXConditionalExpression.class),
    IXConstructorInvocation(IXConstructorInvocation.class),
    IXDocComment(IXDocComment.class),
    IXDoStatement(IXDoStatement.class),
    IXEnumDeclaration(IXEnumDeclaration.class),
    IXExpression(IXExpression.class),
    IXExpressionStatement(IXExpressionStatement.class),
    IXExtendedModifier(IXExtendedModifier.class),
    IXFieldAccess(IXFieldAccess.class),
    IXFieldDeclaration(IXFieldDeclaration.class),
    IXForeachStatement(IXForeachStatement.class),
    IXForStatement(IXForStatement.class),
    IXIfStatement(IXIfStatement.class),
    IXImportDeclaration(IXImportDeclaration.class),
    IXInfixExpression(IXInfixExpression.class),
    IXInitializer(IXInitializer.class),
    IXInstanceofExpression(IXInstanceofExpression.class),
    IXLabeledStatement(IXLabeledStatement.class),
    IXLambdaExpression(IXLambdaExpression.class),
    IXLineComment(IXLineComment.class),
    IXMarkerAnnotation(IXMarkerAnnotation.class),
    IXMemberValuePair(IXMemberValuePair.class),
    IXMethodDeclaration(IXMethodDeclaration.class),
    IXMethodInvocation(IXMethodInvocation.class),
    IXModifier(IXModifier.class),
    IXNormalAnnotation(IXNormalAnnotation.class),
    IXName(IXName.class),
    IXNullLiteral(IXNullLiteral.class),
    IXNumberLiteral(IXNumberLiteral.class),
    IXParenthesizedExpression(IXParenthesizedExpression.class),
    IXPostfixExpression(IXPostfixExpression.class),
    IXPrefixExpression(IXPrefixExpression.class),
    IXPrimitiveType(IXPrimitiveType.class),
    IXUnionType(IXUnionType.class),
    IXQualifiedName(IXQualifiedName.class),
    IXReturnStatement(IXReturnStatement.class),
    IXSimpleName(IXSimpleName.class),
    IXSingleMemberAnnotation(IXSingleMemberAnnotation.class),
    IXSingleVariableDeclaration(IXSingleVariableDeclaration.class),
    IXStatement(IXStatement.class),
    IXStringLiteral(IXStringLiteral.class),
    IXSuperConstructorInvocation(IXSuperConstructorInvocation.class),
    IXSuperMethodInvocation(IXSuperMethodInvocation.class),
    IXSwitchCase(IXSwitchCase.class),
    IXSwitchStatement(IXSwitchStatement.class),
    IXSyntaxTreeNode(IXSyntaxTreeNode.class),
    IXSynchronizedStatement(IXSynchronizedStatement.class),
    IXThisExpression(IXThisExpression.class),
    IXThrowStatement(IXThrowStatement.class),
    IXTryStatement(IXTryStatement.class),
    IXType(IXType.class),
    IXTypeDeclaration(IXTypeDeclaration.class),
    IXTypeDeclarationStatement(IXTypeDeclarationStatement.class),
    IXTypeLiteral(IXTypeLiteral.class),
    IXTypeParameter(IXTypeParameter.class),
    IXVariableDeclaration(IXVariableDeclaration.class),
    IXVariableDeclarationExpression(IXVariableDeclarationExpression.class),
    IXVariableDeclarationFragment(IXVariableDeclarationFragment.class),
    IXVariableDeclarationStatement(IXVariableDeclarationStatement.class),
    IXWhileStatement(IXWhileStatement.class);

    /**
     * The node interface for this constant; set once by the constructor and used as this
     * constant's key in the lookup map.
     */
    Class<? extends IXSyntaxTreeNode> _class;
    /**
     * Interface-to-constant map, null until the first get call builds it; the shown code reaches
     * it only through the synchronized get, which guards it.
     */
    static Map<Class<? extends IXSyntaxTreeNode>, NodeType> _lookup = null;

    /**
     * Fills the map with one entry per constant, keyed by its interface class and presized to the
     * number of constants; if two constants carried the same class, the later one would replace
     * the earlier.
     */
    static void initLookup() {
      NodeType[] types = NodeType.values();
      _lookup = new HashMap<>(types.length);
      for (NodeType type : types) {
        _lookup.put(type.nodeClass(), type);
      }
    }

    /**
     * Stores the interface class; enum constructors run once per constant when NodeType is
     * initialized.
     */
    NodeType(Class<? extends IXSyntaxTreeNode> type) {
      _class = type;
    }

    /**
     * Returns the interface this constant stands for, the same class used as its map key.
     */
    public Class<? extends IXSyntaxTreeNode> nodeClass() {
      return _class;
    }

    /**
     * Resolves a node class to its constant: an interface is looked up as is, and an
     * implementation class first goes through findInterface. For example, class A implements
     * IXIfStatement and Comparable gives IXIfStatement; class B extends A with no interfaces of
     * its own climbs to A and gives the same. Synchronized on NodeType.class so the lazy map build
     * happens once even with concurrent callers.
     */
    public static synchronized NodeType get(Class<? extends IXSyntaxTreeNode> type) {
      // Builds the map only on the first call; every later call reuses it.
      if (_lookup == null) {
        initLookup();
      }
      final NodeType ret = _lookup.get(findInterface(type));
      // A null result means the resolved interface has no constant, or findInterface found no node
      // interface at all and returned null; both end in an unchecked exception.
      if (ret == null) {
        // The message names the class passed in, not the interface it resolved to.
        throw new RuntimeException("Missing NodeType for: " + type.getName());
      }
      return ret;
    }

    /**
     * Returns type itself when it is an interface or null, otherwise the first node interface
     * found on the class or its superclasses, or null if none exists up to Object.
     */
    private static Class<? extends IXSyntaxTreeNode> findInterface(
        Class<? extends IXSyntaxTreeNode> type) {
      // Null ends the climb once getSuperclass runs past Object; an interface is returned
      // unchanged even if NodeType has no constant for it, in which case get throws.
      if (type == null || type.isInterface()) {
        return type;
      }

      // First lookup for direct interfaces.
      for (Class<?> iface : type.getInterfaces()) {
        // getInterfaces lists only interfaces declared directly on this class, in declaration
        // order, so the first node interface written in the implements clause wins; the
        // super-interfaces of that interface are not searched, so it must itself have a constant.
        if (IXSyntaxTreeNode.class.isAssignableFrom(iface)) {
          // The cast is unchecked but holds because of the assignability test just above.
          return (Class<? extends IXSyntaxTreeNode>)iface;
        }
      }

      // Second lookup up the inheritance chain.
      return findInterface((Class<? extends IXSyntaxTreeNode>)type.getSuperclass());
    }

  }

  public IXSyntaxTreeNode getParent();

  public IXSyntaxTreeNode getRoot();

  public int getStartOffset();

  public int getLength();

  /**
   * Returns this node's NodeType constant; NodeType.get(getClass()) yields the constant matching
   * the node's first declared node interface.
   */
  public NodeType getNodeType();

}
