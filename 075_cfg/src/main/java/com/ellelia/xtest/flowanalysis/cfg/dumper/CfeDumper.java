/*
 * Renders control flow elements and path elements as one-line pseudo-code text for diagnostic
 * output. A private visitor picks a formatter for each element kind, and the formatters hand
 * expression text to the injected ExpressionDumper. A second visitor supplies a short kind label.
 * The annotated forms wrap that text with marks, indent, kind label, id, flags, method-call
 * details and a source reference line. The indentation is a stack of tab strings that persists
 * between calls, so callers that nest output must pair increaseIndentLevel with
 * decreaseIndentLevel.
 */
package com.ellelia.xtest.flowanalysis.cfg.dumper;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.INoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ControlFlowVisitorAdapter;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfeVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelMethod;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Dumper for Control Flow Elements presented via convenient interfaces.
 */
public class CfeDumper
{
  /**
   * Stack of indent strings, one per level. The bottom entry is a single tab and each higher entry
   * adds one more tab, so level 2 maps to three tabs. The top entry is the current indent.
   */
  private final ArrayList<String> _indent = new ArrayList<>();
  private final ExpressionDumper _expressionDumper;

  public CfeDumper(ExpressionDumper expressionDumper)
  {
    _expressionDumper = expressionDumper;
    // Seeds the stack with its base entry; getIndent reads the last entry and would have nothing
    // to read on an empty list.
    resetIndentLevel();
  }

  /**
   * Clears the stack and restores the single base entry, returning to level 0 with one tab of
   * indent.
   */
  public void resetIndentLevel() {
    _indent.clear();
    _indent.add("\t");
  }

  public String getIndent() {
    return _indent.get(_indent.size() -1);
  }

  /**
   * Counts only the entries above the base, so right after a reset this is 0 even though the
   * indent is one tab.
   */
  public int getIndentLevel() {
    return _indent.size() - 1;
  }

  /**
   * Builds the new entry from the current top, so each level is exactly one tab deeper than the
   * level below it.
   */
  public void increaseIndentLevel() {
    _indent.add(getIndent() + "\t");
  }

  /**
   * Must be balanced by an earlier increaseIndentLevel. The base entry pushed by resetIndentLevel
   * is what getIndent reads at level 0.
   */
  public void decreaseIndentLevel() {
    _indent.remove(_indent.size() -1);
  }

  /**
   * Same as the three-argument form, with a comma between entries.
   */
  public void dumpCollection(Collection<? extends IPathElement> elements, StringBuilder result)
  {
    dumpCollection(elements, result, ",");
  }

  public void dumpCollection(Collection<? extends IPathElement> elements, StringBuilder result, String splitter)
  {
    // The flag puts the splitter only between elements: three elements give "a,b,c" with two
    // splitters, and an empty collection appends nothing. Each entry is the full annotated form,
    // so it carries marks, the current indent and its own source line.
    boolean addComma = false;

    for(IPathElement element : elements) {
      if (addComma) {
        result.append(splitter);
      }
      else {
        addComma = true;
      }

      result.append(dumpAnnotated(element));
    }
  }


  public String dumpCollection(Collection<? extends IPathElement> elements)
  {
    StringBuilder result = new StringBuilder();
    dumpCollection(elements, result);
    return result.toString();
  }

  /**
   * Generates textual representation of CFE.
   *
   * @param element CFE to dump
   * @return Textual representation of CFE
   */
  public String dump(IControlFlowElement element) {
    // A fresh visitor per call keeps each dump's buffer separate, so the dumper holds no per-dump
    // text apart from the indent stack.
    CfeDumperVisitor visitor = new CfeDumperVisitor();
    element.accept(visitor);
    return visitor.getResult();
  }

  /**
   * Generates textual representation of CFE.
   *
   * @param pathElement CFE to dump
   * @return Textual representation of CFE
   */
  public String dump(IPathElement pathElement)
  {
    CfeDumperVisitor visitor = new CfeDumperVisitor();
    pathElement.accept(visitor);
    return visitor.getResult();
  }

  /**
   * Generates textual representation of the CFE with additional description. In addition to the basic representation the
   * generated string contains information like: type id and flags.
   *
   * @see CfeDumper#dump(IControlFlowElement)
   */
  public final String dumpAnnotated(IControlFlowElement element)
  {

    // This form passes no extra info, no marks and no indent, so only the path element forms are
    // indented.
    return annotate(element, dump(element), "", getCfeType(element), element.getId(), "", "");
  }

  public final String dumpAnnotated(IPathElement pathElement)
  {
    return dumpAnnotated(pathElement, "");
  }

  /**
   * The first mark is 'E' when UPathElement reports the element as throwing, otherwise '.',
   * followed by the caller's marks; for example, marks "*" on a throwing element give "E*". The
   * flags and source location come from the underlying CFG element, not from the path element.
   */
  public final String dumpAnnotated(IPathElement pathElement, String marks)
  {
    StringBuilder marksBuilder = new StringBuilder();
    marksBuilder.append(UPathElement.isThrowingException(pathElement)? 'E' : '.');
    marksBuilder.append(marks);

    String extraInfo = "";
    // Only method call path elements get the target, penalty and thrown-type details.
    if (pathElement instanceof MethodCallPathElement) {
      extraInfo = dumpMethodCallPathElement((MethodCallPathElement)pathElement);
    }

    return annotate(pathElement.getCfgElement(), dump(pathElement), extraInfo, getCfeType(pathElement),
      pathElement.getId(), marksBuilder.toString(), getIndent());
  }

  /**
   * Produces marks, indent, "[type] (pseudo-code, id=N, flags="...", extra)", then a line break, a
   * dash, the indent and the source reference. The pseudo-code, flags and extra parts are each
   * left out when empty or zero. For example, a return with no value and no flags gives
   * "[ReturnStatement] (id=7)". sExtraInfo must not be null, because its length is read directly.
   */
  private static String annotate(IControlFlowElement element, String sPseudoCode, String sExtraInfo, String sCfeType, int id, String marks, String indent)
  {
    StringBuilder sbResult = new StringBuilder();
    sbResult.append(marks);
    sbResult.append(indent);
    sbResult.append('[').append(sCfeType).append("] (");

    // Skipping an empty pseudo-code avoids a leading ", " before "id=".
    if(null != sPseudoCode && sPseudoCode.length() > 0) {
      sbResult.append(sPseudoCode).append(", ");
    }

    sbResult.append("id=");
    sbResult.append(id);
    // Flags are printed only when nonzero, in the text form that UCfeFlags produces for the bit
    // set.
    long flags = element.getFlags();
    if (0 != flags) {
      sbResult.append(", flags=");
      sbResult.append("\"");
      sbResult.append(UCfeFlags.getFlagsPresentation(flags));
      sbResult.append("\"");
    }

    if (sExtraInfo.length() > 0) {
      sbResult.append(", ").append(sExtraInfo);
    }
    sbResult.append(')');
    SourceLocation sourceLocation = element.getSourceLocation();
    appendSourceLocation(sbResult, sourceLocation, indent);

    // Without a location, the full name of the method owning the element's graph is appended
    // instead. This needs element.getCfg() to return a graph.
    if (sourceLocation == null) {
      sbResult.append(", graph: ");
      sbResult.append(UModelMethod.getFullMethodName(element.getCfg().getMethod(), false));
    }
    return sbResult.toString();
  }

  /**
   * An unknown target prints "target=[UNKNOWN]" with no penalty. Otherwise a nonzero penalty comes
   * first, then the full name and, if it differs, the signature. For example, penalty 2 with a
   * name equal to its signature gives "penalty=2, target=[name]". Thrown types follow only when
   * dumpThrownTypes returns non-null, which it does for MethodExit elements with a non-empty list.
   */
  private static String dumpMethodCallPathElement(MethodCallPathElement methodCallPathElement)
  {
    StringBuilder sbProperties = new StringBuilder();
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    if(null == targetMethod) {
      sbProperties.append("target=[UNKNOWN]");
    }
    else {
      int penalty = methodCallPathElement.getPenalty();
      if(0 != penalty) {
        sbProperties.append("penalty=");
        sbProperties.append(penalty);
        sbProperties.append(", ");
      }

      sbProperties.append("target=[");
      String fullMethodName = UModelMethod.getFullMethodName(targetMethod, true);
      sbProperties.append(fullMethodName);
      String signature = targetMethod.getSignature();
      // The signature is shown only when it adds something beyond the full method name.
      if(!fullMethodName.equals(signature)) {
        sbProperties.append(", ");
        sbProperties.append(signature);
      }
      sbProperties.append(']');
    }

    String thrownTypes = dumpThrownTypes(methodCallPathElement);
    if(null != thrownTypes) {
      sbProperties.append(", ").append("throws ").append(thrownTypes);
    }

    return sbProperties.toString();
  }

  /**
   * Public form with no indent before the source reference.
   */
  public static void appendSourceLocation(StringBuilder sbResult, SourceLocation sourceLocation)
  {
    appendSourceLocation(sbResult, sourceLocation, "");
  }

  private static void appendSourceLocation(StringBuilder sbResult, SourceLocation sourceLocation, String indent)
  {
    // The reference goes on its own line, led by a dash and the indent so it lines up under the
    // annotated line. getAnnotatedSourceReference is called even when the location is null.
    sbResult.append(IStringConstants.LINE_SEPARATOR).append('-').append(indent).append(SourceUtil.getAnnotatedSourceReference(sourceLocation));
    // Raw line and offset ranges are added only for a non-null location and only when the JVM
    // system property fa-logSrcRng is "true", which Boolean.getBoolean checks ignoring case.
    if(sourceLocation != null && Boolean.getBoolean("fa-logSrcRng")) {
      sbResult.append(" [start line:").append(sourceLocation.getStartLine()).append(", start offset:")
        .append(sourceLocation.getStartLineOffset()).append(", end line:").append(sourceLocation.getEndLine())
        .append(", end offset:").append(sourceLocation.getEndLineOffset()).append(']');
    }
  }

  private String dumpDeallocation(IDeallocation deallocation)
  {
    return "delete " + _expressionDumper.dump(deallocation.getDeallocatedObject());
  }

  /**
   * Writes the defined variables joined by commas with no spaces, then the right-hand side from
   * processRightHandSide, which supplies its own operator. For example, variables a and b with a
   * plain defining expression x give "a,b=x".
   */
  private String dumpDefinition(IDefinition definition)
  {
    StringBuilder sb = new StringBuilder();
    ILValue[] definedVariables = definition.getDefinedVariables();
    for(int i = 0; i < definedVariables.length; i++) {
      if(i != 0) {
        sb.append(',');
      }
      sb.append(_expressionDumper.dumpLValue(definedVariables[i]));
    }
    sb.append(processRightHandSide(definition.getDefiningExpression()));
    return sb.toString();
  }

  /**
   * Calls that define a variable go through dumpDefinition, whose right-hand side formats a method
   * call expression with internalDumpMethodCall. Calls without a defined variable print only the
   * call.
   */
  protected String dumpMethodCall(IMethodCall methodCall)
  {
    if(null != methodCall.getDefinedVariable()) {
      return dumpDefinition(methodCall);
    }
    return internalDumpMethodCall(methodCall);
  }

  /**
   * The format is "kind=<label> unprocessed <description>". An unrecognised kind makes this throw
   * through dumpUnprocessedElementKind.
   */
  private static String dumpUnprocessed(IUnprocessedCodeElement element)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("kind=").append(dumpUnprocessedElementKind(element));
    sb.append(" unprocessed ").append(element.getDescription());

    return sb.toString();
  }

  /**
   * Only kinds 2 and 1 have labels. Any other value throws ParasoftRuntimeException, which
   * propagates out of dump and all the annotated forms.
   */
  public static String dumpUnprocessedElementKind(IUnprocessedCodeElement element)
  {
    int kind = element.getKind();

    if (kind == 2)
    {
      return "asm";
    }
    else if (kind == 1)
    {
      return "unknown";
    }
    else
    {
      throw new ParasoftRuntimeException("Error dumping unprocessed element kind: " + kind);
    }
  }

  /**
   * Returns null, not an empty string, when the element is not a MethodExit or lists no thrown
   * types, so callers test for null. Type names are joined with ", ".
   */
  public static String dumpThrownTypes(IPathElement element)
  {
    if (element instanceof MethodExit)
    {
      MethodExit methodExit = (MethodExit)element;
      IModelGeneralType[] aThrownTypes = methodExit.getThrownTypes();

      if (aThrownTypes.length > 0)
      {
        return UString.concatenate(UModelGeneralType.getTypesNames(aThrownTypes), ", ");
      }
    }

    return null;
  }

  private String dumpThrow(IThrowStatement element)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("throw ").append(_expressionDumper.dump(element.getThrownValue()));
    return sb.toString();
  }

  /**
   * A return without a value yields an empty string, so the annotated form shows no pseudo-code
   * for it. Otherwise the result is "return v".
   */
  private String dumpReturn(IReturnStatement element)
  {
    ISimpleExpression returnedValue = element.getReturnedValue();

    if(null == returnedValue) {
      return "";
    }

    StringBuilder sb = new StringBuilder("return");
    sb.append(' ').append(_expressionDumper.dump(returnedValue));

    return sb.toString();
  }

  private String dumpAcquireLock(IAcquireLockElement element)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("lock ").append(_expressionDumper.dump(element.getLocked()));
    return sb.toString();
  }

  private String dumpReleaseLock(IReleaseLockElement element)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("unlock ").append(_expressionDumper.dump(element.getLocked()));
    return sb.toString();
  }

  private String dumpAssert(IAssert element)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("assert ").append(_expressionDumper.dump(element.getControlValue())).append(')');
    return sb.toString();
  }

  /**
   * Only the control value is shown; the branch targets do not appear in the text.
   */
  private String dumpIf(IIfStatement element)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("if ").append(_expressionDumper.dump(element.getControlValue()));
    return sb.toString();
  }

  private String dumpSwitch(ISwitchStatement element)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("switch ").append(_expressionDumper.dump(element.getControlValue()));
    return sb.toString();
  }

  /**
   * Lists the scope members, skipping this references and temporaries, as "{a,b}". Each accepted
   * member is written with a leading comma. Once the text passes 40 characters, "..." is added and
   * the loop stops. When no member passes the filter, the result is an empty string without
   * braces.
   */
  private String dumpScopeBoundary(IScopeBoundary element)
  {
    IScopedVariable[] aVariables = element.getScope().getMembers();
    StringBuilder sb = new StringBuilder();

    for(int i = 0; i < aVariables.length; i++) {
      if(!(aVariables[i] instanceof ThisReference) && !(aVariables[i] instanceof TemporaryVariable)) {
        sb.append(',').append(_expressionDumper.dumpLValue(aVariables[i]));
        if(sb.length() > 40) {
          sb.append("...");
          break;
        }
      }
    }

    if(0 == sb.length()) {
      return "";
    }

    // substring(1) drops the comma written before the first member.
    return '{' + sb.substring(1) + '}';
  }

  /**
   * For an assignment-kind binary operator, prints the operator's own text and then only the right
   * operand, values[1]. The left operand is not repeated because dumpDefinition has already
   * written the defined variables. Any other expression gets a plain '='.
   */
  private String processRightHandSide(IExpression expression)
  {
    if(expression instanceof BinaryOperatorExpression) {
      BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
      BinaryOperator operator = binaryExpression.getBinaryOperator();

      if(UOperator.isAssignOperator(operator)) {
        return operator.toString() + _expressionDumper.dump(binaryExpression.getValues()[1]);
      }
    }

    StringBuilder sbResult = new StringBuilder();
    sbResult.append('=');
    // Method calls are formatted here rather than by the expression dumper, so they take the
    // "target.name(args)" form.
    if (expression instanceof IMethodCall)
    {
      sbResult.append(internalDumpMethodCall((IMethodCall)expression));
    }
    else
    {
      sbResult.append(_expressionDumper.dump(expression));
    }
    return sbResult.toString();
  }

  /**
   * Produces "target.name(p1,p2)". The target prefix and its dot are omitted when the target is
   * null or dumps to empty text, and no parameters give "name()". The target method must be
   * non-null, because there is no unknown-target fallback here.
   */
  private String internalDumpMethodCall(IMethodCall methodCall)
  {
    StringBuilder sbResult = new StringBuilder();

    IExpression targetObject = methodCall.getTargetObject();
    if (targetObject != null) {
      String sTargetObjectValue = _expressionDumper.dump(targetObject);
      if(null != sTargetObjectValue && sTargetObjectValue.length() > 0) {
        sbResult.append(sTargetObjectValue).append('.');
      }
    }

    sbResult.append(methodCall.getTargetMethod().getName());
    sbResult.append('(');

    ISimpleExpression[] aParameters = methodCall.getParameters();

    if(aParameters.length > 0) {
      StringBuilder sbParams = new StringBuilder(aParameters.length * 3);
      for(int i = 0; i < aParameters.length; i++) {
        // Each parameter gets a leading comma, and substring(1) then drops the first one.
        sbParams.append(',').append(_expressionDumper.dump(aParameters[i]));
      }

      sbResult.append(sbParams.substring(1));
    }

    sbResult.append(')');

    return sbResult.toString();
  }

  /**
   * Falls back to the implementation class name when CfeTypeProvider sets no label for the
   * element, so unlisted kinds still print something.
   */
  public static String getCfeType(IControlFlowElement element)
  {
    CfeTypeProvider provider = new CfeTypeProvider();
    element.accept(provider);

    String result = provider.getResult();
    return result != null ? result : element.getClass().getName();
  }

  /**
   * Same label lookup and class-name fallback as the control flow element form, applied to path
   * elements.
   */
  public static String getCfeType(IPathElement pathElement)
  {
    CfeTypeProvider provider = new CfeTypeProvider();
    pathElement.accept(provider);
    String result = provider.getResult();
    return result != null ? result : pathElement.getClass().getName();
  }

  /**
   * Shared instance. Its indent stack is one mutable state for every caller that uses it.
   */
  public static final CfeDumper DEFAULT_DUMPER = new CfeDumper(new ExpressionDumper());

  /**
   * Inner class so it can call the enclosing dumper's formatters and its ExpressionDumper. Each
   * visit appends one formatted fragment to the buffer. Definitions and scope boundaries arrive
   * through the adapter's protected hooks rather than through per-type visit methods.
   */
  private class CfeDumperVisitor extends ControlFlowVisitorAdapter implements ICfgElementVisitor, IPathElementVisitor
  {
    private final StringBuilder _result;

    /**
     * The builder constructor lets output go into a caller-supplied buffer. The no-argument form
     * used by dump starts with an empty one.
     */
    public CfeDumperVisitor(StringBuilder result)
    {
      _result = result;
    }

    public CfeDumperVisitor()
    {
      this(new StringBuilder());
    }


    public String getResult()
    {
      return _result.toString();
    }

    /* ---- ICfeVisitor interface ---- */

    @Override
    public void visit(IThrowStatement statement)
    {
      _result.append(dumpThrow(statement));
    }

    @Override
    public void visit(IReturnStatement returnStatement)
    {
      _result.append(dumpReturn(returnStatement));
    }

    @Override
    public void visit(IAssert assertElement)
    {
      _result.append(dumpAssert(assertElement));
    }

    @Override
    public void visit(ISwitchStatement switchStatement)
    {
      _result.append(dumpSwitch(switchStatement));
    }

    @Override
    public void visit(IIfStatement ifStatement)
    {
      _result.append(dumpIf(ifStatement));
    }

    @Override
    public void visit(IAcquireLockElement acquireLockElement)
    {
      _result.append(dumpAcquireLock(acquireLockElement));
    }

    @Override
    public void visit(IReleaseLockElement releaseLockElement)
    {
      _result.append(dumpReleaseLock(releaseLockElement));
    }

    @Override
    public void visit(IDeallocation deallocation)
    {
      _result.append(dumpDeallocation(deallocation));
    }

    @Override
    public void visit(IUnprocessedCodeElement unprocessedCodeElement)
    {
      _result.append(dumpUnprocessed(unprocessedCodeElement));
    }

    @Override
    protected void visitDefinitionCfe(IDefinitionCfe definition)
    {
      _result.append(dumpDefinition(definition));
    }

    @Override
    protected void visitScopeBoundary(IScopeBoundary scopeBoundary)
    {
      _result.append(dumpScopeBoundary(scopeBoundary));
    }

    @Override
    public void visit(IMethodCall methodCall)
    {
      _result.append(dumpMethodCall(methodCall));
    }
    

    /* ---- IPathElementVisitor interface ---- */

    @Override
    public boolean preVisit(IPathElement element)
    {
      return true;
    }

    @Override
    public void postVisit(IPathElement element)
    {
    }

    /**
     * Entering and exit elements print the call they belong to, so both show the same text; only
     * the type label from CfeTypeProvider tells them apart.
     */
    @Override
    public void visit(MethodExit methodExit)
    {
      _result.append(dumpMethodCall(methodExit.getMethodCall()));
    }

    @Override
    public void visit(MethodEntering methodEntering)
    {
      _result.append(dumpMethodCall(methodEntering.getMethodCall()));
    }
  }

  /**
   * Maps each element kind to a fixed label, and ISimpleAssignment gets "Definition". The result
   * stays null for kinds without a visit here, and getCfeType replaces null with the class name.
   * The class is static because it uses no dumper state, and a new instance is made per lookup.
   */
  private static class CfeTypeProvider implements
  ICfeVisitor,
  ICfgElementVisitor,
  IPathElementVisitor
  {
    protected String _result = null;

    public String getResult()
    {
      return _result;
    }

    public CfeTypeProvider()
    {
    }

    /* ---- ICfeVisitor interface ---- */

    @Override
    public void visit(ISwitchStatement switchStatement)
    {
      _result = "SwitchStatement";
    }

    @Override
    public void visit(IIfStatement ifStatement)
    {
      _result = "IfStatement";
    }

    @Override
    public void visit(IAssert assertElement)
    {
      _result = "Assert";
    }

    @Override
    public void visit(IScopeStart scopeStart)
    {
      _result = "ScopeStart";
    }

    @Override
    public void visit(IScopeEnd scopeEnd)
    {
      _result = "ScopeEnd";
    }

    @Override
    public void visit(IAcquireLockElement acquireLockElement)
    {
      _result = "AcquireLockElement";
    }

    @Override
    public void visit(IReleaseLockElement releaseLockElement)
    {
      _result = "ReleaseLockElement";
    }

    @Override
    public void visit(IThrowStatement throwStatement)
    {
      _result = "ThrowStatement";
    }

    @Override
    public void visit(IReturnStatement returnStatement)
    {
      _result = "ReturnStatement";
    }

    @Override
    public void visit(ISimpleAssignment definition)
    {
      _result = "Definition";
    }

    @Override
    public void visit(IJumpInFlow jumpInFlow)
    {
      _result = "JumpInFlow";
    }

    @Override
    public void visit(INoOp noOp)
    {
      _result = "NoOp";
    }

    @Override
    public void visit(IDeallocation deallocation)
    {
      _result = "Deallocation";
    }

    @Override
    public void visit(IUnprocessedCodeElement unprocessedCodeElement)
    {
      _result = "UnprocessedCodeElement";
    }

    @Override
    public void visit(IMethodCall methodCall)
    {
      _result = "MethodCall";
    }

    /* ---- IPathElementVisitor interface ---- */

    @Override
    public boolean preVisit(IPathElement element)
    {
      return true;
    }

    @Override
    public void postVisit(IPathElement element)
    {
    }

    @Override
    public void visit(MethodExit methodExit)
    {
      _result = "MethodExit";
    }

    @Override
    public void visit(MethodEntering methodEntering)
    {
      _result = "MethodEntering";
    }
  }
}
