/*
 * Turns one control-flow graph into a DOM document whose root holds three sections: the graph's
 * elements, the exception blocks they sit in, and the variable scopes they refer to.
 * dumpGraphToXml first numbers every element of the graph. It then writes each element with its
 * links, source range, flags and distances. While it does so, the exception blocks, scopes and
 * global variables it meets are recorded in instance lists. Those lists are emitted afterwards, so
 * the dump order matters. All per-dump state lives in fields and is wiped in a finally block,
 * which is why the public entry is synchronized.
 */
package com.ellelia.xtest.flowanalysis.cfg.dumper;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITrySubordinateBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.MethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.LocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.iterator.CfgShortestWeightPathFinder;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphForwardAllIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.BackwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgFlags;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelMethod;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance may be reused for many graphs. Its collections are filled during a single dump and
 * emptied before the next, so calls must not overlap; dumpGraphToXml is synchronized for that
 * reason.
 */
@SuppressWarnings("ucd")
public class BasicCfgXmlDumper implements ICfgXmlDumper {

  /**
   * The flag is fixed for the lifetime of the dumper and only decides whether source references
   * carry the absolute file path.
   */
  public BasicCfgXmlDumper(boolean bDumpFile) {
    _bDumpFile = bDumpFile;
  }

  /**
   * Created fresh for every dump and deliberately left set after clear(), because dumpGraphToXml
   * returns it once the other state has been reset.
   */
  private Document _document = null;
  private Node _root = null;
  private ICfg _graph = null;
  /**
   * Scopes met while dumping, in order of first sighting; a scope's index in this list is the
   * localId and scopeRef written to the XML, so the list must only grow during a dump.
   */
  private final List<VariableVisibilityScope> _scopes = new ArrayList<>();
  /**
   * Global variables met inside values, collected so dumpCfg can list them under NonscopeVars
   * after all elements are written; insertion order keeps that listing in order of first use.
   */
  private final Set<GlobalVariable> _nonscopeVars = new LinkedHashSet<>();
  /**
   * Weighted shortest distances computed per dump in dumpCfg, read by setElementDistanceAttribute
   * for every element.
   */
  private CfgShortestWeightPathFinder _distanceFromTerminals;
  private CfgShortestWeightPathFinder _distanceFromLeader;
  /**
   * Exception blocks in order of first reference; as with scopes, the list index is the block's
   * localId and every blockRef, tryBlockRef, finallyBlockRef and containingBlock attribute.
   */
  private final List<IExceptionBlock> _exceptionBlocks = new ArrayList<>();
  /**
   * Identity map, so two distinct elements that happen to be equal still get separate ids; values
   * are the 0-based order of the graph's own iteration.
   */
  private final Map<IControlFlowElement,Integer> _cfe2id = new IdentityHashMap<>();
  /**
   * Renders lvalues as text and hands out per-dump local ids for temporary variables; the override
   * makes a this reference render as null instead of the inherited text.
   */
  private final LocalizedTmpVarDumper _lValueDumper = new LocalizedTmpVarDumper() {
    @Override
    protected String dumpThisReference( final ThisReference expression ){
      return null;
    }
  };

  /**
   * Orders unnamed lvalues by the local id the lvalue dumper assigns them, so temporaries list in
   * the order they were first numbered during the dump.
   */
  private final Comparator<ISimpleLValue> _idComparatorForUnnamedValueSymbol = new Comparator<ISimpleLValue>() {
    public int compare( final ISimpleLValue object1,
                        final ISimpleLValue object2 ){
      final int firstId = _lValueDumper.getLocalizedVariableId( object1 );
      final int secondId = _lValueDumper.getLocalizedVariableId( object2 );
      // id should be unique
      return firstId - secondId;
    }
  };

  /**
   * Puts named variables first, sorted by name, then unnamed ones sorted by local id; for example
   * members t#2, "b", t#0, "a" come out as a, b, t#0, t#2.
   */
  private final Comparator<ISimpleLValue> _comparatorForLocalVariable = new Comparator<ISimpleLValue>() {
    public int compare( final ISimpleLValue object1,
                        final ISimpleLValue object2 ){
      final boolean firstNotNamed = !( object1 instanceof INamedVariable );
      final boolean secondNotNamed = !( object2 instanceof INamedVariable );
      if( firstNotNamed && secondNotNamed ) {
        return _idComparatorForUnnamedValueSymbol.compare( object1, object2 );
      }
      else if( !firstNotNamed && !secondNotNamed ) {
        return NameComparatorForNamedVariable.INSTANCE.compare( (INamedVariable)object1,
                                                                (INamedVariable)object2 );
      }
      else {
        // only one of the values is not a named value symbol
        // unnamed symbols shall be placed after the named ones
        return firstNotNamed ? 1 : -1;
      }
    }
  };

  /**
   * Read only in createElementForSourceLocation.
   */
  private final boolean _bDumpFile;

  /**
   * Dumps the graph in a fixed order: elements, then exception blocks, then scopes. Each later
   * stage consumes what the earlier ones registered, so the calls cannot be reordered. The meter
   * and clear() run even if dumping throws, and then no document is returned.
   */
  public synchronized Document dumpGraphToXml( final ICfg graph )
    throws XMLException, FatalGraphCreationException
  {
    _DUMP_XML_METER.start();
    _graph = graph;
    try {
      // Builds a new document with a CfgBundle root, so earlier results returned to callers are
      // not touched.
      initializeDumping( ELEMENT_ROOT );
      dumpCfg();
      dumpExceptionBlocks();
      dumpScopes();
    }
    finally {
      // Resets the collections so no ids from this graph leak into the next dump; _document itself
      // survives so it can be returned.
      clear();
      _DUMP_XML_METER.stop();
    }
    // After a successful dump, _document is the document built for this graph, even though every
    // other field was just cleared.
    return _document;
  }

  private final void initializeDumping( final String sRootElement ) throws XMLException {
    _document = XMLUtil.getCleanXmlDocument();
    _root = _document.createElement( sRootElement );
    _document.appendChild( _root );
  }

  /**
   * Empties every per-dump collection and the lvalue dumper's id numbering; distance providers and
   * _graph are simply overwritten by the next dump.
   */
  private void clear(){
    _nonscopeVars.clear();
    _scopes.clear();
    _exceptionBlocks.clear();
    _cfe2id.clear();
    _lValueDumper.clear();
  }

  /**
   * Returns the scope's list position, appending it on first use, so ids are dense and stable: the
   * first scope seen is 0, the next new one 1, and a repeat returns its earlier index. Lookup uses
   * equals through indexOf, not identity.
   */
  private int getScopeLocalId( final VariableVisibilityScope scope ){
    int scopeIndex = _scopes.indexOf( scope );
    if( scopeIndex == -1 ) {
      _scopes.add( scope );
      scopeIndex = _scopes.indexOf( scope );
    }
    return scopeIndex;
  }

  private void addScope( final VariableVisibilityScope scope ){
    getScopeLocalId( scope );
  }

  /**
   * Same registration scheme as for scopes. Every block referenced from an element or another
   * block gets a position here, and dumpExceptionBlocks later writes exactly those blocks.
   */
  private int getExceptionBlockLocalId( final IExceptionBlock exceptionBlock ){
    int blockIndex = _exceptionBlocks.indexOf( exceptionBlock );
    if( blockIndex == -1 ) {
      _exceptionBlocks.add( exceptionBlock );
      blockIndex = _exceptionBlocks.indexOf( exceptionBlock );
    }
    return blockIndex;
  }

  /**
   * Numbers elements in the graph's own iteration order, for example A, B, C become 0, 1, 2. Must
   * run before any element or reference is written, since getCfeId fails for unnumbered elements.
   */
  private void assignIdsToGraphElements(){
    _cfe2id.clear();
    for( final IControlFlowElement element: _graph ) {
      _cfe2id.put( element, UInteger.get( _cfe2id.size() ) );
    }
  }

  /**
   * Returns the dump-local number as text. An element reached through a link but absent from the
   * graph's iteration has no number and aborts the whole dump with an exception.
   */
  protected final String getCfeId( final IControlFlowElement element ) throws FatalGraphCreationException {
    final Integer id = _cfe2id.get( element );
    if( id != null ) {
      return id.toString();
    }
    throw new FatalGraphCreationException(
      "id requested for not registered flow element (probably CFG has inconsistent links between elements" );
  }

  protected final Element createElement( final Node parent,
                                         final String sElementName ){
    final Element newElement = _document.createElement( sElementName );
    parent.appendChild( newElement );
    return newElement;
  }

  /**
   * Picks the XML shape by the first matching interface in this chain, so an element implementing
   * several, such as an assignment that is also a method call, is written as the earlier kind. An
   * element matching none aborts the dump.
   */
  protected Element createElementForCfe( final Node parent,
                                         final IControlFlowElement cfe )
    throws FatalGraphCreationException
  {
    final Element result;
    // The plain ISimpleFlowElement branch near the end works as a fallback for elements without
    // payload, so more specific interfaces must stay above it.
    if( cfe instanceof ISimpleAssignment ) {
      result = createElementForDefinitionCfe( parent, (ISimpleAssignment)cfe );
    }
    else if( cfe instanceof IIfStatement ) {
      result = createElementForIfStatement( parent, (IIfStatement)cfe );
    }
    else if( cfe instanceof IMethodCall ) {
      result = createElementForMethodCall( parent, (IMethodCall)cfe );
    }
    else if( cfe instanceof IReturnStatement ) {
      result = createElementForReturnStatement( parent, (IReturnStatement)cfe );
    }
    else if( cfe instanceof IAssert ) {
      result = createElementForAssert( parent, (IAssert)cfe );
    }
    else if( cfe instanceof ISwitchStatement ) {
      result = createElementForSwitchStatement( parent, (ISwitchStatement)cfe );
    }
    else if( cfe instanceof IThrowStatement ) {
      result = createElementForThrowStatement( parent, (IThrowStatement)cfe );
    }
    else if( cfe instanceof IAcquireLockElement ) {
      result = createElement( parent, CfeDumper.getCfeType( cfe ) );
      addExpressionElement( result, ( (IAcquireLockElement)cfe ).getLocked() );
    }
    else if( cfe instanceof IReleaseLockElement ) {
      result = createElement( parent, CfeDumper.getCfeType( cfe ) );
      addExpressionElement( result, ( (IReleaseLockElement)cfe ).getLocked() );
    }
    else if( cfe instanceof IUnprocessedCodeElement ) {
      result = createElementForUnprocessedCodeElement( parent, (IUnprocessedCodeElement)cfe );
    }
    else if( cfe instanceof IDeallocation ) {
      result = createElement( parent, CfeDumper.getCfeType( cfe ) );
      createElementForValue( result, ( (IDeallocation)cfe ).getDeallocatedObject() );
    }
    else if( cfe instanceof ISimpleFlowElement ) {
      result = createElement( parent, CfeDumper.getCfeType( cfe ) );
    }
    else {
      throw new FatalGraphCreationException( "Unexpected CFE encountered." );
    }

    // Every element, whatever its kind, then gets the same trailing children (Next, Prev,
    // SourceRef) and the common attributes.
    createElementForNext( result, cfe );
    createElementForPrev( result, cfe );
    createElementForSourceLocation( result, cfe.getSourceLocation() );

    setElementIdAttribute( result, cfe );
    setElementFlagsAttribute( result, cfe );
    setElementDistanceAttribute( result, cfe );
    // Passing the containing block here registers it in _exceptionBlocks, which is how blocks
    // reach the ExceptionBlocks section later.
    setElementContainingBlockRefAttribute( result, cfe.getContainingBlock() );

    return result;
  }

  protected Element createElementForReturnStatement( final Node parent,
                                                     final IReturnStatement returnElement )
    throws FatalGraphCreationException
  {
    final Element returnStatementNode = createElement( parent, ELEMENT_RETURN );

    final ISimpleExpression returnedValue = returnElement.getReturnedValue();
    if( returnedValue != null ) {
      createElementForValue( returnStatementNode, returnedValue );
    }
    return returnStatementNode;
  }

  protected Element createElementForAssert( final Node parent,
                                            final IAssert assertElement )
    throws FatalGraphCreationException
  {
    final Element assertNode = createElement( parent, ELEMENT_ASSERT );
    processConditionalElement( assertNode, assertElement );
    return assertNode;
  }

  protected Element createElementForThrowStatement( final Node parent,
                                                    final IThrowStatement throwElement )
    throws FatalGraphCreationException
  {
    final Element throwStatementNode = createElement( parent, ELEMENT_THROW );
    createElementForValue( throwStatementNode, throwElement.getThrownValue() );
    return throwStatementNode;
  }

  protected Element createElementForDefinitionCfe( final Node parent,
                                                   final ISimpleAssignment definitionCfe )
    throws FatalGraphCreationException
  {
    final Element definitionNode = createElement( parent, ELEMENT_DEFINITION );
    createElementForDefinition( definitionNode, definitionCfe );
    return definitionNode;
  }

  protected void createElementForDefinition( final Element parent,
                                             final IDefinition definition )
    throws FatalGraphCreationException
  {
    final IExpression definingExpression = definition.getDefiningExpression();
    final Element definedVarNode = createElement( parent, ELEMENT_DEFINED_VAR );
    for( final ILValue definedVariable: definition.getDefinedVariables() ) {
      createElementForValue( definedVarNode, definedVariable );
    }
    final Element definingExpressionNode = createElement( parent, ELEMENT_DEFINING_EXPRESSION );
    addExpressionElement( definingExpressionNode, definingExpression );
  }

  /**
   * Writes the expression's kind into type: CFE kind names for expressions that are flow elements,
   * otherwise the simple class name. It then adds an operator or method name when applicable, the
   * operand values, the type operand of type operators and the value provider of allocations.
   */
  private void addExpressionElement( final Element definingExpressionNode,
                                     final IExpression definingExpression )
    throws FatalGraphCreationException
  {
    String sType;
    if( definingExpression instanceof IControlFlowElement ) {
      sType = CfeDumper.getCfeType( (IControlFlowElement)definingExpression );
    }
    else {
      sType = extractClassName( definingExpression.getClass() );
    }
    setAttribute( definingExpressionNode, ATTR_TYPE, sType );
    // Operator and method-call attributes are exclusive, since an expression is checked as an
    // operator expression first.
    if( definingExpression instanceof OperatorExpression ) {
      setAttribute( definingExpressionNode,
                    ATTR_OPERATOR,
                    ( (OperatorExpression)definingExpression ).getOperator().getPresentationId() );
    }
    else if( definingExpression instanceof IMethodCall ) {
      setAttribute( definingExpressionNode,
                    ATTR_METHOD_CALL,
                    ( (IMethodCall)definingExpression ).getTargetMethod().getName() );
    }

    // The Values child is omitted when the expression has no operand values, because
    // appendValueList writes nothing for an empty array.
    appendValueList( definingExpressionNode, definingExpression.getValues(), ELEMENT_VALUES );
    if( definingExpression instanceof TypeOperatorExpression ) {
      final Element typeOperandNode = createElement( definingExpressionNode, ELEMENT_TYPE_OPERAND );
      final TypeOperatorExpression typeOperator = (TypeOperatorExpression)definingExpression;
      createElementForGeneralType( typeOperandNode, typeOperator.getTypeOperand() );
    }
    if( definingExpression instanceof AllocationExpression ) {
      final IValueProvider valueProvider = ( (AllocationExpression)definingExpression ).getValueProvider();
      if( valueProvider != null ) {
        final Element node = createElement( definingExpressionNode, ELEMENT_ALLOCATION );
        setAttribute( node, ATTR_VALUE_PROVIDER, valueProvider.toString() );
      }
    }
  }

  /**
   * Class.toString() yields text like "class com.a.Outer$Inner". The part after the last dot is
   * taken and cut at the first '$', giving "Outer", so nested and anonymous classes are reported
   * by their outermost class name.
   */
  private static String extractClassName( final Class<?> clazz ){
    String className = clazz.toString();
    final int start = className.lastIndexOf( '.' ) + 1;
    final int end = className.indexOf( '$', start );
    if( end == -1 ) {
      className = className.substring( start );
    }
    else {
      className = className.substring( start, end );
    }
    return className;
  }

  /**
   * ref holds the target method's full name. A call that assigns its result is written as a
   * definition, with DefinedVariable and DefiningExpression children and the call itself as the
   * expression. A call without a result instead lists its arguments in order under Parameters.
   */
  protected Element createElementForMethodCall( final Node parent,
                                                final IMethodCall methodCallElement )
    throws FatalGraphCreationException
  {
    final Element methodCallNode = createElement( parent, ELEMENT_METHOD_CALL );
    setAttribute( methodCallNode,
                  ATTR_REF,
                  UModelMethod.getFullMethodName( methodCallElement.getTargetMethod(), false ) );

    final ITyped targetObject = methodCallElement.getTargetObject();
    if( targetObject != null ) {
      final Element targetObjectNode = createElement( methodCallNode, ELEMENT_TARGET_OBJECT );
      createElementForValue( targetObjectNode, targetObject );
    }

    // In the defining branch no separate Parameters element is written; the operands appear as
    // Values inside DefiningExpression.
    if( methodCallElement.getDefinedVariable() != null ) {
      createElementForDefinition( methodCallNode, methodCallElement );
    }
    else {
      final ISimpleExpression[] aParameterValues = methodCallElement.getParameters();
      appendValueList( methodCallNode, aParameterValues, ELEMENT_PARAMETERS );
    }

    return methodCallNode;
  }

  protected Element createElementForUnprocessedCodeElement( final Node parent,
                                                            final IUnprocessedCodeElement element ){
    final Element xmlElement = createElement( parent, ELEMENT_UNPROCESSED_CODE_ELEMENT );
    final Element description = createElement( xmlElement, ELEMENT_DESCRIPTION );
    setAttribute( description, ATTR_TYPE, CfeDumper.dumpUnprocessedElementKind( element ) );
    setAttribute( description, ATTR_VALUE, element.getDescription() );
    return xmlElement;
  }

  /**
   * Skips null values entirely, so optional data leaves no empty attribute. Runs of CR and LF are
   * collapsed to one space, e.g. "a\r\n\nb" becomes "a b", keeping attribute text single-line.
   */
  private static void setAttribute( final Element description,
                                    final String name,
                                    final String value ){
    if( value != null ) {
      description.setAttribute( name, _ENDLINE_PATTERN.matcher( value ).replaceAll( " " ) );
    }
  }

  /**
   * One or more consecutive carriage returns or line feeds, matched as a single run.
   */
  private static final Pattern _ENDLINE_PATTERN = Pattern.compile( "[\r\n]+" );

  private static final String ELEMENT_UNKNOWN_TYPED_VALUE = "UnknownTypedValue";
  private static final String ELEMENT_UNPROCESSED_CODE_ELEMENT = "UnprocessedCodeElement";
  private static final String ELEMENT_DESCRIPTION = "Description";
  private static final String ELEMENT_ROOT = "CfgBundle";
  private static final String ELEMENT_CFG = "Cfg";
  private static final String ELEMENT_CFE = "Cfe";
  private static final String ELEMENT_EXCEPTION = "Exception";
  private static final String ELEMENT_VARIABLES = "Variables";
  private static final String ELEMENT_VAR = "Var";
  private static final String ELEMENT_GLOBAL_VAR = "GlobalVariable";
  private static final String ELEMENT_TMP_VAR = "TmpVar";
  private static final String ELEMENT_METHOD = "Method";
  private static final String ELEMENT_LEADER = "Leader";
  private static final String ELEMENT_TERMINALS = "Terminals";
  private static final String ELEMENT_FIRST_LINE = "FirstLine";
  private static final String ELEMENT_CAUGHTS = "CaughtExceptions";
  private static final String ELEMENT_ELEMENTS = "Elements";
  private static final String ELEMENT_IF = "If";
  private static final String ELEMENT_CONTROL_VALUE = "ControlValue";
  private static final String ELEMENT_THEN = "Then";
  private static final String ELEMENT_ELSE = "Else";
  private static final String ELEMENT_SWITCH = "Switch";
  private static final String ELEMENT_CASE = "Case";
  private static final String ELEMENT_DEFAULT = "Default";
  private static final String ELEMENT_DEFINITION = "Definition";
  private static final String ELEMENT_ALLOCATION = "Allocation";
  private static final String ELEMENT_NEXT = "Next";
  private static final String ELEMENT_PREV = "Prev";
  private static final String ELEMENT_VALUES = "Values";
  private static final String ELEMENT_TYPE_OPERAND = "TypeOperand";
  private static final String ELEMENT_CONSTANT = "Constant";
  private static final String ELEMENT_NULL_REFERENCE = "Null";
  private static final String ELEMENT_THIS_REFERENCE = "This";
  private static final String ELEMENT_RETURN = "Return";
  private static final String ELEMENT_ASSERT = "Assert";
  private static final String ELEMENT_TARGET_OBJECT = "TargetObject";
  private static final String ELEMENT_PARAMETERS = "Parameters";
  private static final String ELEMENT_NONSCOPE_VARS = "NonscopeVars";
  private static final String ELEMENT_DEFINED_VAR = "DefinedVariable";
  private static final String ELEMENT_DEFINING_EXPRESSION = "DefiningExpression";
  private static final String ELEMENT_METHOD_CALL = "MethodCall";
  private static final String ELEMENT_THROW = "Throw";
  private static final String ELEMENT_SCOPE = "Scope";
  private static final String ELEMENT_SCOPES = "Scopes";
  private static final String ELEMENT_EXCEPTION_BLOCK = "Block";
  private static final String ELEMENT_EXCEPTION_BLOCKS = "ExceptionBlocks";
  private static final String ELEMENT_ENCLOSING_SCOPE = "EnclosingScope";

  private static final String SOURCE_REFERENCE = "SourceRef";

  private static final String ATTR_TOSTRING = "toString";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_METHOD_CALL = "methodCall";
  private static final String ATTR_ID = "id";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_METHOD = "method";
  private static final String ATTR_REF = "ref";
  private static final String ATTR_COUNT = "count";
  private static final String ATTR_SCOPE_REF = "scopeRef";
  private static final String ATTR_EXCEPTION_BLOCK_REF = "blockRef";
  private static final String ATTR_CONTAINING_BLOCK = "containingBlock";
  private static final String ATTR_TRY_BLOCK_REF = "tryBlockRef";
  private static final String ATTR_FINALLY_BLOCK_REF = "finallyBlockRef";
  private static final String ATTR_OPERATOR = "operator";
  private static final String ATTR_VALUE = "value";
  private static final String ATTR_LOCAL_ID = "localId";
  private static final String ATTR_FULL_SCOPE = "fullScope";
  private static final String ATTR_DISTANCE_FROM_LEADER = "distanceFromLeader";
  private static final String ATTR_DISTANCE_FROM_TERMINALS = "distanceFromTerminals";
  private static final String ATTR_FLAGS = "flags";
  private static final String ATTR_FILE = "File";
  private static final String ATTR_SRC_START_LINE = "firstline";
  private static final String ATTR_SRC_START_LINE_OFFSET = "firstline-offset";
  private static final String ATTR_SRC_END_LINE = "endline";
  private static final String ATTR_SRC_END_LINE_OFFSET = "endline-offset";
  private static final String ATTR_SRC_LINE = "source";
  private static final String ATTR_SCOPE_TYPE = "scopeType";
  private static final String ATTR_SRC_UNAVAILABLE = "range-unknown";
  private static final String ATTR_VALUE_PROVIDER = "valueProvider";

  private static final String VALUE_SCOPE_TYPE_PARAM = "param";
  private static final String VALUE_SCOPE_TYPE_LOCAL = "local";
  private static final String ELEMENT_ARRAY_LENGTH_ACCESS = "ArrayLengthAccess";
  private static final String ELEMENT_ARRAY_INIT_EXPRESSION = "ArrayInitExpression";
  private static final String ELEMENT_ARRAY_ELEMENT_ACCESS = "ArrayElementAccess";

  /**
   * Then and Else children are always present; each gets a ref only when the corresponding branch
   * target exists.
   */
  protected Element createElementForIfStatement( final Node parent,
                                                 final IIfStatement ifElement )
    throws FatalGraphCreationException
  {
    final Element ifStatementNode = createElement( parent, ELEMENT_IF );
    processConditionalElement( ifStatementNode, ifElement );
    final Element thenElement = createElement( ifStatementNode, ELEMENT_THEN );
    setElementRefAttribute( thenElement, ifElement.getThenFlowElement() );
    final Element elseElement = createElement( ifStatementNode, ELEMENT_ELSE );
    setElementRefAttribute( elseElement, ifElement.getElseFlowElement() );
    return ifStatementNode;
  }

  /**
   * Cases are written in the order returned by getCases, each with target ref, constant and source
   * range. The Default child is always written but carries a ref only when there is a default
   * target.
   */
  protected Element createElementForSwitchStatement( final Node parent,
                                                     final ISwitchStatement switchElement )
    throws FatalGraphCreationException
  {
    final Element switchStatementNode = createElement( parent, ELEMENT_SWITCH );
    processConditionalElement( switchStatementNode, switchElement );
    final SwitchCase[] aCases = switchElement.getCases();
    for( int i = 0; i < aCases.length; i++ ) {
      final Constant constant = aCases[i].getConstant();
      final Element caseNode = createElement( switchStatementNode, ELEMENT_CASE );
      setElementRefAttribute( caseNode, aCases[i].getFlowElement() );
      createElementForConstant( caseNode, constant );
      createElementForSourceLocation( caseNode, aCases[i].getSourceLocation() );
    }
    // A switch without an explicit default target still produces an empty Default element, so
    // readers can rely on its presence.
    final Element defaultNode = createElement( switchStatementNode, ELEMENT_DEFAULT );
    setElementRefAttribute( defaultNode, switchElement.getDefaultFlowElement() );
    return switchStatementNode;
  }

  /**
   * Maps an expression to its XML node by runtime type; the order of checks decides which form
   * wins for types that match several. A null value or an unlisted type aborts the dump with the
   * class name (or "null") in the message.
   */
  protected Element createElementForValue( final Node parent,
                                           final ISimpleExpression value )
    throws FatalGraphCreationException
  {
    final Element result;
    // Scoped variables also get a scopeRef, which registers their scope in _scopes for dumpScopes.
    // Scoped values that are neither temporary nor named are treated as parameters.
    if( value instanceof IScopedVariable ) {
      if( value instanceof TemporaryVariable ) {
        result = createElementForTmpVar( parent, (TemporaryVariable)value, false );
      }
      else {
        if( value instanceof NamedVariable ) {
          result = createElementForNamedVar( parent, (NamedVariable)value );
        }
        else {
          result = createElementForUnnamedParameter( parent, (IParameter)value );
        }
      }
      setElementScopeRefAttribute( result, ( (IScopedVariable)value ).getScope() );
    }
    else if( value instanceof ThisReference ) {
      result = createElementForThisReference( parent, (ThisReference)value );
    }
    else if( value instanceof GlobalVariable ) {
      result = createElementForGlobalVar( parent, (GlobalVariable)value );
    }
    else if( value instanceof FieldAccess ) {
      result = createElementForField( parent, (FieldAccess)value );
    }
    else if( value instanceof Constant ) {
      result = createElementForConstant( parent, (Constant)value );
    }
    else if( NullReference.INSTANCE.equals( value ) ) {
      result = createElement( parent, ELEMENT_NULL_REFERENCE );
    }
    else if( value instanceof ArrayLengthAccess ) {
      result = createElement( parent, ELEMENT_ARRAY_LENGTH_ACCESS );
      createElementForValue( result, ( (ArrayLengthAccess)value ).getArray() );
    }
    else if( value instanceof ArrayInitExpression ) {
      result = createElementForArrayInit( parent, value );
    }
    else if( value instanceof ArrayElementAccess ) {
      result = createElementForArrayElementAccess( parent, (ArrayElementAccess)value );
    }
    else if( value instanceof UnknownTypedValue ) {
      result = createElementForUnknownTypedValue( parent, (UnknownTypedValue)value );
    }
    else if( value instanceof PointerDeref ) {
      result = createElementForPointerDeref( parent, (PointerDeref)value );
    }
    else if( value instanceof VariableWrapper ) {
      result = createElementForValue( parent, ( (VariableWrapper)value ).getOriginalVariable() );
    }
    else {
      throw new FatalGraphCreationException( "Unsupported type of `Value' encountered:" +
        ( value == null ? "null" : value.getClass().getName() ) );
    }
    return result;
  }

  private Element createElementForArrayInit( final Node parent,
                                             final ISimpleExpression value )
    throws FatalGraphCreationException
  {
    final Element node = createElement( parent, ELEMENT_ARRAY_INIT_EXPRESSION );
    final Element lenNode = createElement( node, ELEMENT_VALUES );
    for( final ISimpleExpression elementValue: ( (ArrayInitExpression)value ).getValues() ) {
      createElementForValue( lenNode, elementValue );
    }
    return node;
  }

  /**
   * Only the textual rendering of the access is written, not nested nodes for array and index.
   */
  private Element createElementForArrayElementAccess( final Node parent,
                                                      final ArrayElementAccess arrayAccess )
  {
    final Element varNode = createElement( parent, ELEMENT_ARRAY_ELEMENT_ACCESS );
    setAttribute( varNode, ATTR_NAME, _lValueDumper.dump( arrayAccess ) );
    return varNode;
  }

  protected Element createElementForNamedVar( final Node parent,
                                              final NamedVariable var ){
    final Element varNode = createElement( parent, ELEMENT_VAR );
    setAttribute( varNode, ATTR_NAME, var.getName() );
    return varNode;
  }

  protected Element createElementForUnnamedParameter( final Node parent,
                                                      final IParameter parameter ){
    final Element varNode = createElement( parent, ELEMENT_VAR );
    setAttribute( varNode, ATTR_TOSTRING, parameter.toString() );
    return varNode;
  }

  /**
   * Also records the global so it appears once under NonscopeVars at the end of the Cfg element,
   * however often it is referenced.
   */
  protected Element createElementForGlobalVar( final Node parent,
                                               final GlobalVariable globalVariable ){
    final Element varNode = createElement( parent, ELEMENT_GLOBAL_VAR );
    setAttribute( varNode, ATTR_NAME, globalVariable.getName() );
    _nonscopeVars.add( globalVariable );
    return varNode;
  }

  /**
   * Writes the rendered access, the field's declaring type and value type, then recurses into the
   * object the field is read from.
   */
  protected Element createElementForField( final Node parent,
                                           final FieldAccess var )
    throws FatalGraphCreationException
  {
    final Element varNode = createElement( parent, "Field" );
    setAttribute( varNode, ATTR_NAME, _lValueDumper.dump( var ) );
    setAttribute( varNode, "declaringType", var.getField().getDeclaringType().getFullyQualifiedName() );
    setAttribute( varNode, "generalType", var.getType().getName() );
    createElementForValue( varNode, var.getParent() );
    return varNode;
  }

  /**
   * localId comes from the lvalue dumper, so the same temporary gets the same number in element
   * bodies and in scope listings. The fullScope flag is requested only by scope listings and
   * written only when true.
   */
  protected Element createElementForTmpVar( final Node parent,
                                            final TemporaryVariable var,
                                            final boolean addFullScopeAttribute ){
    final Element result = createElement( parent, ELEMENT_TMP_VAR );
    setAttribute( result, ATTR_LOCAL_ID, _lValueDumper.getLocalizedVariableId( var ).toString() );
    // the attribute is written only for variables with a full-scope life
    if( addFullScopeAttribute ) {
      if( var.hasFullScopeLife() ) {
        setAttribute( result, ATTR_FULL_SCOPE, Boolean.TRUE.toString() );
      }
    }
    return result;
  }

  /**
   * Value text is produced by UConstant without its extra option, and the constant's type is added
   * as a child.
   */
  protected Element createElementForConstant( final Node parent,
                                              final Constant constant ){
    final Element constantNode = createElement( parent, ELEMENT_CONSTANT );
    final String sValue = UConstant.dumpConstantValue( constant, false );
    setAttribute( constantNode, ATTR_VALUE, sValue );
    createElementForGeneralType( constantNode, constant.getType() );
    return constantNode;
  }

  protected Element createElementForUnknownTypedValue( final Node parent,
                                                       final UnknownTypedValue value ){
    final Element variableNode = createElement( parent, ELEMENT_UNKNOWN_TYPED_VALUE );
    createElementForGeneralType( variableNode, value.getType() );
    return variableNode;
  }

  private Element createElementForPointerDeref( final Node parent,
                                                final PointerDeref deref )
    throws FatalGraphCreationException
  {
    final Element varNode = createElement( parent, "PointerDeref" );
    createElementForValue( varNode, deref.getPointer() );
    return varNode;
  }

  protected Element createElementForThisReference( final Node parent,
                                                   final ThisReference thisReference ){
    final Element thisNode = createElement( parent, ELEMENT_THIS_REFERENCE );
    createElementForGeneralType( thisNode, thisReference.getType() );
    return thisNode;
  }

  /**
   * Type dumping failures are logged and swallowed, so the parent simply lacks a type child
   * instead of aborting the dump.
   */
  protected void createElementForGeneralType( final Element parent,
                                              final IModelGeneralType type ){
    try {
      LanguageElementDumper.dumpGeneralTypeRef( type, parent, false ); // Do we need an empty type element?
    }
    catch( final LanguageElementDumper.ReflectionException e ) {
      Logger.INSTANCE.warn( e );
    }
  }

  /**
   * Written only after collectAllScopes, so the enclosing scope is already registered and
   * EnclosingScope can point to it by index.
   */
  protected Element createElementForScope( final Node parent,
                                           final VariableVisibilityScope scope )
  {
    final Element scopeNode = createElement( parent, ELEMENT_SCOPE );
    setScopeNodeAttributes( scopeNode, scope );

    final VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
    createRelatedScopeElement( scopeNode, ELEMENT_ENCLOSING_SCOPE, enclosingScope );

    // A TreeSet with the local-variable comparator sorts members and drops any that compare equal;
    // two named members with the same name keep only the first added.
    final Set<IScopedVariable> declaredVariables = new TreeSet<>( _comparatorForLocalVariable );
    declaredVariables.addAll( Arrays.asList( scope.getMembers() ) );
    appendScopeVariables( scopeNode, declaredVariables, ELEMENT_VARIABLES );
    return scopeNode;
  }

  /**
   * An empty collection writes no wrapper element at all. Each variable gets its node, its type
   * and, for temporaries with a known location, a SourceRef.
   */
  private void appendScopeVariables( final Element parent,
                                     final Collection<? extends ISimpleLValue> variables,
                                     final String sElementName )
  {
    if( variables.isEmpty() ) {
      return;
    }
    final Node variablesNode = createElement( parent, sElementName );

    for( final ISimpleLValue variable: variables ) {
      final Element variableNode = createScopeVariableNode( variablesNode, variable );
      createElementForGeneralType( variableNode, variable.getType() );
      if( variable instanceof TemporaryVariable ) {
        final SourceLocation sourceLocation = ( (TemporaryVariable)variable ).getSourceLocation();
        if( sourceLocation != null ) {
          createElementForSourceLocation( variableNode, sourceLocation );
        }
      }
    }
  }

  /**
   * localId is found with indexOf, which is valid because this is only called for scopes already
   * in _scopes. Scopes that are neither parameter nor local scopes get no scopeType, since
   * setAttribute drops the null.
   */
  private void setScopeNodeAttributes( final Element scopeNode,
                                       final VariableVisibilityScope scope )
  {
    setAttribute( scopeNode, ATTR_LOCAL_ID, Integer.toString( _scopes.indexOf( scope ) ) );
    String sScopeType = null;
    final String sMethodName = scope.getMethod().getName();
    setAttribute( scopeNode, ATTR_METHOD, sMethodName );
    if( scope instanceof ParameterScope ) {
      sScopeType = VALUE_SCOPE_TYPE_PARAM;
    }
    else if( scope instanceof LocalScope ) {
      sScopeType = VALUE_SCOPE_TYPE_LOCAL;
    }
    setAttribute( scopeNode, ATTR_SCOPE_TYPE, sScopeType );
  }

  /**
   * Temporaries are written as TmpVar with the fullScope flag. Other variables become Var with a
   * name when named, otherwise their toString text, plus the short class name as type.
   */
  private Element createScopeVariableNode( final Node variablesNode,
                                           final ISimpleLValue var )
  {
    if( var instanceof TemporaryVariable ) {
      final TemporaryVariable tmpVar = (TemporaryVariable)var;
      return createElementForTmpVar( variablesNode, tmpVar, true );
    }
    else {
      final Element currentVariableNode = createElement( variablesNode, ELEMENT_VAR );
      if( var instanceof INamedVariable ) {
        setAttribute( currentVariableNode, ATTR_NAME, ( (INamedVariable)var ).getName() );
      }
      else {
        setAttribute( currentVariableNode, ATTR_TOSTRING, var.toString() );
      }
      setAttribute( currentVariableNode, ATTR_TYPE, extractClassName( var.getClass() ) );
      return currentVariableNode;
    }
  }

  /**
   * Writes nothing when the scope is null or was never registered; the reference is the scope's
   * list index.
   */
  private void createRelatedScopeElement( final Node parent,
                                          final String sRelatedElementName,
                                          final VariableVisibilityScope scope )
  {
    if( scope != null ) {
      final int scopeLocalId = _scopes.indexOf( scope );
      if( scopeLocalId != -1 ) {
        final Element relatedScopeNode = createElement( parent, sRelatedElementName );
        final String sId = Integer.toString( scopeLocalId );
        setAttribute( relatedScopeNode, ATTR_SCOPE_REF, sId );
      }
    }
  }

  /**
   * A block not yet registered gets no localId. Callers in this class pass only blocks taken from
   * _exceptionBlocks.
   */
  protected Element createElementForExceptionBlock( final Node parent,
                                                    final IExceptionBlock block,
                                                    final String name ){
    final Element blockNode = createElement( parent, name );
    final int blockLocalId = _exceptionBlocks.indexOf( block );
    if( blockLocalId != -1 ) {
      setAttribute( blockNode, ATTR_LOCAL_ID, Integer.toString( blockLocalId ) );
    }
    return blockNode;
  }

  /**
   * Shared by if, switch and assert nodes: the value that decides the branch goes under
   * ControlValue.
   */
  protected void processConditionalElement( final Node element,
                                            final IConditional conditional ) throws FatalGraphCreationException {
    final Element controlValueNode = createElement( element, ELEMENT_CONTROL_VALUE );
    createElementForValue( controlValueNode, conditional.getControlValue() );
  }

  /**
   * localId is the dump-local number used by every ref attribute, while id is the element's own
   * getId value; the two usually differ.
   */
  protected void setElementIdAttribute( final Element element,
                                        final IControlFlowElement cfe ) throws FatalGraphCreationException {
    setAttribute( element, ATTR_LOCAL_ID, getCfeId( cfe ) );
    setAttribute( element, ATTR_ID, Integer.toString( cfe.getId() ) );
  }

  /**
   * Distances come from the providers built at the start of dumpCfg, so this must not run before
   * them.
   */
  protected void setElementDistanceAttribute( final Element element,
                                              final IControlFlowElement cfe ){
    setAttribute( element, ATTR_DISTANCE_FROM_LEADER, Integer.toString( _distanceFromLeader.getDistance( cfe ) ) );
    setAttribute( element,
                  ATTR_DISTANCE_FROM_TERMINALS,
                  Integer.toString( _distanceFromTerminals.getDistance( cfe ) ) );
  }

  protected void setElementRefAttribute( final Element element,
                                         final IControlFlowElement referredCfe )
    throws FatalGraphCreationException
  {
    if( referredCfe != null ) {
      setAttribute( element, ATTR_REF, getCfeId( referredCfe ) );
    }
  }

  /**
   * Joins the dump-local ids with commas, e.g. targets numbered 1 and 2 give ref="1,2". The array
   * must have at least one entry, which both callers check before calling.
   */
  protected void setElementRefAttribute( final Element element,
                                         final IControlFlowElement[] aReferredCfe )
    throws FatalGraphCreationException
  {
    final StringBuilder sb = new StringBuilder( getCfeId( aReferredCfe[0] ) );
    for( int i = 1; i < aReferredCfe.length; i++ ) {
      sb.append( ',' );
      sb.append( getCfeId( aReferredCfe[i] ) );
    }
    setAttribute( element, ATTR_REF, sb.toString() );
  }

  /**
   * Registers the scope if new, which is how scopes from values and scope blocks get into the
   * Scopes section.
   */
  protected void setElementScopeRefAttribute( final Element element,
                                              final VariableVisibilityScope scope )
  {
    setAttribute( element, ATTR_SCOPE_REF, Integer.toString( getScopeLocalId( scope ) ) );
  }

  /**
   * Elements outside any exception block get no blockRef.
   */
  protected void setElementContainingBlockRefAttribute( final Element element,
                                                        final IExceptionBlock containingBlock )
  {
    if( containingBlock != null ) {
      setAttribute( element,
                    ATTR_EXCEPTION_BLOCK_REF,
                    Integer.toString( getExceptionBlockLocalId( containingBlock ) ) );
    }
  }

  /**
   * A zero flag set is left out; otherwise the flags are written in UCfeFlags' textual form.
   */
  protected void setElementFlagsAttribute( final Element element,
                                           final IControlFlowElement cfe )
  {
    final long flags = cfe.getFlags();
    if( flags != 0 ) {
      setAttribute( element, ATTR_FLAGS, UCfeFlags.getFlagsPresentation( flags ) );
    }
  }

  /**
   * Values are written in array order inside one list element, and an empty array produces no list
   * element.
   */
  private void appendValueList( final Node parent,
                                final ISimpleExpression[] aValues,
                                final String sListElementName )
    throws FatalGraphCreationException
  {
    if( aValues.length > 0 ) {
      final Element paramsNode = createElement( parent, sListElementName );
      // Order of parameters is important
      for( int i = 0; i < aValues.length; i++ ) {
        createElementForValue( paramsNode, aValues[i] );
      }
    }
  }

  /**
   * The distance providers and the id map are built before any element is written, since each
   * element's attributes read them.
   */
  protected void dumpCfg() throws FatalGraphCreationException {
    _distanceFromLeader = CfgShortestWeightPathFinder.getShortestDistanceProvider( _graph,
                                                                                   ForwardCfeIterationDirection.INSTANCE,
                                                                                   CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS );
    _distanceFromTerminals = CfgShortestWeightPathFinder.getShortestDistanceProvider( _graph,
                                                                                      BackwardCfeIterationDirection.INSTANCE,
                                                                                      CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS );
    // Ids come from the graph's iteration, while elements are written in the order of the
    // forward-all iterator below. Any element the iterator reaches must also be in the graph's
    // iteration.
    assignIdsToGraphElements();
    final MethodParameterScope scope;
    final String sMethodId;
    if( _graph instanceof MethodCfg ) {
      final MethodCfg methodCfg = (MethodCfg)_graph;
      scope = methodCfg.getParameterScope();
      sMethodId = UModelMethod.getFullMethodName( methodCfg.getMethod(), false );
    }
    else {
      sMethodId = "";
      scope = null;
    }
    final Element cfgNode = createElement( _root, ELEMENT_CFG );
    setAttribute( cfgNode, "id", sMethodId );
    setCfgFlagsAttribute( cfgNode, _graph );
    final Element methodNode = createElement( cfgNode, ELEMENT_METHOD );
    setAttribute( methodNode, ATTR_NAME, sMethodId );
    final Element leaderNode = createElement( cfgNode, ELEMENT_LEADER );
    setElementRefAttribute( leaderNode, _graph.getLeader() );
    final Element elementsNode = createElement( cfgNode, ELEMENT_ELEMENTS );
    int elementsCount = 0;
    // count records how many elements were actually written, not the size of the id map.
    final Iterator<IControlFlowElement> iter = FlowGraphForwardAllIterator.iterator( _graph );
    while( iter.hasNext() ) {
      createElementForCfe( elementsNode, iter.next() );
      elementsCount++;
    }
    setAttribute( elementsNode, ATTR_COUNT, Integer.toString( elementsCount ) );
    final Element terminalsNode = createElement( cfgNode, ELEMENT_TERMINALS );
    final IControlFlowElement[] aTerminals = _graph.getTerminals();
    for( int i = 0; i < aTerminals.length; i++ ) {
      final Element cfeNode = createElement( terminalsNode, ELEMENT_CFE );
      setElementRefAttribute( cfeNode, aTerminals[i] );
    }
    // Only method graphs have a parameter scope; other graphs get an empty id and method name and
    // no Parameters element.
    if( scope != null ) {
      appendScopeVariables( cfgNode, Arrays.asList( scope.getParameters() ), ELEMENT_PARAMETERS );
    }
    // Must come after all elements are written, because globals are collected while their values
    // are dumped.
    appendScopeVariables( cfgNode, _nonscopeVars, ELEMENT_NONSCOPE_VARS );
  }

  /**
   * Only method graphs carry graph-level flags; zero flags are omitted.
   */
  private void setCfgFlagsAttribute( final Element element,
                                     final ICfg cfg )
  {
    if( cfg instanceof IMethodCfg ) {
      final char flags = ( (IMethodCfg)cfg ).getFlags();
      if( flags != 0 ) {
        setAttribute( element, ATTR_FLAGS, UCfgFlags.getFlagsPresentation( flags ) );
      }
    }
  }

  /**
   * Must run after dumpExceptionBlocks, which can still register scopes through scope blocks. The
   * enclosing-scope chain is completed first so every EnclosingScope reference resolves.
   */
  protected void dumpScopes(){
    final Node scopesNode = createElement( _root, ELEMENT_SCOPES );
    collectAllScopes();
    _scopes.forEach( scope -> createElementForScope( scopesNode, scope ) );
  }

  /**
   * Only the scopes present at the start are walked. Each walk climbs its whole enclosing chain
   * recursively, so ancestors appended meanwhile are already covered.
   */
  private void collectAllScopes(){
    final int initialScopesCount = _scopes.size();
    for( int i = 0; i < initialScopesCount; i++ ) {
      collectAllRelatedScopes( _scopes.get( i ) );
    }
  }

  /**
   * For a chain inner → middle → outer starting at inner, middle and outer are appended (if new)
   * in that order.
   */
  private void collectAllRelatedScopes( final VariableVisibilityScope scope ){
    final VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
    if( enclosingScope != null ) {
      addScope( enclosingScope );
      collectAllRelatedScopes( enclosingScope );
    }
  }

  /**
   * With no block referenced by any element, the ExceptionBlocks section is omitted entirely.
   */
  protected void dumpExceptionBlocks() throws FatalGraphCreationException {
    if( _exceptionBlocks.size() == 0 ) {
      return;
    }
    final Node exceptionBlocksNode = createElement( _root, ELEMENT_EXCEPTION_BLOCKS );
    // The size is re-read every pass because dumping a block can register further blocks: its try,
    // finally and containing blocks and its catch blocks. These appended blocks are then dumped in
    // the same loop.
    for( int i = 0; i < _exceptionBlocks.size(); i++ ) {
      final IExceptionBlock block = _exceptionBlocks.get( i );
      createElementForExceptionBlock( exceptionBlocksNode, block );
    }
  }

  /**
   * Writes the block's kind and its links to other blocks as local ids, then its leader and
   * terminals. Try blocks also get their caught exceptions, and scope blocks a scopeRef.
   */
  protected void createElementForExceptionBlock( final Node parent,
                                                 final IExceptionBlock block )
    throws FatalGraphCreationException
  {
    final Element blockNode = createElementForExceptionBlock( parent, block, ELEMENT_EXCEPTION_BLOCK );
    final String sType = getBlockName( block );
    setAttribute( blockNode, ATTR_TYPE, sType );
    // Blocks subordinate to a try point back to it; all other blocks are handled as try blocks and
    // point to their finally block when one exists.
    if( block instanceof ITrySubordinateBlock ) {
      setAttribute( blockNode,
                    ATTR_TRY_BLOCK_REF,
                    String.valueOf( getExceptionBlockLocalId( ( (ITrySubordinateBlock)block ).getTryBlock() ) ) );
    }
    else {
      final IFinallyBlock finallyBlock = ( (ITryBlock)block ).getFinallyBlock();
      if( finallyBlock != null ) {
        setAttribute( blockNode,
                      ATTR_FINALLY_BLOCK_REF,
                      String.valueOf( getExceptionBlockLocalId( finallyBlock ) ) );
      }
    }
    final IExceptionBlock containingBlock = block.getContainingBlock();
    if( containingBlock != null ) {
      setAttribute( blockNode,
                    ATTR_CONTAINING_BLOCK,
                    String.valueOf( getExceptionBlockLocalId( containingBlock ) ) );
    }

    // Leader and terminals are written as element refs, so every such element must have been
    // numbered from the graph.
    createLeaderAndTerminals( block, blockNode );
    if( block instanceof ITryBlock ) {
      createsElementsForExceptionsCaught( (ITryBlock)block, blockNode );
    }

    // This may register a new scope, which is why dumpScopes runs after this stage.
    if( block instanceof IScopeBlock ) {
      setElementScopeRefAttribute( blockNode, ( (IScopeBlock)block ).getScope() );
    }
  }

  /**
   * A SourceRef child is always created. With a location it gets line and offset attributes, plus
   * the file path if enabled; without one it only gets range-unknown="true".
   */
  protected void createElementForSourceLocation( final Element parent,
                                                 final SourceLocation sourceLocation )
  {
    final Element element = createElement( parent, SOURCE_REFERENCE );
    if( sourceLocation != null ) {
      // The path is passed through PathMapper's unifyPath before being written.
      if( _bDumpFile ) {
        setAttribute( element,
                      ATTR_FILE,
                      PathMapper.getInstance().unifyPath( sourceLocation.getFile().getAbsolutePath() ) );
      }
      setAttribute( element, ATTR_SRC_START_LINE, String.valueOf( sourceLocation.getStartLine() ) );
      setAttribute( element, ATTR_SRC_START_LINE_OFFSET, String.valueOf( sourceLocation.getStartLineOffset() ) );
      setAttribute( element, ATTR_SRC_END_LINE, String.valueOf( sourceLocation.getEndLine() ) );
      setAttribute( element, ATTR_SRC_END_LINE_OFFSET, String.valueOf( sourceLocation.getEndLineOffset() ) );
    }
    else {
      setAttribute( element, ATTR_SRC_UNAVAILABLE, Boolean.TRUE.toString() );
    }
    // Adds a FirstLine child with the annotated source reference; it returns early and adds
    // nothing when the location is null.
    createFirstSourceLine( element, sourceLocation );
  }

  /**
   * Terminal elements without successors get no Next child, which also keeps the array form of
   * setElementRefAttribute from being called empty.
   */
  protected void createElementForNext( final Node element,
                                       final IControlFlowElement cfe )
    throws FatalGraphCreationException
  {
    final IControlFlowElement[] nextCfes = cfe.getPossibleNextFlowElements();
    if( nextCfes.length > 0 ) {
      final Element nextNode = createElement( element, ELEMENT_NEXT );
      setElementRefAttribute( nextNode, nextCfes );
    }
  }

  /**
   * Same rule as for Next: a leader without predecessors gets no Prev child.
   */
  private void createElementForPrev( final Node parent,
                                     final IControlFlowElement element )
    throws FatalGraphCreationException
  {
    final IControlFlowElement aPrevCfe[] = element.getPreviousFlowElements();
    if( aPrevCfe.length != 0 ) {
      final Element prevNode = createElement( parent, ELEMENT_PREV );
      setElementRefAttribute( prevNode, aPrevCfe );
    }
  }

  /**
   * Scope blocks are tested first, so a block that is both a scope and try block is named
   * ScopeBlock. Unknown kinds are logged and named by their full class name.
   */
  private static String getBlockName( final IExceptionBlock block ){
    if( block instanceof IScopeBlock ) {
      return "ScopeBlock";
    }
    else if( block instanceof ITryBlock ) {
      return "TryBlock";
    }
    else if( block instanceof ICatchBlock ) {
      return "CatchBlock";
    }
    else if( block instanceof IFinallyBlock ) {
      return "FinallyBlock";
    }
    else {
      final String sTypeName = block.getClass().getName();
      Logger.INSTANCE.warn( "Unexpected element type: " + sTypeName );
      return sTypeName;
    }

  }

  /**
   * CaughtExceptions is written even for a try with no catch blocks. Each catch block is
   * registered here, so the main block loop dumps it too.
   */
  private void createsElementsForExceptionsCaught( final ITryBlock tryBlock,
                                                   final Element blockNode ){
    final ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
    final Element caughtsNode = createElement( blockNode, ELEMENT_CAUGHTS );

    for( int i = 0; i < aCatchBlocks.length; i++ ) {
      final IModelGeneralType[] caughtTypes = aCatchBlocks[i].getCaughtTypes();
      final String[] asCaughtTypes = Arrays.stream( caughtTypes ).map( t -> t.getName() ).toArray( String[]::new );
      final Element caughtExceptionNode = createElement( caughtsNode, ELEMENT_EXCEPTION );
      // Multi-type catches join the type names with '|', e.g. "IOException|SQLException".
      setAttribute( caughtExceptionNode, ATTR_TYPE, UString.concatenate( asCaughtTypes, "|" ) );
      setAttribute( caughtExceptionNode,
                    ATTR_EXCEPTION_BLOCK_REF,
                    String.valueOf( getExceptionBlockLocalId( aCatchBlocks[i] ) ) );
    }
  }

  /**
   * A null leader yields a Leader element without ref. Terminals are listed one Cfe child each, in
   * the block's order.
   */
  private void createLeaderAndTerminals( final IExceptionBlock block,
                                         final Element parent )
    throws FatalGraphCreationException
  {
    final Element leaderNode = createElement( parent, ELEMENT_LEADER );
    setElementRefAttribute( leaderNode, block.getLeader() );

    final Element terminalsNode = createElement( parent, ELEMENT_TERMINALS );
    final IPossibleTerminal[] terminals = block.getTerminals();
    for( int i = 0, length = terminals.length; i < length; i++ ) {
      final IControlFlowElement terminal = terminals[i];
      final Element cfeNode = createElement( terminalsNode, ELEMENT_CFE );
      setElementRefAttribute( cfeNode, terminal );
    }
  }

  /**
   * The source text is obtained through SourceUtil for the given location.
   */
  private void createFirstSourceLine( final Element parent,
                                      final SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return;
    }
    final Element sourceLineNode = createElement( parent, ELEMENT_FIRST_LINE );
    final String sourceStr = SourceUtil.getAnnotatedSourceReference( sourceLocation );
    setAttribute( sourceLineNode, ATTR_SRC_LINE, sourceStr );
  }

  /**
   * Builds a new dumper per call, so no state is shared with other callers. Any failure, in
   * dumping or writing, is logged and its toString is returned in place of the XML, so callers
   * always get a string.
   */
  public static String getCfgScopelessDump( final ICfg cfg,
                                            final boolean bDumpFile )
  {
    try {
      final Document document = new BasicCfgXmlDumper( bDumpFile ).dumpGraphToXml( cfg );
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      XMLUtil.writeXmlDocument( document, outputStream );
      // ByteArrayOutputStream.toString() decodes the bytes with the platform's default charset.
      return outputStream.toString();
    }
    catch( final Exception e ) {
      Logger.INSTANCE.warn( "Exception when dumping CFG", e );
      return e.toString();
    }
  }

  /**
   * Orders named variables by plain String.compareTo, so uppercase names sort before lowercase
   * ones.
   */
  private static final class NameComparatorForNamedVariable implements Comparator<INamedVariable> {

    public int compare( final INamedVariable var1, final INamedVariable var2 ){
      return var1.getName().compareTo( var2.getName() );
    }

    static final Comparator<INamedVariable> INSTANCE = new NameComparatorForNamedVariable();
  }

  /**
   * Times every dumpGraphToXml call, including failed ones, since stop() runs in the finally
   * block.
   */
  private static final PerformanceMeter _DUMP_XML_METER = UProfiler.getMeter( "BasicCfgXmlDumper.dumpGraphToXml" );
}
