/*
 * Declares how assertions are written into a test method's syntax tree, together with the helper
 * types this needs. An IMethodCallNodeLocator marks the located call where code goes. For an
 * object state, findAccess gives an IObjectAccessCodeBuilder. That builder reports how the state
 * is reached (AccessType) and builds an IObjectAccessCode, whose ISourceChange entries each carry
 * a variable name, value, type and kind of change. Builders are wrapped into AssertionsGroup
 * objects that gather the assertions on one state, and appendAssertions takes a list of such
 * groups along with the locator. Expected exceptions are added and removed through their own pair
 * of methods.
 */
package com.ellelia.xtest.testassist.api.testgen.assertions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.model.IModelType;
import com.ellelia.xtest.testassist.api.model.ModelException;
import com.ellelia.xtest.testassist.api.objectstate.AbstractObjectStateNode;
import com.ellelia.xtest.testassist.api.syntaxtree.ISyntaxTreeNodeLocator;
import com.ellelia.xtest.testassist.api.syntaxtree.IXMethodDeclaration;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXMethodInvocation;
import com.ellelia.xtest.testassist.api.syntaxtree.statement.IXStatement;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public interface IAssertionsAppender {
  void appendAssertions( IXMethodDeclaration testMethod, IMethodCallNodeLocator callLocator, List<AssertionsGroup> assertionsGroups,
                         String commentText, IProgressMonitor progressMonitor, AtomicInteger indicator ) throws TestCreatorException;

  boolean assertionPresent( IObjectAccessCodeBuilder accessCodeBuilder, IAssertion assertion, MethodCall callToAssertOn );

  void appendExpectedException( IXMethodDeclaration testMethod, IMethodCallNodeLocator callLocator, String expectedException, IProgressMonitor progressMonitor ) throws TestCreatorException;

  void removeExpectedException( IXMethodDeclaration testMethod, IProgressMonitor progressMonitor ) throws TestCreatorException;

  IObjectAccessCodeBuilder findAccess( AbstractObjectStateNode state, MethodCall nextCallParams );

  /**
   * How a state's object is reached in code: Direct, Reflection or ToInsert, as reported by a
   * builder's getObjectAccessType.
   */
  enum AccessType {
    Direct,
    Reflection,
    ToInsert
  }

  interface IMethodCallNodeLocator extends ISyntaxTreeNodeLocator<IXStatement> {
    MethodCall getLocatedCall();

    IXMethodInvocation findReferenceInvocation( ITestGenerationContext context ) throws ModelException;
  }

  interface IObjectAccessCodeBuilder {
    boolean isValid();

    AbstractObjectStateNode getState();

    AccessType getObjectAccessType();

    String getAccessCode();

    IObjectAccessCode buildAccessCode( ITestGenerationContext context, IProgressMonitor progressMonitor );
  }

  interface IObjectAccessCode {

    List<String> getAccess();

    String getAccessCode();

    List<ISourceChange> getSourceChanges();
  }

  /**
   * Gathers the assertions that all concern one object state, paired with the builder that gives
   * access to that state; the class is final, so it cannot be subclassed.
   */
  final class AssertionsGroup {
    /**
     * Read from the builder once, at construction, and never reassigned afterwards.
     */
    public final AbstractObjectStateNode state;
    public final IObjectAccessCodeBuilder builder;
    /**
     * Starts empty and grows in the order add is called; duplicates are not filtered out.
     */
    public final List<IAssertionOnState> assertions = new ArrayList<>();

    public AssertionsGroup( IObjectAccessCodeBuilder builder ) {
      this.state = builder.getState();
      this.builder = builder;
    }

    public void add( IAssertionOnState assertion ) {
      // Compares with equals, not identity, so an assertion whose state is a distinct but equal
      // node is accepted; a mismatch throws before anything is added, leaving the list unchanged.
      if( !this.state.equals( assertion.getState() ) ) {
        throw new IllegalArgumentException( "Only assertions for the same object state can be grouped here." );
      }
      this.assertions.add( assertion );
    }
  }

  /**
   * One variable-related edit: its name comes from the context, its value can be replaced through
   * setValue, and getNode returns the syntax tree node for the change.
   */
  interface ISourceChange {
    String getVariableName( ITestGenerationContext context );

    String getVariableValue();

    IModelType getType();

    ChangeKind getChangeKind();

    /**
     * Returns index of an argument changed with this change, valid only for changes of type {@code ChangeKind.ArgumentInline};
     * for other types of changes, returns {@literal -1}
     */
    int getArgNumber();

    IXSyntaxTreeNode getNode( ITestGenerationContext context ) throws ModelException;

    enum ChangeKind {
      ArgumentInline,
      ResultInlineNested,
      ResultInlineNonNested,
      ThisInline
    }

    void setValue( String value );
  }
}
