/*
 * Supplies the base visitor for the syntax tree API: one boolean visit and one void endVisit
 * overload per node interface, plus a general preVisit hook. Every visit and preVisit here returns
 * true and every endVisit is empty, so a subclass overrides only the node kinds it cares about.
 * The class has no fields. The traverse entry point hands this visitor to a fresh
 * SyntaxTreeTraverser, which walks the tree and calls back into these methods.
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

public class SyntaxTreeVisitor {

	/**
	 * Starts a walk from rootNode and returns nothing, so any result has to be gathered in fields
	 * that a subclass adds and read after this call returns.
	 */
	public void traverse( IXSyntaxTreeNode rootNode ){
		// A new traverser bound to this visitor is built on each call, so two traverse calls never
		// share a traverser object. State kept in subclass fields does carry over between calls
		// unless the subclass clears it.
		final SyntaxTreeTraverser traverser = new SyntaxTreeTraverser( this );
		// The whole walk runs inside this call; traverse returns only after accept returns.
		traverser.accept( rootNode );
	}

	/**
	 * The only hook typed with the general node interface, so one override here sees every node
	 * kind without overriding each visit overload. The base version ignores its argument and
	 * always answers true.
	 */
	public boolean preVisit( IXSyntaxTreeNode node ){
		return true;
	}

	/**
	 * The default for every visit overload in this class is true; an override that returns false
	 * changes only what the traverser is given for that one node kind.
	 */
	public boolean visit( IXCompilationUnit unit ){return true;}

	/**
	 * Every endVisit overload here is empty, so overriding one needs no call to super.
	 */
	public void endVisit( IXCompilationUnit unit ){}

	/**
	 * The parameter is named unit in several overloads even though it is not a compilation unit;
	 * only the declared type matters for dispatch.
	 */
	public boolean visit( IXThrowStatement unit ){return true;}

	public void endVisit( IXThrowStatement unit ){}

	/**
	 * The visit and endVisit overloads for this node type are not adjacent in this class, as with
	 * labeled statements and try statements; search for both overloads when changing one.
	 */
	public boolean visit( IXTryStatement node ){return true;}

	/**
	 * Here endVisit comes before its visit overload, the reverse of the usual order in this class;
	 * order of declaration has no effect on which overload Java calls.
	 */
	public void endVisit( IXLabeledStatement unit ){}

	public boolean visit( IXLabeledStatement node ){return true;}

	public void endVisit( IXLambdaExpression unit ){}

	public boolean visit( IXLambdaExpression node ){return true;}

	public void endVisit( IXTypeDeclarationStatement unit ){}

	public boolean visit( IXTypeDeclarationStatement node ){return true;}

	/**
	 * Closing hook for the try statement whose visit overload appears earlier in the class.
	 */
	public void endVisit( IXTryStatement unit ){}

	public boolean visit( IXSwitchStatement node ){return true;}

	public void endVisit( IXSwitchStatement unit ){}

	public boolean visit( IXSwitchCase node ){return true;}

	public void endVisit( IXSwitchCase unit ){}

	/**
	 * Catch clauses have their own pair of callbacks, separate from the try statement that
	 * contains them.
	 */
	public void endVisit( IXCatchClause unit ){}

	public boolean visit( IXCatchClause node ){return true;}

	public void endVisit( IXSynchronizedStatement unit ){}

	public boolean visit( IXSynchronizedStatement node ){return true;}

	public boolean visit( IXEnumDeclaration node ){return true;}

	public void endVisit( IXEnumDeclaration node ){}

	/**
	 * Type declarations, enum declarations, annotation type declarations and anonymous classes
	 * each have their own overload, so a subclass that handles every kind of type body overrides
	 * all four.
	 */
	public boolean visit( IXTypeDeclaration node ){return true;}

	public void endVisit( IXTypeDeclaration node ){}

	public boolean visit( IXAnnotationTypeDeclaration node ){return true;}

	public void endVisit( IXAnnotationTypeDeclaration node ){}

	/**
	 * Initializer, field and method declarations are separate overload pairs; none of them shares
	 * a parameter type with another.
	 */
	public boolean visit( IXInitializer node ){return true;}

	public void endVisit( IXInitializer node ){}

	public boolean visit( IXFieldDeclaration node ){return true;}

	public void endVisit( IXFieldDeclaration node ){}

	public boolean visit( IXMethodDeclaration node ){return true;}

	public void endVisit( IXMethodDeclaration node ){}

	public boolean visit( IXBlock node ){return true;}

	public void endVisit( IXBlock node ){}

	public boolean visit( IXExpressionStatement node ){return true;}

	public void endVisit( IXExpressionStatement node ){}

	public boolean visit( IXSuperConstructorInvocation node ){return true;}

	public void endVisit( IXSuperConstructorInvocation node ){}

	public boolean visit( IXVariableDeclarationStatement node ){return true;}

	public void endVisit( IXVariableDeclarationStatement node ){}
	
	/**
	 * Explicit this constructor calls and super constructor calls have distinct overloads, so
	 * handling both needs two overrides.
	 */
	public boolean visit(IXConstructorInvocation node) {
		return true;
	}

	public void endVisit(IXConstructorInvocation node) {

	}

	public boolean visit( IXDoStatement node ){return true;}

	public void endVisit( IXDoStatement node ){}

	public boolean visit( IXForStatement node ){return true;}

	public void endVisit( IXForStatement node ){}

	public boolean visit( IXForeachStatement node ){return true;}

	public void endVisit( IXForeachStatement node ){}

	public boolean visit( IXIfStatement node ){return true;}

	public void endVisit( IXIfStatement node ){}

	public boolean visit( IXWhileStatement node ){return true;}

	public void endVisit( IXWhileStatement node ){}

	public boolean visit( IXReturnStatement node ){return true;}

	public void endVisit( IXReturnStatement node ){}

	/**
	 * Normal, marker and single member annotations are three separate overloads here, so code that
	 * treats all annotations alike must override each of the three.
	 */
	public boolean visit( IXNormalAnnotation node ){return true;}

	public void endVisit( IXNormalAnnotation node ){}

	public boolean visit( IXArrayAccess node ){return true;}

	public void endVisit( IXArrayAccess node ){}

	public boolean visit( IXArrayCreation node ){return true;}

	public void endVisit( IXArrayCreation node ){}

	public boolean visit( IXArrayInitializer node ){return true;}

	public void endVisit( IXArrayInitializer node ){}

	public boolean visit( IXAssignment node ){return true;}

	public void endVisit( IXAssignment node ){}

	/**
	 * Each literal kind, boolean, character, null, number, string and type, has its own pair; none
	 * of them is reached through a common literal overload in this class.
	 */
	public boolean visit( IXBooleanLiteral node ){return true;}

	public void endVisit( IXBooleanLiteral node ){}

	public boolean visit( IXCastExpression node ){return true;}

	public void endVisit( IXCastExpression node ){}

	public boolean visit( IXPrefixExpression node ){return true;}

	public void endVisit( IXPrefixExpression node ){}

	public boolean visit( IXPostfixExpression node ){return true;}

	public void endVisit( IXPostfixExpression node ){}

	public boolean visit( IXInstanceofExpression node ){return true;}

	public void endVisit( IXInstanceofExpression node ){}

	/**
	 * Differs from the variable declaration statement overload above; a declaration used as an
	 * expression reaches this pair instead.
	 */
	public boolean visit( IXVariableDeclarationExpression node ){return true;}

	public void endVisit( IXVariableDeclarationExpression node ){}

	public boolean visit( IXCharacterLiteral node ){return true;}

	public void endVisit( IXCharacterLiteral node ){}

	public boolean visit( IXClassInstanceCreation node ){return true;}

	public void endVisit( IXClassInstanceCreation node ){}

	public boolean visit( IXConditionalExpression node ){return true;}

	public void endVisit( IXConditionalExpression node ){}

	public boolean visit( IXFieldAccess node ){return true;}

	public void endVisit( IXFieldAccess node ){}

	public boolean visit( IXInfixExpression node ){return true;}

	public void endVisit( IXInfixExpression node ){}

	/**
	 * Plain method invocations and super method invocations are separate overloads, so overriding
	 * this one alone does not see calls made through super.
	 */
	public boolean visit( IXMethodInvocation node ){return true;}

	public void endVisit( IXMethodInvocation node ){}

	public boolean visit( IXNullLiteral node ){return true;}

	public void endVisit( IXNullLiteral node ){}

	public boolean visit( IXNumberLiteral node ){return true;}

	public void endVisit( IXNumberLiteral node ){}

	public boolean visit( IXParenthesizedExpression node ){return true;}

	public void endVisit( IXParenthesizedExpression node ){}

	public boolean visit( IXStringLiteral node ){return true;}

	public void endVisit( IXStringLiteral node ){}

	public boolean visit( IXSuperMethodInvocation node ){return true;}

	public void endVisit( IXSuperMethodInvocation node ){}

	public boolean visit( IXTypeLiteral node ){return true;}

	public void endVisit( IXTypeLiteral node ){}

	public boolean visit( IXThisExpression node ){return true;}

	public void endVisit( IXThisExpression node ){}

	/**
	 * Qualified and simple names have separate pairs and no shared name overload exists here, so
	 * collecting all names means overriding both.
	 */
	public boolean visit( IXQualifiedName node ){return true;}

	public void endVisit( IXQualifiedName node ){}

	public boolean visit( IXSimpleName node ){return true;}

	public void endVisit( IXSimpleName node ){}

	/**
	 * Fragments and single variable declarations are distinct overloads; a subclass gathering
	 * every declared variable overrides both.
	 */
	public boolean visit( IXVariableDeclarationFragment node ){return true;}

	public void endVisit( IXVariableDeclarationFragment node ){}

	public boolean visit( IXSingleVariableDeclaration node ){return true;}

	public void endVisit( IXSingleVariableDeclaration node ){}

	/**
	 * Primitive and union types are the only type node overloads in this class.
	 */
	public boolean visit( IXPrimitiveType node ){return true;}

	public void endVisit( IXPrimitiveType node ){}

	public boolean visit( IXUnionType node ){return true;}

	public void endVisit( IXUnionType node ){}

	public boolean visit( IXTypeParameter node ){return true;}

	public void endVisit( IXTypeParameter node ){}

	/**
	 * Line, block and doc comments each have their own pair; a subclass that handles all comments
	 * overrides the three of them.
	 */
	public boolean visit( IXLineComment node ){return true;}

	public void endVisit( IXLineComment node ){}

	public boolean visit( IXBlockComment node ){return true;}

	public void endVisit( IXBlockComment node ){}

	public boolean visit( IXDocComment node ){return true;}

	public void endVisit( IXDocComment node ){}

	/**
	 * Member value pairs have their own pair of callbacks, separate from the normal annotation
	 * overload above.
	 */
	public boolean visit( IXMemberValuePair node ){return true;}

	public void endVisit( IXMemberValuePair node ){}

	/**
	 * Modifiers have their own pair here, so a subclass can read modifiers without overriding the
	 * declaration overloads.
	 */
	public boolean visit( IXModifier node ){return true;}

	public void endVisit( IXModifier node ){}

	/**
	 * Anonymous class bodies get this pair instead of the named type declaration overload.
	 */
	public boolean visit( IXAnonymousClassDeclaration node ){return true;}

	public void endVisit( IXAnonymousClassDeclaration node ){}

	/**
	 * Import declarations have their own pair, separate from the compilation unit overload.
	 */
	public boolean visit( IXImportDeclaration node ){return true;}

	public void endVisit( IXImportDeclaration node ){}
	
	/**
	 * Marker annotations reach only this pair, not the normal annotation overload declared
	 * earlier.
	 */
	public boolean visit( IXMarkerAnnotation node ){return true;}

	public void endVisit( IXMarkerAnnotation node ){}
	
	/**
	 * Same rule as for marker annotations: only an argument typed as a single member annotation
	 * selects this overload.
	 */
	public boolean visit( IXSingleMemberAnnotation node ){return true;}

	public void endVisit( IXSingleMemberAnnotation node ){}
}
