/*
 * Walks a syntax tree depth-first and reports every node it reaches to a SyntaxTreeVisitor. The
 * public accept method is the entry point, and it is also the only route back into the tree for
 * child nodes: each call starts and stops the shared static profiler and then hands the node to
 * doAccept. doAccept drops null nodes, asks the visitor's preVisit whether to continue, and then
 * dispatches on the node type to a type-specific performTraversal overload. Each overload calls
 * visit, recurses into its children only when visit returned true, and always finishes with
 * endVisit, so the visitor sees matched visit/endVisit pairs in pre-order and post-order.
 */
package com.ellelia.xtest.testassist.api.syntaxtree;

import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXBlockComment;
import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXDocComment;
import com.ellelia.xtest.testassist.api.syntaxtree.comment.IXLineComment;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXArrayAccess;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXArrayCreation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXArrayInitializer;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXAssignment;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXCastExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXClassInstanceCreation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXConditionalExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXFieldAccess;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXInfixExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXInstanceofExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXLambdaExpression;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXMarkerAnnotation;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXMethodInvocation;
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
import com.ellelia.xtest.testassist.api.syntaxtree.type.IXUnionType;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAnnotationTypeDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXAnonymousClassDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXEnumDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.typedecl.IXTypeDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXSingleVariableDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.variabledecl.IXVariableDeclarationFragment;

import java.util.List;

/**
 * One traverser is bound to a single visitor for its whole life. Because its only mutable state is
 * the static profiler, several traversers may walk different trees with different visitors while
 * all timing into the same profiler.
 */
public final class SyntaxTreeTraverser {

  /**
   * Every callback of the walk (preVisit, visit and endVisit) goes to this visitor. The
   * constructor checks it for null once, so no dispatch path needs to check it again.
   */
  private final SyntaxTreeVisitor _visitor;
  /**
   * This profiler is static, so every traverser instance and every nested accept call share it.
   * The traversal itself never replaces or resets it.
   */
  private static SyntaxTreeTraverserProfiler _profiler = new SyntaxTreeTraverserProfiler();

  /**
   * Returns the same profiler object that accept starts and stops. Callers read from it whatever
   * it has recorded across all traversers.
   */
  public static SyntaxTreeTraverserProfiler getProfiler() {
    return _profiler;
  }

  /**
   * Rejects a null visitor up front with IllegalArgumentException. Without this check, a null
   * visitor would otherwise fail later with a less direct error in the middle of a walk.
   */
  public SyntaxTreeTraverser(SyntaxTreeVisitor visitor) {
    if (visitor == null) {
      throw new IllegalArgumentException("Visitor must not be null");
    }
    _visitor = visitor;
  }

  /**
   * Recursive entry point: every child is visited through this method rather than through
   * doAccept, so profiler start/stop pairs nest once per node, including null children. For
   * example, walking an if statement with no else branch produces one pair for the if, one each
   * for the condition and the then statement (plus their subtrees), and one pair for the null
   * else, which returns at once.
   */
  public void accept(IXSyntaxTreeNode node) {
    _profiler.start();
    try {
      // Any exception thrown by the visitor or by the dispatch passes through here. The finally
      // block still stops the profiler, so the start/stop calls stay balanced even on failure.
      doAccept(node);
    } finally {
      _profiler.stop();
    }
  }

  /**
   * Applies the two gates that apply to every node, then selects the overload by the node's
   * reported type rather than its Java class. The cast in each case therefore depends on
   * getNodeType matching the node's real interface; a mismatch fails with ClassCastException.
   */
  private void doAccept(IXSyntaxTreeNode node) {
    // Optional children such as a missing doc comment, superclass, else branch or finally block
    // arrive here as null. They are skipped silently, so the performTraversal overloads can pass
    // getters straight through without checking them first.
    if (node == null) {
      return;
    }
    // When preVisit returns false, the node gets neither visit nor endVisit, and none of its
    // subtree is walked. This is a stronger cut than visit returning false, which still triggers
    // endVisit.
    if (!_visitor.preVisit(node)) {
      return;
    }
    // Each case casts to the interface named by the constant and calls the matching overload.
    // Adding a new node type needs both a case here and a performTraversal overload, or the
    // default branch throws.
    switch (node.getNodeType()) {
      // abstract node types have no traversal of their own
      case IXAbstractTypeDeclaration:
        break;
      case IXAnnotation:
        break;
      case IXBodyDeclaration:
        break;
      case IXComment:
        break;
      case IXExpression:
        break;
      case IXExtendedModifier:
        break;
      case IXName:
        break;
      case IXStatement:
        break;
      case IXType:
        break;
      case IXVariableDeclaration:
        break;

      // The concrete cases below all follow the same pattern: cast the node and delegate to its
      // overload, with no other logic in this method.
      case IXAnnotationTypeDeclaration:
        performTraversal((IXAnnotationTypeDeclaration)node);
        break;
      case IXAnonymousClassDeclaration:
        performTraversal((IXAnonymousClassDeclaration)node);
        break;
      case IXArrayAccess:
        performTraversal((IXArrayAccess)node);
        break;
      case IXArrayCreation:
        performTraversal((IXArrayCreation)node);
        break;
      case IXArrayInitializer:
        performTraversal((IXArrayInitializer)node);
        break;
      case IXAssignment:
        performTraversal((IXAssignment)node);
        break;
      case IXBlock:
        performTraversal((IXBlock)node);
        break;
      case IXBlockComment:
        performTraversal((IXBlockComment)node);
        break;
      case IXBooleanLiteral:
        performTraversal((IXBooleanLiteral)node);
        break;
      case IXCastExpression:
        performTraversal((IXCastExpression)node);
        break;
      case IXCatchClause:
        performTraversal((IXCatchClause)node);
        break;
      case IXCharacterLiteral:
        performTraversal((IXCharacterLiteral)node);
        break;
      case IXClassInstanceCreation:
        performTraversal((IXClassInstanceCreation)node);
        break;
      case IXCompilationUnit:
        performTraversal((IXCompilationUnit)node);
        break;
      case IXConditionalExpression:
        performTraversal((IXConditionalExpression)node);
        break;
      case IXConstructorInvocation:
        performTraversal((IXConstructorInvocation)node);
        break;
      case IXDocComment:
        performTraversal((IXDocComment)node);
        break;
      case IXDoStatement:
        performTraversal((IXDoStatement)node);
        break;
      case IXEnumDeclaration:
        performTraversal((IXEnumDeclaration)node);
        break;
      case IXExpressionStatement:
        performTraversal((IXExpressionStatement)node);
        break;
      case IXFieldAccess:
        performTraversal((IXFieldAccess)node);
        break;
      case IXFieldDeclaration:
        performTraversal((IXFieldDeclaration)node);
        break;
      case IXForeachStatement:
        performTraversal((IXForeachStatement)node);
        break;
      case IXForStatement:
        performTraversal((IXForStatement)node);
        break;
      case IXIfStatement:
        performTraversal((IXIfStatement)node);
        break;
      case IXImportDeclaration:
        performTraversal((IXImportDeclaration)node);
        break;
      case IXInfixExpression:
        performTraversal((IXInfixExpression)node);
        break;
      case IXInitializer:
        performTraversal((IXInitializer)node);
        break;
      case IXInstanceofExpression:
        performTraversal((IXInstanceofExpression)node);
        break;
      case IXLabeledStatement:
        performTraversal((IXLabeledStatement)node);
        break;
      case IXLambdaExpression:
        performTraversal((IXLambdaExpression)node);
        break;
      case IXLineComment:
        performTraversal((IXLineComment)node);
        break;
      case IXMarkerAnnotation:
        performTraversal((IXMarkerAnnotation)node);
        break;
      case IXMemberValuePair:
        performTraversal((IXMemberValuePair)node);
        break;
      case IXMethodDeclaration:
        performTraversal((IXMethodDeclaration)node);
        break;
      case IXMethodInvocation:
        performTraversal((IXMethodInvocation)node);
        break;
      case IXModifier:
        performTraversal((IXModifier)node);
        break;
      case IXNormalAnnotation:
        performTraversal((IXNormalAnnotation)node);
        break;
      case IXNullLiteral:
        performTraversal((IXNullLiteral)node);
        break;
      case IXNumberLiteral:
        performTraversal((IXNumberLiteral)node);
        break;
      case IXParenthesizedExpression:
        performTraversal((IXParenthesizedExpression)node);
        break;
      case IXPostfixExpression:
        performTraversal((IXPostfixExpression)node);
        break;
      case IXPrefixExpression:
        performTraversal((IXPrefixExpression)node);
        break;
      case IXPrimitiveType:
        performTraversal((IXPrimitiveType)node);
        break;
      case IXUnionType:
        performTraversal((IXUnionType)node);
        break;
      case IXQualifiedName:
        performTraversal((IXQualifiedName)node);
        break;
      case IXReturnStatement:
        performTraversal((IXReturnStatement)node);
        break;
      case IXSimpleName:
        performTraversal((IXSimpleName)node);
        break;
      case IXSingleMemberAnnotation:
        performTraversal((IXSingleMemberAnnotation)node);
        break;
      case IXSingleVariableDeclaration:
        performTraversal((IXSingleVariableDeclaration)node);
        break;
      case IXStringLiteral:
        performTraversal((IXStringLiteral)node);
        break;
      case IXSuperConstructorInvocation:
        performTraversal((IXSuperConstructorInvocation)node);
        break;
      case IXSuperMethodInvocation:
        performTraversal((IXSuperMethodInvocation)node);
        break;
      case IXSwitchCase:
        performTraversal((IXSwitchCase)node);
        break;
      case IXSwitchStatement:
        performTraversal((IXSwitchStatement)node);
        break;
      case IXSynchronizedStatement:
        performTraversal((IXSynchronizedStatement)node);
        break;
      case IXThisExpression:
        performTraversal((IXThisExpression)node);
        break;
      case IXThrowStatement:
        performTraversal((IXThrowStatement)node);
        break;
      case IXTryStatement:
        performTraversal((IXTryStatement)node);
        break;
      case IXTypeDeclaration:
        performTraversal((IXTypeDeclaration)node);
        break;
      case IXTypeDeclarationStatement:
        performTraversal((IXTypeDeclarationStatement)node);
        break;
      case IXTypeLiteral:
        performTraversal((IXTypeLiteral)node);
        break;
      case IXTypeParameter:
        performTraversal((IXTypeParameter)node);
        break;
      case IXVariableDeclarationExpression:
        performTraversal((IXVariableDeclarationExpression)node);
        break;
      case IXVariableDeclarationFragment:
        performTraversal((IXVariableDeclarationFragment)node);
        break;
      case IXVariableDeclarationStatement:
        performTraversal((IXVariableDeclarationStatement)node);
        break;
      case IXWhileStatement:
        performTraversal((IXWhileStatement)node);
        break;
      // A node type missing from this switch aborts the whole walk with IllegalArgumentException.
      // Because the exception propagates up through every enclosing accept, no enclosing node
      // receives its endVisit.
      default:
        throw new IllegalArgumentException("Node type not recognized for traversal: " + node);
    }
  }

  /**
   * Walks the annotation's type name first and then its single value. Both go through accept, so a
   * null value is simply skipped.
   */
  private void performTraversal(IXSingleMemberAnnotation node) {
    if (_visitor.visit(node)) {
      accept(node.getTypeName());
      accept(node.getValue());
    }
    _visitor.endVisit(node);
  }

  /**
   * A marker annotation carries no value, so its type name is the only child that gets walked.
   */
  private void performTraversal(IXMarkerAnnotation node) {
    if (_visitor.visit(node)) {
      accept(node.getTypeName());
    }
    _visitor.endVisit(node);
  }

  /**
   * Visits the elements in list order, each through accept, so null elements are skipped and each
   * element is gated by its own preVisit. An empty list visits nothing; a null list would throw
   * NullPointerException from the for-each loop.
   */
  private void acceptGroup(List<? extends IXSyntaxTreeNode> list) {
    for (IXSyntaxTreeNode node : list) {
      accept(node);
    }
  }

  /**
   * Walks imports before types, which is the order in which they appear in a source file.
   */
  private void performTraversal(IXCompilationUnit node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getImports());
      acceptGroup(node.getTypes());
    }
    _visitor.endVisit(node);
  }

  /**
   * Child order here is name, doc comment, super-interfaces, annotations, and then body
   * declarations. Visitors that rely on order should note that this differs from the order used
   * for IXTypeDeclaration.
   */
  private void performTraversal(IXEnumDeclaration node) {
    if (_visitor.visit(node)) {
      accept(node.getName());
      accept(node.getDocComment());
      acceptGroup(node.getSuperInterfaceTypes());
      acceptGroup(node.getAnnotations());
      acceptGroup(node.getBodyDeclarations());
    }
    _visitor.endVisit(node);
  }

  /**
   * Annotations come first, then the name, doc comment, optional superclass (null when absent),
   * super-interfaces, and finally the body declarations.
   */
  private void performTraversal(IXTypeDeclaration node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getAnnotations());
      accept(node.getName());
      accept(node.getDocComment());
      accept(node.getSuperclassType());
      acceptGroup(node.getSuperInterfaceTypes());
      acceptGroup(node.getBodyDeclarations());
    }
    _visitor.endVisit(node);
  }

  /**
   * Uses the same order as IXTypeDeclaration, leaving out the superclass and the super-interfaces.
   */
  private void performTraversal(IXAnnotationTypeDeclaration node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getAnnotations());
      accept(node.getName());
      accept(node.getDocComment());
      acceptGroup(node.getBodyDeclarations());
    }
    _visitor.endVisit(node);
  }

  /**
   * The body block is walked before the doc comment and the annotations.
   */
  private void performTraversal(IXInitializer node) {
    if (_visitor.visit(node)) {
      accept(node.getBody());
      accept(node.getDocComment());
      acceptGroup(node.getAnnotations());
    }
    _visitor.endVisit(node);
  }

  /**
   * Each declared variable is reached through its fragment, after the doc comment and the
   * annotations have been walked.
   */
  private void performTraversal(IXFieldDeclaration node) {
    if (_visitor.visit(node)) {
      accept(node.getDocComment());
      acceptGroup(node.getAnnotations());
      acceptGroup(node.getFragments());
    }
    _visitor.endVisit(node);
  }

  /**
   * Visits type parameters, return type, name, doc comment, parameters, annotations and then the
   * body. The return type and the body may each be null and are then skipped by accept.
   */
  private void performTraversal(IXMethodDeclaration node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getTypeParameters());
      accept(node.getReturnType());
      accept(node.getName());
      accept(node.getDocComment());
      acceptGroup(node.getParameters());
      acceptGroup(node.getAnnotations());
      accept(node.getBody());
    }
    _visitor.endVisit(node);
  }

  /**
   * Statements are visited in list order, each one as its own subtree.
   */
  private void performTraversal(IXBlock node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getStatements());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXConstructorInvocation node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getArguments());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXExpressionStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  /**
   * The body is walked before the loop condition, which matches the source order of a do-while
   * loop.
   */
  private void performTraversal(IXDoStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getBody());
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  /**
   * Follows source order, not execution order: the initializers, then the condition, then the
   * updaters, and the body last. A null condition is skipped.
   */
  private void performTraversal(IXForStatement node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getInitializers());
      accept(node.getExpression());
      acceptGroup(node.getUpdaters());
      accept(node.getBody());
    }
    _visitor.endVisit(node);
  }

  /**
   * The loop variable's declaration comes first, then the iterated expression, then the body.
   */
  private void performTraversal(IXForeachStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getParameter());
      accept(node.getExpression());
      accept(node.getBody());
    }
    _visitor.endVisit(node);
  }

  /**
   * The switch expression is walked first, then the flat statement list. That list can mix case
   * labels (IXSwitchCase) with ordinary statements in a single sequence.
   */
  private void performTraversal(IXSwitchStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
      acceptGroup(node.getStatements());
    }
    _visitor.endVisit(node);
  }

  /**
   * The body is walked before the label name.
   */
  private void performTraversal(IXLabeledStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getBody());
      accept(node.getLabel());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXLambdaExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getBody());
    }
    _visitor.endVisit(node);
  }

  /**
   * Both getDeclaration and getTypeDeclaration are passed to accept, so if they return the same
   * node, its subtree is walked twice.
   */
  private void performTraversal(IXTypeDeclarationStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getDeclaration());
      accept(node.getTypeDeclaration());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXSwitchCase node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  /**
   * Walks the condition, then the then branch, then the else branch. A missing else is null and is
   * skipped.
   */
  private void performTraversal(IXIfStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
      accept(node.getThenStatement());
      accept(node.getElseStatement());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXWhileStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
      accept(node.getBody());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXReturnStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXThrowStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  /**
   * The body is walked before the lock expression.
   */
  private void performTraversal(IXSynchronizedStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getBody());
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  /**
   * Order is body, catch clauses, finally block, and resources last. A null finally block is
   * skipped; an empty catch or resource list visits nothing.
   */
  private void performTraversal(IXTryStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getBody());
      acceptGroup(node.getCatchClauses());
      accept(node.getFinallyBlock());
      acceptGroup(node.getResources());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXCatchClause node) {
    if (_visitor.visit(node)) {
      accept(node.getException());
      accept(node.getBody());
    }
    _visitor.endVisit(node);
  }

  /**
   * The visit result is ignored and no children are walked, so a visitor sees this node but never
   * its arguments.
   */
  private void performTraversal(IXSuperConstructorInvocation node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  /**
   * The declared type is walked once, before all of the fragments that share it.
   */
  private void performTraversal(IXVariableDeclarationStatement node) {
    if (_visitor.visit(node)) {
      accept(node.getType());
      acceptGroup(node.getFragments());
    }
    _visitor.endVisit(node);
  }

  /**
   * Only the member-value pairs are walked; no type name is visited for this kind of annotation.
   */
  private void performTraversal(IXNormalAnnotation node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getValues());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXArrayAccess node) {
    if (_visitor.visit(node)) {
      accept(node.getArray());
      accept(node.getIndex());
    }
    _visitor.endVisit(node);
  }

  /**
   * Only the initializer is walked, and it is null (so skipped) when the creation has none.
   */
  private void performTraversal(IXArrayCreation node) {
    if (_visitor.visit(node)) {
      accept(node.getInitializer());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXArrayInitializer node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getExpressions());
    }
    _visitor.endVisit(node);
  }

  /**
   * The left-hand side is walked before the right-hand side.
   */
  private void performTraversal(IXAssignment node) {
    if (_visitor.visit(node)) {
      accept(node.getLeftHandSide());
      accept(node.getRightHandSide());
    }
    _visitor.endVisit(node);
  }

  /**
   * From here on, overloads that only call visit and endVisit treat their node as a leaf: the
   * boolean from visit is ignored because there are no children to gate.
   */
  private void performTraversal(IXBooleanLiteral node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXCastExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getType());
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXCharacterLiteral node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  /**
   * Walks the created type, then the optional anonymous class body, and then the constructor
   * arguments last.
   */
  private void performTraversal(IXClassInstanceCreation node) {
    if (_visitor.visit(node)) {
      accept(node.getType());
      accept(node.getAnonymousClassDeclaration());
      acceptGroup(node.getArguments());
    }
    _visitor.endVisit(node);
  }

  /**
   * Walks the then expression followed by the else expression.
   */
  private void performTraversal(IXConditionalExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getThenExpression());
      accept(node.getElseExpression());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXFieldAccess node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
      accept(node.getName());
    }
    _visitor.endVisit(node);
  }

  /**
   * Walks the left operand, then the right operand, then each extended operand in list order.
   */
  private void performTraversal(IXInfixExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getLeftOperand());
      accept(node.getRightOperand());
      acceptGroup(node.getExtendedOperands());
    }
    _visitor.endVisit(node);
  }

  /**
   * The receiver expression may be null, for an unqualified call, and is then skipped. The method
   * name comes next, followed by the arguments in order.
   */
  private void performTraversal(IXMethodInvocation node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
      accept(node.getName());
      acceptGroup(node.getArguments());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXNullLiteral node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXNumberLiteral node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXParenthesizedExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getExpression());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXStringLiteral node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXSuperMethodInvocation node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getArguments());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXTypeLiteral node) {
    if (_visitor.visit(node)) {
      accept(node.getType());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXPrefixExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getOperand());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXPostfixExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getOperand());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXInstanceofExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getLeftOperand());
      accept(node.getRightOperand());
    }
    _visitor.endVisit(node);
  }

  /**
   * Walks the type, then the fragments, and the extended modifiers last.
   */
  private void performTraversal(IXVariableDeclarationExpression node) {
    if (_visitor.visit(node)) {
      accept(node.getType());
      acceptGroup(node.getFragments());
      acceptGroup(node.getExtendedModifiers());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXThisExpression node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  /**
   * Walks the type, then the name, then the optional initializer, which is null when absent and
   * then skipped.
   */
  private void performTraversal(IXSingleVariableDeclaration node) {
    if (_visitor.visit(node)) {
      accept(node.getType());
      accept(node.getName());
      accept(node.getInitializer());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXVariableDeclarationFragment node) {
    if (_visitor.visit(node)) {
      accept(node.getName());
      accept(node.getInitializer());
    }
    _visitor.endVisit(node);
  }

  /**
   * Primitive and union types are both walked as leaves, so the members of a union type are not
   * visited by this traverser.
   */
  private void performTraversal(IXPrimitiveType node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXUnionType node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  /**
   * Walking a qualified name recurses qualifier-first. For a name made of three parts, this visits
   * the nested qualified name (and inside it, its own qualifier and name) before the last simple
   * name.
   */
  private void performTraversal(IXQualifiedName node) {
    if (_visitor.visit(node)) {
      accept(node.getQualifier());
      accept(node.getName());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXSimpleName node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXLineComment node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXBlockComment node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  private void performTraversal(IXDocComment node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  /**
   * Type parameters are treated as leaves here, so nothing inside them is walked.
   */
  private void performTraversal(IXTypeParameter node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  /**
   * The member name is walked before its value.
   */
  private void performTraversal(IXMemberValuePair node) {
    if (_visitor.visit(node)) {
      accept(node.getName());
      accept(node.getValue());
    }
    _visitor.endVisit(node);
  }

  private void performTraversal(IXModifier node) {
    _visitor.visit(node);
    _visitor.endVisit(node);
  }

  /**
   * Only the body declarations are walked; the anonymous class declaration has no name or header
   * to visit.
   */
  private void performTraversal(IXAnonymousClassDeclaration node) {
    if (_visitor.visit(node)) {
      acceptGroup(node.getBodyDeclarations());
    }
    _visitor.endVisit(node);
  }

  /**
   * Only the imported name is walked, and a qualified name descends further through its own
   * overload.
   */
  private void performTraversal(IXImportDeclaration node) {
    if (_visitor.visit(node)) {
      accept(node.getName());
    }
    _visitor.endVisit(node);
  }

}
