/*
 * Renders control-flow elements and path elements as one-line text for dumps and logs. A
 * CfeDumperVisitor dispatches each element to a private method that builds its pseudo code, such
 * as "if c" or "lock o", and CfeTypeProvider maps the element to a short type name. dumpAnnotated
 * joins both with the id, flags, marks, indent, call details and a source-location line through
 * annotate. Expression text comes from the ExpressionDumper given to the constructor. Each
 * instance owns a stack of indent strings, which only the path-element annotation reads, so
 * callers must pair increaseIndentLevel with decreaseIndentLevel.
 */
package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfeVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.INoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ControlFlowVisitorAdapter;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.api.path.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.api.path.MethodEntering;
import com.ellelia.xtest.flowanalysis.api.path.MethodExit;
import com.ellelia.xtest.flowanalysis.api.path.UPathElement;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelMethod;

import java.util.ArrayList;
import java.util.Collection;

public class CfeDumper {

  /**
   * Stack of indent strings in which entry k holds k+1 tabs and the top is the current indent; for
   * example, after two increases the top is three tabs and the level is 2.
   */
  private final ArrayList<String> _indent = new ArrayList<String>();
  private final ExpressionDumper _expressionDumper;

  public CfeDumper(ExpressionDumper expressionDumper) {
    _expressionDumper = expressionDumper;
    // Seeds the one-tab base entry so that getIndent never reads an empty list.
    resetIndentLevel();
  }

  public void resetIndentLevel() {
    _indent.clear();
    _indent.add("\t");
  }

  public String getIndent() {
    // Reads the top of the stack, so the list must hold at least the base entry.
    return _indent.get(_indent.size() - 1);
  }

  public int getIndentLevel() {
    // The base entry counts as level 0.
    return _indent.size() - 1;
  }

  public void increaseIndentLevel() {
    // Pushes the current indent plus one tab, so each level adds exactly one tab.
    _indent.add(getIndent() + '\t');
  }

  public void decreaseIndentLevel() {
    // Pops the top with no guard, so each call must follow an increaseIndentLevel; popping the
    // base entry leaves getIndent with an empty list.
    _indent.remove(_indent.size() - 1);
  }

  public void dumpCollection(Collection<? extends IPathElement> elems, StringBuilder result) {
    dumpCollection(elems, result, ",");
  }

  public void dumpCollection(
    Collection<? extends IPathElement> elems,
    StringBuilder result,
    String splitter) {
    // The flag puts the splitter before every element but the first; an empty collection appends
    // nothing, and three elements give "a,b,c".
    boolean addComma = false;
    for (IPathElement elem : elems) {
      if (addComma) {
        result.append(splitter);
      }
      else {
        addComma = true;
      }
      // Each element is annotated with the current indent and its exception mark, so these lines
      // follow indent changes made between calls.
      result.append(dumpAnnotated(elem));
    }
  }

  public String dumpCollection(Collection<? extends IPathElement> elems) {
    StringBuilder result = new StringBuilder();
    dumpCollection(elems, result);
    return result.toString();
  }

  /**
   * A new visitor is made per call because it appends into its own builder; an element whose
   * callback appends nothing yields an empty string, which annotate then leaves out.
   */
  public String dump(IControlFlowElement elem) {
    CfeDumperVisitor visitor = new CfeDumperVisitor();
    elem.accept(visitor);

    return visitor.getResult();
  }

  public String dump(IPathElement pathElement) {
    CfeDumperVisitor visitor = new CfeDumperVisitor();
    pathElement.accept(visitor);
    return visitor.getResult();
  }

  public final String dumpAnnotated(IControlFlowElement elem) {
    // Control-flow elements get no marks, no indent and no call details.
    return annotate(elem, dump(elem), "", getCfeType(elem), elem.getId(), "", "");
  }

  public final String dumpAnnotated(IPathElement pathElement) {
    return dumpAnnotated(pathElement, "");
  }

  public final String dumpAnnotated(IPathElement pathElement, String marks) {
    StringBuilder marksBuilder = new StringBuilder();
    // The first mark is 'E' when the path element throws an exception and '.' otherwise, followed
    // by the caller's marks; marks "X" thus become "EX" or ".X".
    marksBuilder.append(UPathElement.isThrowingException(pathElement) ? 'E' : '.');
    marksBuilder.append(marks);

    String extraInfo = "";
    // Only method-call path elements carry target, penalty and thrown-type details.
    if (pathElement instanceof MethodCallPathElement) {
      extraInfo = dumpMethodCallPathElement((MethodCallPathElement)pathElement);
    }

    // Flags, source location and graph come from the underlying cfg element, while the text, type
    // name and id come from the path element itself.
    return annotate(
      pathElement.getCfgElement(),
      dump(pathElement),
      extraInfo,
      getCfeType(pathElement),
      pathElement.getId(),
      marksBuilder.toString(),
      getIndent());
  }

  /**
   * Generates a representation of: full cfe annotation, cfe source location, cfe type, pseudo name.
   */
  @SuppressWarnings("deprecation")
  private static String annotate(
    IControlFlowElement elem,
    String sPseudoCode,
    String sExtraInfo,
    String sCfeType,
    int id,
    String marks,
    String indent) {
    // With marks ".", a one-tab indent, type IfStatement, pseudo code "if c", id 7, zero flags and
    // no extra info, the result is ".\t[IfStatement] (if c, id=7)", then a line separator, '-',
    // the tab and the source reference.
    StringBuilder sbResult = new StringBuilder();
    sbResult.append(marks);
    sbResult.append(indent);

    // [type] (pseudo code, ...)
    sbResult.append('[').append(sCfeType).append("] (");

    // Empty or null pseudo code is skipped, so the text reads "(id=7" rather than "(, id=7".
    if (sPseudoCode != null && sPseudoCode.length() > 0) {
      sbResult.append(sPseudoCode).append(", ");
    }

    // type (pseudo code, id=<id>, flags="<cfe flags>", <extra info>)
    sbResult.append("id="); //$NON-NLS-1$
    sbResult.append(id);

    long flags = elem.getFlags();
    // Zero flags are left out entirely.
    if (flags != 0) {
      sbResult.append(", flags="); //$NON-NLS-1$
      sbResult.append("\"");
      sbResult.append(UCfeFlags.getFlagsPresentation(flags));
      sbResult.append("\"");
    }

    // sExtraInfo must not be null; callers pass "" when there is nothing to add.
    if (sExtraInfo.length() > 0) {
      sbResult.append(", ").append(sExtraInfo);
    }

    sbResult.append(')');

    // Cfe source annotation
    SourceLocation sourceLocation = elem.getSourceLocation();
    // The source line is appended even when the location is null; the indent is repeated after '-'
    // so it lines up with the annotation above.
    appendSourceLocation(sbResult, sourceLocation, indent);
    // Without a location, the owning method's name is added so the element can still be placed;
    // this needs elem.getCfg() to be non-null.
    if (sourceLocation == null) {
      sbResult.append(", graph: ");
      sbResult.append(UModelMethod.getFullMethodName(elem.getCfg().getMethod(), false));
    }

    return sbResult.toString();
  }

  private static String dumpMethodCallPathElement(MethodCallPathElement methodCallPathElement) {
    StringBuilder sbProperties = new StringBuilder();
    // Builds "penalty=N, target=[name, signature], throws T1, T2", leaving out each part that does
    // not apply.
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();

    // With no target method, the penalty and signature are not printed either.
    if (targetMethod == null) {
      sbProperties.append("target=[UNKNOWN]");
    }
    else {
      int penalty = methodCallPathElement.getPenalty();
      // The penalty is shown only when it is non-zero.
      if (penalty != 0) {
        sbProperties.append("penalty=").append(penalty).append(", ");
      }

      sbProperties.append("target=[");
      String fullMethodName = UModelMethod.getFullMethodName(targetMethod, true);
      sbProperties.append(fullMethodName);

      String signature = targetMethod.getSignature();
      if (!fullMethodName.equals(signature)) {
        // details are needed only if differs from full name
        sbProperties.append(", ").append(signature);
      }
      sbProperties.append(']');
    }

    // Thrown types are found only for MethodExit elements; for any other element this returns null
    // and nothing is added.
    String thrownTypes = dumpThrownTypes(methodCallPathElement);
    if (thrownTypes != null) {
      sbProperties.append(", ").append("throws ").append(thrownTypes);
    }

    return sbProperties.toString();
  }

  /**
   * Public form for callers outside annotation, using no indent.
   */
  public static void appendSourceLocation(StringBuilder sbResult, SourceLocation sourceLocation) {
    appendSourceLocation(sbResult, sourceLocation, "");
  }

  private static void appendSourceLocation(
    StringBuilder sbResult,
    SourceLocation sourceLocation,
    String indent) {
    // source annotation
    sbResult
      .append(IStringConstants.LINE_SEPARATOR)
      .append('-')
      .append(indent)
      .append(SourceUtil.getAnnotatedSourceReference(sourceLocation));

    // The start and end line and offset are added only when the JVM system property fa-logSrcRng
    // is "true"; it is read on every call, so it can be switched at run time.
    if (sourceLocation != null && Boolean.getBoolean("fa-logSrcRng")) {
      sbResult
        .append(" [start line:")
        .append(sourceLocation.getStartLine())
        .append(", start offset:")
        .append(sourceLocation.getStartLineOffset())
        .append(", end line:")
        .append(sourceLocation.getEndLine())
        .append(", end offset:")
        .append(sourceLocation.getEndLineOffset())
        .append(']');
    }
  }

  private String dumpDeallocation(IDeallocation deallocation) {
    // Renders "delete " followed by the deallocated object's expression text.
    return "delete " + _expressionDumper.dump(deallocation.getDeallocatedObject());
  }

  private String dumpDefinition(IDefinition definition) {
    StringBuilder sb = new StringBuilder();

    // Defined variables are comma-joined and then followed by the right-hand side, giving for
    // example "a,b=f(x)" or "x|=y".
    ILValue[] definedVariables = definition.getDefinedVariables();
    for (int i = 0; i < definedVariables.length; i++) {
      if (i != 0) {
        sb.append(',');
      }
      sb.append(_expressionDumper.dumpLValue(definedVariables[i]));
    }

    sb.append(processRightHandSide(definition.getDefiningExpression()));

    return sb.toString();
  }

  protected String dumpMethodCall(IMethodCall methodCall) {
    // A call that defines a variable is rendered as a definition, as in "r=obj.m(a)"; otherwise it
    // is the bare call "obj.m(a)". Being protected, it can be overridden in subclasses.
    if (methodCall.getDefinedVariable() != null) {
      return dumpDefinition(methodCall);
    }
    return internalDumpMethodCall(methodCall);
  }

  private static String dumpUnprocessed(IUnprocessedCodeElement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("kind=").append(dumpUnprocessedElementKind(element));
    sb.append(" unprocessed ").append(element.getDescription());
    return sb.toString();
  }

  public static String dumpUnprocessedElementKind(IUnprocessedCodeElement element) {
    // Kind 2 is printed as "asm" and kind 1 as "unknown"; any other kind throws
    // ParasoftRuntimeException, which aborts the whole dump of that element.
    int kind = element.getKind();
    if (kind == 2) {
      return "asm";
    }
    else if (kind == 1) {
      return "unknown";
    }

    throw new ParasoftRuntimeException("Error dumping unprocessed element kind: " + kind);
  }

  public static String dumpThrownTypes(IPathElement element) {
    // Returns the comma-joined thrown type names only for a MethodExit with at least one thrown
    // type, and null in all other cases; callers test for that null.
    if (element instanceof MethodExit) {
      MethodExit methodExit = (MethodExit)element;
      IModelGeneralType[] aThrownTypes = methodExit.getThrownTypes();
      if (aThrownTypes.length > 0) {
        return UString.concatenate(UModelGeneralType.getTypesNames(aThrownTypes), ", ");
      }
    }

    return null;
  }

  private String dumpThrow(IThrowStatement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("throw ").append(_expressionDumper.dump(element.getThrownValue()));
    return sb.toString();
  }

  private String dumpReturn(IReturnStatement element) {
    ISimpleExpression returnedValue = element.getReturnedValue();
    // A return with no value gives empty pseudo code, so the annotation shows only the id.
    if (returnedValue == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder("return");
    sb.append(' ').append(_expressionDumper.dump(returnedValue));

    return sb.toString();
  }

  private String dumpAcquireLock(IAcquireLockElement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("lock ").append(_expressionDumper.dump(element.getLocked()));
    return sb.toString();
  }

  private String dumpReleaseLock(IReleaseLockElement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("unlock ").append(_expressionDumper.dump(element.getLocked()));
    return sb.toString();
  }

  private String dumpAssert(IAssert element) {
    StringBuilder sb = new StringBuilder();
    sb.append("assert ").append(_expressionDumper.dump(element.getControlValue())).append(')');
    return sb.toString();
  }

  private String dumpIf(IIfStatement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("if ").append(_expressionDumper.dump(element.getControlValue()));
    return sb.toString();
  }

  private String dumpSwitch(ISwitchStatement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("switch ").append(_expressionDumper.dump(element.getControlValue()));
    return sb.toString();
  }

  private String dumpScopeBoundary(IScopeBoundary element) {
    // Lists the scope's members as "{a,b}", skipping this-references and temporaries.
    IScopedVariable[] aVariables = element.getScope().getMembers();
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < aVariables.length; ++i) {
      // skip this
      if (aVariables[i] instanceof ThisReference) {
        continue;
      }

      // skip temporary variables
      if (aVariables[i] instanceof TemporaryVariable) {
        continue;
      }

      // Every name gets a leading comma, and the first one is stripped when the braces are added.
      sb.append(',').append(_expressionDumper.dumpLValue(aVariables[i]));
      // The length is checked after appending, so the last name may cross 40 characters before
      // "..." is added and the rest are dropped.
      if (sb.length() > 40) {
        sb.append("...");
        break;
      }
    }

    // A scope with no listed members gives empty pseudo code rather than "{}".
    if (sb.length() == 0) {
      return "";
    }
    // substring(1) drops the leading comma, so ",a,b" becomes "{a,b}".
    return '{' + sb.substring(1) + '}';
  }

  /**
   * Processes the right side of declaration or assignment.
   * 
   * @param expression
   *          the expression which needs the processing.
   * @return If the expression is a binary operator expression of an assignment operator it will
   *         produce operator e.g. in: <code>var|=xyz</code> the operator is <code>|=</code>.
   *         However if the expression is a method call then
   *         {@link #internalDumpMethodCall(IMethodCall)} is used to render this expression.<br>
   *         In all other cases the result is <code>=<i>expression</i></code>.
   */
  private String processRightHandSide(IExpression expression) {
    // For an assignment operator, only the operator and the second operand are printed; with "x |=
    // y", the definition prints "x" and this adds "|=y", giving "x|=y".
    if (expression instanceof BinaryOperatorExpression) {
      BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
      BinaryOperator operator = binaryExpression.getBinaryOperator();
      // assumes that expression has at least two sub-expressions
      if (UOperator.isAssignOperator(operator)) {
        // render RHS
        return operator.toString() + _expressionDumper.dump(binaryExpression.getValues()[1]);
      }
    }
    StringBuilder sbResult = new StringBuilder();
    sbResult.append('=');
    // A method-call right-hand side is rendered as target.name(args) here instead of through the
    // expression dumper.
    if (expression instanceof IMethodCall) {
      sbResult.append(internalDumpMethodCall((IMethodCall)expression));
    }
    else {
      sbResult.append(_expressionDumper.dump(expression));
    }
    return sbResult.toString();
  }

  /**
   * Outpus method call in form:<br>
   * <code>object.method(param1,param2,...)</code>
   * 
   * @param methodCall
   *          the method the publish.
   * @return the representation of the method call.
   */
  private String internalDumpMethodCall(IMethodCall methodCall) {
    StringBuilder sbResult = new StringBuilder();

    // The "target." prefix is added only when the target dumps to non-empty text; otherwise the
    // call shows just "name(args)".
    IExpression targetObject = methodCall.getTargetObject();
    if (targetObject != null) {
      String sTargetObjectValue = _expressionDumper.dump(targetObject);
      if (sTargetObjectValue != null && sTargetObjectValue.length() > 0) {
        sbResult.append(sTargetObjectValue).append('.');
      }
    }

    // append method name
    sbResult.append(methodCall.getTargetMethod().getName());

    // append parameters
    sbResult.append('(');
    // getTargetMethod() must not be null above, unlike the null check in
    // dumpMethodCallPathElement.
    ISimpleExpression[] aParameters = methodCall.getParameters();
    if (aParameters.length > 0) {
      // Each parameter is prefixed with a comma and the first one is stripped, so parameters a and
      // b give ",a,b", then "a,b", then "obj.m(a,b)"; the capacity is only a size estimate.
      StringBuilder sbParams = new StringBuilder(aParameters.length * 3);
      for (int i = 0; i < aParameters.length; ++i) {
        sbParams.append(',').append(_expressionDumper.dump(aParameters[i]));
      }
      sbResult.append(sbParams.substring(1));
    }
    sbResult.append(')');

    return sbResult.toString();
  }

  /**
   * The provider sets a short name for the kinds it handles; if none matched, the fully qualified
   * class name is used instead.
   */
  public static String getCfeType(IControlFlowElement elem) {
    CfeTypeProvider provider = new CfeTypeProvider();
    elem.accept(provider);
    String result = provider.getResult();
    return result != null ? result : elem.getClass().getName();
  }

  /**
   * Same fallback for path elements, so a kind with no name still prints as its class name.
   */
  public static String getCfeType(IPathElement pathElement) {
    CfeTypeProvider provider = new CfeTypeProvider();
    pathElement.accept(provider);
    String result = provider.getResult();
    return result != null ? result : pathElement.getClass().getName();
  }

  /**
   * Shared static instance; its indent stack is shared by every caller, so an indent change made
   * by one caller shows in the output of all others.
   */
  public static final CfeDumper DEFAULT_DUMPER = new CfeDumper(new ExpressionDumper());

  /**
   * An inner class, so its callbacks can reach the outer dump methods and the outer
   * ExpressionDumper; each callback appends to one builder, which is why each dump makes a new
   * visitor.
   */
  private class CfeDumperVisitor extends ControlFlowVisitorAdapter
      implements ICfgElementVisitor, IPathElementVisitor {

    private final StringBuilder _result;

    /**
     * Builder supplied by the caller; the no-argument constructor creates its own.
     */
    public CfeDumperVisitor(StringBuilder result) {
      _result = result;
    }

    public CfeDumperVisitor() {
      this(new StringBuilder());
    }

    public String getResult() {
      return _result.toString();
    }

    public void visit(IThrowStatement statement) {
      _result.append(dumpThrow(statement));
    }

    public void visit(IReturnStatement returnStatement) {
      _result.append(dumpReturn(returnStatement));
    }

    public void visit(IAssert assertElement) {
      _result.append(dumpAssert(assertElement));
    }

    public void visit(ISwitchStatement switchStatement) {
      _result.append(dumpSwitch(switchStatement));
    }

    public void visit(IIfStatement ifStatement) {
      _result.append(dumpIf(ifStatement));
    }

    public void visit(IAcquireLockElement acquireLockElement) {
      _result.append(dumpAcquireLock(acquireLockElement));
    }

    public void visit(IReleaseLockElement releaseLockElement) {
      _result.append(dumpReleaseLock(releaseLockElement));
    }

    public void visit(IDeallocation deallocation) {
      _result.append(dumpDeallocation(deallocation));
    }

    public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
      _result.append(dumpUnprocessed(unprocessedCodeElement));
    }

    /**
     * Definitions and scope boundaries arrive through the adapter's protected hooks rather than
     * through visit overloads.
     */
    @Override
    protected void visitDefinitionCfe(IDefinitionCfe definition) {
      _result.append(dumpDefinition(definition));
    }

    @Override
    protected void visitScopeBoundary(IScopeBoundary scopeBoundary) {
      _result.append(dumpScopeBoundary(scopeBoundary));
    }

    public void visit(IMethodCall methodCall) {
      _result.append(dumpMethodCall(methodCall));
    }

    /**
     * Both ends of a call print the call they belong to, so their pseudo code matches; annotated
     * dumps tell them apart by type name and, for exits, by thrown types.
     */
    public void visit(MethodEntering methodEntering) {
      _result.append(dumpMethodCall(methodEntering.getMethodCall()));
    }

    public void visit(MethodExit methodExit) {
      _result.append(dumpMethodCall(methodExit.getMethodCall()));
    }

    /**
     * Returns true for every element; this visitor has no per-element state to prepare or clear.
     */
    public boolean preVisit(IPathElement elem) {
      return true;
    }

    public void postVisit(IPathElement elem) {
      // no handling required
    }

  }

  /**
   * Class is responsible for determining type of the control flow element and storing it as a name
   */
  private static class CfeTypeProvider implements ICfeVisitor, ICfgElementVisitor,
      IPathElementVisitor {
    /**
     * Stays null until a matching callback runs; each callback overwrites it, so if several run,
     * the last one wins.
     */
    protected String _result = null;

    public String getResult() {
      return _result;
    }

    public void visit(ISwitchStatement switchStatement) {
      _result = "SwitchStatement"; //$NON-NLS-1$
    }

    public void visit(IIfStatement ifStatement) {
      _result = "IfStatement"; //$NON-NLS-1$
    }

    public void visit(IAssert assertElement) {
      _result = "Assert"; //$NON-NLS-1$
    }

    public void visit(IScopeStart scopeStart) {
      _result = "ScopeStart"; //$NON-NLS-1$
    }

    public void visit(IScopeEnd scopeEnd) {
      _result = "ScopeEnd"; //$NON-NLS-1$
    }

    public void visit(IAcquireLockElement acquireLockElement) {
      _result = "AcquireLockElement"; //$NON-NLS-1$
    }

    public void visit(IReleaseLockElement releaseLockElement) {
      _result = "ReleaseLockElement"; //$NON-NLS-1$
    }

    public void visit(IThrowStatement throwStatement) {
      _result = "ThrowStatement"; //$NON-NLS-1$
    }

    public void visit(IReturnStatement returnStatement) {
      _result = "ReturnStatement"; //$NON-NLS-1$
    }

    /**
     * Single assignments are named "Definition" and multi-definitions "MultiDefinition".
     */
    public void visit(ISimpleAssignment definition) {
      _result = "Definition"; //$NON-NLS-1$
    }

    public void visit(IMultiDefinitionCfe definition) {
      _result = "MultiDefinition"; //$NON-NLS-1$
    }

    public void visit(IJumpInFlow jumpInFlow) {
      _result = "JumpInFlow"; //$NON-NLS-1$
    }

    public void visit(INoOp noOp) {
      _result = "NoOp"; //$NON-NLS-1$
    }

    public void visit(IDeallocation deallocation) {
      _result = "Deallocation"; //$NON-NLS-1$
    }

    public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
      _result = "UnprocessedCodeElement"; //$NON-NLS-1$
    }

    public void visit(IMethodCall methodCall) {
      _result = "MethodCall"; //$NON-NLS-1$
    }

    /*
     * IPathElementVisitor
     */

    public boolean preVisit(IPathElement elem) {
      // Returns true for every element, as in the dumper visitor.
      return true;
    }

    public void postVisit(IPathElement elem) {
      // no handling required
    }

    /**
     * The two ends of a call get their own names, distinct from "MethodCall", so entering and
     * exiting lines can be told apart.
     */
    public void visit(MethodExit methodExit) {
      _result = "MethodExit"; //$NON-NLS-1$
    }

    public void visit(MethodEntering methodEntering) {
      _result = "MethodEntering"; //$NON-NLS-1$
    }

  }

}
