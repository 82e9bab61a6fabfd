/*
 * Turns one control flow graph into a fresh XML document with a CfgBundle root holding a Cfg
 * element, an optional ExceptionBlocks element and a Scopes element. dumpGraphToXml runs the three
 * sections in a fixed order. While the graph's elements are dumped, the scopes and exception
 * blocks they refer to are registered in instance lists. The list index becomes each item's
 * localId, and the later sections write out the registered items. Per-dump state lives in instance
 * fields and is cleared afterwards, so one instance handles one dump at a time.
 */
package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.flowanalysis.api.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.cfg.BackwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphForwardAllIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IConditional;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDeallocation;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IReturnStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.IThrowStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ITrySubordinateBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IUnprocessedCodeElement;
import com.ellelia.xtest.flowanalysis.api.cfg.LocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.ParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.SwitchCase;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfgFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.building.optimized.MethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.AllocationExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.FieldAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.GlobalVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.INamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IParameter;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IScopedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NamedVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NullReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.OperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PointerDeref;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ThisReference;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.CfgShortestWeightPathFinder;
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
 * Dumps CFG to a separate XML Document element (bundle with 
 * CFG Control Flow Elements, Variables, Exception blocks, and Scopes)
 */
public class BasicCfgXmlDumper implements ICfgXmlDumper {

  /**
   * Dump flag: is source file dumped as an attribute
   */
  public BasicCfgXmlDumper( boolean bDumpFile ) {
    // Kept final for the instance's lifetime. It is read only in createElementForSourceLocation,
    // where it decides whether each SourceRef gets a File attribute.
    _bDumpFile = bDumpFile;
  }

  /** 
   * @see com.ellelia.xtest.flowanalysis.api.dumping.ICfgXmlDumper#dumpGraphToXml(com.ellelia.xtest.flowanalysis.api.cfg.ICfg)
   */
  public synchronized Document dumpGraphToXml( ICfg graph ) throws XMLException, FatalGraphCreationException {
    // The meter is static, so timings from every dumper instance accumulate in one shared meter.
    _DUMP_XML_METER.start();
    // Stored in a field because dumpCfg, assignIdsToGraphElements and the distance finders all
    // read the graph from here rather than from a parameter.
    _graph = graph;
    try {
      // Builds a new document on each call, so a document returned earlier is never changed by a
      // later dump.
      initializeDumping( ELEMENT_ROOT );
      
      // The order matters. dumpCfg registers scopes and exception blocks as side effects of
      // dumping elements. dumpExceptionBlocks can register more of both, such as try, finally and
      // catch blocks and the scopes of scope blocks. dumpScopes comes last so that every scope
      // referenced so far gets a Scopes entry.
      dumpCfg();
      dumpExceptionBlocks();
      dumpScopes();
    } finally {    
      // Runs even when dumping throws, so the next call starts with empty registries. _document is
      // not cleared here, which is why it can still be returned below.
      clear();
      _DUMP_XML_METER.stop();
    }
    
    return _document;
  }
  
  /**
   * Every call replaces the previous _document and _root, so any element built before this call
   * belongs to the old document.
   */
  private final void initializeDumping( String sRootElement ) throws XMLException {
    _document = XMLUtil.getCleanXmlDocument();
    _root = _document.createElement( sRootElement );
    _document.appendChild( _root );
  }
  
  /**
   * Resets only the per-dump registries. _graph, the distance finders and _document keep their
   * last values until the next dump overwrites them.
   */
  private void clear() {
    _nonscopeVars.clear();
    _scopes.clear();
    _exceptionBlocks.clear();
    _cfe2id.clear();
    _lValueDumper.clear();
  }
  
  //
  // Local IDs management
  // 
  
  private int getScopeLocalId( VariableVisibilityScope scope ) {
    // The position in the append-only _scopes list is the scope's localId. Lookup uses indexOf, so
    // equality follows the scope's equals method. An unseen scope is appended and gets the next
    // index, e.g. 3 when three scopes are already registered.
    int scopeIndex = _scopes.indexOf(scope);
    if (scopeIndex == -1) {
      _scopes.add( scope );
      scopeIndex = _scopes.indexOf(scope);
    }

    return scopeIndex;
  }

  private void addScope( VariableVisibilityScope scope ) {
    // Called only for its side effect of registering the scope. The returned id is discarded.
    getScopeLocalId( scope );
  }

  
  private int getExceptionBlockLocalId( IExceptionBlock exceptionBlock ) {
    // Works like getScopeLocalId. Registering a block here is what later makes dumpExceptionBlocks
    // write it, because that method walks this list.
    int blockIndex = _exceptionBlocks.indexOf(exceptionBlock);
    if (blockIndex == -1)  {
      _exceptionBlocks.add( exceptionBlock );
      blockIndex = _exceptionBlocks.indexOf(exceptionBlock);
    }
    
    return blockIndex;
  }
  
  private void assignIdsToGraphElements() {
    // Ids are the iteration order of the graph itself: the first element gets 0, the second 1, and
    // so on, because each id is the map's size before the put. The identity map keys elements by
    // object identity, not by equals.
    _cfe2id.clear();
    for (IControlFlowElement element : _graph) {
      _cfe2id.put( element, UInteger.get( _cfe2id.size() ) );
    }
  }
  
  protected final String getCfeId( IControlFlowElement element ) throws FatalGraphCreationException {
    // Every reference attribute (Next, Prev, Leader, Terminals, Then/Else, switch cases) resolves
    // through here. Referring to an element the graph's iterator did not yield therefore aborts
    // the whole dump.
    Integer id = _cfe2id.get( element );
    if (id != null) {
      return id.toString();
    }

    //ensure all graph element ids are assigned
    throw new FatalGraphCreationException(
      "id requested for not registered flow element (probably CFG has inconsistent links between elements");
  }
  //
  // XML Creation
  //
  
  protected final Element createElement( Node parent, String sElementName ) {
    // The element is appended to the parent at creation time, so sibling order in the XML follows
    // the order of createElement calls.
    Element newElement = _document.createElement( sElementName );
    parent.appendChild( newElement );
  
    return newElement;
  }

  
  //
  // XML Creation: CFG Elements
  //
  
  /**
   * Creates the element for the given {@link IControlFlowElement} cfe.
   * Dispatches to the appropriate <code>createElementFor...</code> method depending on the cfe type. 
   * The created element has all required attributes set and all special sub-element created.
   */
  protected Element createElementForCfe( Node parent, IControlFlowElement cfe ) throws FatalGraphCreationException {
    // Each branch builds only the type-specific element and its children. The shared attributes
    // and links are added after the chain. Branches are tried top to bottom, and the generic
    // ISimpleFlowElement branch comes last, so a CFE matching several interfaces gets the first
    // matching branch. Any CFE matching none of them aborts the dump.
    Element element;
    
    if (cfe instanceof ISimpleAssignment ) {
      element = createElementForDefinitionCfe( parent, (ISimpleAssignment) cfe);
    } else if (cfe instanceof IIfStatement) {
      element = createElementForIfStatement( parent, (IIfStatement) cfe);
    } else if (cfe instanceof IMethodCall) {
      element = createElementForMethodCall( parent,(IMethodCall) cfe);
    } else if (cfe instanceof IReturnStatement ) {
      element = createElementForReturnStatement( parent, (IReturnStatement)cfe);
    } else if (cfe instanceof IAssert ) {
      element = createElementForAssert( parent, (IAssert) cfe);
    } else if (cfe instanceof ISwitchStatement) {
      element = createElementForSwitchStatement( parent, (ISwitchStatement) cfe);
    } else if (cfe instanceof IThrowStatement) {
      element = createElementForThrowStatement( parent, (IThrowStatement) cfe);
    } else if (cfe instanceof IAcquireLockElement) {
      // Lock acquire and release elements are named by CfeDumper.getCfeType, and their locked
      // expression is written directly onto the element with its type and values.
      element = createElement( parent, CfeDumper.getCfeType( cfe ) );
      IAcquireLockElement acquireLockElement = (IAcquireLockElement) cfe;
      addExpressionElement( element, acquireLockElement.getLocked()  );
    } else if (cfe instanceof IReleaseLockElement) {
      element = createElement( parent, CfeDumper.getCfeType( cfe ) );
      IReleaseLockElement releaseLockElement = (IReleaseLockElement) cfe;
      addExpressionElement( element, releaseLockElement.getLocked()  );
    } else if (cfe instanceof IUnprocessedCodeElement) {
      element = createElementForUnprocessedCodeElement( parent, (IUnprocessedCodeElement) cfe);
    } else if (cfe instanceof IDeallocation) {
      element = createElement( parent, CfeDumper.getCfeType( cfe ) );
      createElementForValue( element, ((IDeallocation) cfe).getDeallocatedObject());
    } else if (cfe instanceof ISimpleFlowElement) {
      element = createElement( parent, CfeDumper.getCfeType( cfe ) );
    } else {
      throw new FatalGraphCreationException( "Unexpected CFE encountered." );
    }
    //control flow links to next elements
    createElementForNext( element, cfe );
    //control flow links to previous elements
    createElementForPrev( element, cfe );
    
    createElementForSourceLocation( element, cfe.getSourceLocation() );
    
    // This sets both the dump-local localId and the element's own getId value.
    setElementIdAttribute( element, cfe );
    
    setElementFlagsAttribute( element, cfe );
    
    setElementDistanceAttribute( element, cfe );
    
    // Registers the containing exception block if it is new, so the block will later appear under
    // ExceptionBlocks.
    setElementContainingBlockRefAttribute( element, cfe.getContainingBlock()  );
    
    return element;
  }
  
  protected Element createElementForReturnStatement( Node parent, IReturnStatement returnElement ) throws FatalGraphCreationException  {
    Element returnStatement = createElement( parent, ELEMENT_RETURN );
    
    ISimpleExpression returnedValue = returnElement.getReturnedValue();
    // A return without a value yields an empty Return element apart from the shared attributes
    // added by createElementForCfe.
    if (returnedValue != null) {
      createElementForValue( returnStatement, returnedValue );
    }
    
    return returnStatement;
  }

  protected Element createElementForAssert( Node parent, IAssert assertElement ) throws FatalGraphCreationException  {
    Element assertNode = createElement( parent, ELEMENT_ASSERT );
    
    processConditionalElement( assertNode, assertElement );
    
    return assertNode;
  }
  
  protected Element createElementForThrowStatement( Node parent, IThrowStatement throwElement ) throws FatalGraphCreationException  {
    Element throwStatement = createElement( parent, ELEMENT_THROW );

    createElementForValue( throwStatement, throwElement.getThrownValue() );
    
    return throwStatement;
  }
  
  protected Element createElementForDefinitionCfe( Node parent, ISimpleAssignment definitionCfe) throws FatalGraphCreationException {
    // Plain assignments and method calls with a defined variable share createElementForDefinition,
    // so both get DefinedVariable and DefiningExpression children.
    Element definitionNode = createElement( parent, ELEMENT_DEFINITION );
    
    createElementForDefinition( definitionNode, definitionCfe );
    
    return definitionNode; 
  }

  protected void createElementForDefinition( Element parent, IDefinition definition ) throws FatalGraphCreationException {
    IExpression definingExpression = definition.getDefiningExpression();
    
    // A single DefinedVariable element holds one child per defined variable. With several defined
    // variables they are siblings inside it.
    Element definedVarNode = createElement( parent, ELEMENT_DEFINED_VAR );
    for( ILValue definedVariable : definition.getDefinedVariables() )
    {
      createElementForValue( definedVarNode, definedVariable );
    }
    
    Element definingExpressionNode = createElement( parent, ELEMENT_DEFINING_EXPRESSION );
    addExpressionElement( definingExpressionNode, definingExpression );
  }

  private void addExpressionElement( Element definingExpressionNode, IExpression definingExpression )
    throws FatalGraphCreationException
  {
    String sType;
    // When the expression is itself a flow element (e.g. a method call used as a defining
    // expression), its type name comes from CfeDumper. Otherwise it comes from the runtime class
    // name.
    if (definingExpression instanceof IControlFlowElement) {
      sType = CfeDumper.getCfeType( (IControlFlowElement) definingExpression);
    } else {
      sType = extractClassName( definingExpression.getClass() );
    }
    setAttribute( definingExpressionNode, ATTR_TYPE, sType );
    
    if( definingExpression instanceof OperatorExpression ) {
      // Only operator expressions get an operator attribute and only method calls get a methodCall
      // attribute. The attribute holds the target method's name.
      setAttribute( definingExpressionNode, ATTR_OPERATOR, ((OperatorExpression)definingExpression).getOperator().getPresentationId() );
    } else if( definingExpression instanceof IMethodCall ) {
      setAttribute( definingExpressionNode, ATTR_METHOD_CALL, ((IMethodCall)definingExpression).getTargetMethod().getName() );
    }
    
    // No Values child is created when the expression has no values.
    appendValueList( definingExpressionNode,  definingExpression.getValues(), ELEMENT_VALUES );
    
    if( definingExpression instanceof TypeOperatorExpression ) {
      Element typeOperandNode = createElement( definingExpressionNode, ELEMENT_TYPE_OPERAND );
      TypeOperatorExpression typeOperator = (TypeOperatorExpression)definingExpression;
      createElementForGeneralType( typeOperandNode, typeOperator.getTypeOperand() );
    }
    
    if( definingExpression instanceof AllocationExpression ) {
      IValueProvider valProvider =  ((AllocationExpression)definingExpression).getValueProvider();
      // An Allocation child is written only when the allocation has a value provider. Its text is
      // whatever the provider's toString returns.
      if (valProvider != null) {
        Element node = createElement( definingExpressionNode, ELEMENT_ALLOCATION );
        setAttribute( node, ATTR_VALUE_PROVIDER, valProvider.toString() );
      }
    }
  }

  private static String extractClassName ( Class<?> clazz ) {
    // Class.toString yields text like "class a.b.Outer$Inner". Taking what follows the last dot
    // and stops before the first '$' gives "Outer". So nested and anonymous classes such as
    // "Outer$1" report their outermost class name.
    String className = clazz.toString();
    int start = className.lastIndexOf( '.' ) + 1;
    int end = className.indexOf( '$', start );
    if (end == -1) {
      className = className.substring( start );
    }
    else {
      className = className.substring( start, end );
    }
    return className;
  }

  protected Element createElementForMethodCall( Node parent, IMethodCall methodCallElement ) throws FatalGraphCreationException {
    Element methodCallNode = createElement( parent, ELEMENT_METHOD_CALL );
    // The ref holds the full name of the target method, as returned by
    // UModelMethod.getFullMethodName with false as its second argument.
    setAttribute( methodCallNode, ATTR_REF, UModelMethod.getFullMethodName(  methodCallElement.getTargetMethod() , false ) );
    
    ITyped targetObject = methodCallElement.getTargetObject();
    // A call with no target object gets no TargetObject child.
    if (targetObject != null) {
      Element targetObjectNode = createElement( methodCallNode, ELEMENT_TARGET_OBJECT );
      createElementForValue( targetObjectNode, targetObject );
    }

    // A call that defines a variable is dumped through createElementForDefinition, passing the
    // call itself as the definition. A call without one lists its parameters directly in a
    // Parameters child, which is omitted when there are none.
    if (methodCallElement.getDefinedVariable() != null) {
      createElementForDefinition( methodCallNode, methodCallElement );
    } else {
      ISimpleExpression[] aParameterValues = methodCallElement.getParameters();
      appendValueList( methodCallNode, aParameterValues, ELEMENT_PARAMETERS );
    }

    return methodCallNode;
  }
  
  protected Element createElementForUnprocessedCodeElement( Node parent, IUnprocessedCodeElement element ) {
    Element xmlElement = createElement( parent, ELEMENT_UNPROCESSED_CODE_ELEMENT );
    Element description = createElement( xmlElement, ELEMENT_DESCRIPTION );
    // The kind and the free-text description go on a Description child rather than on the element
    // itself.
    setAttribute( description, ATTR_TYPE, CfeDumper.dumpUnprocessedElementKind( element ) );
    setAttribute( description, ATTR_VALUE, element.getDescription() );
    
    return xmlElement;
  }
 
  private static void setAttribute( Element description, String name, String value ) {
    // Null values are skipped, so callers can pass optional strings without checks. Each run of CR
    // and LF characters becomes one space, e.g. "a\r\nb" becomes "a b", keeping every attribute on
    // a single line.
    if(value != null) {
      description.setAttribute( name, _ENDLINE_PATTERN.matcher( value ).replaceAll( " " ) );
    }
  }
  
  /**
   * One or more consecutive carriage returns or line feeds.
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
  private static final String ATTR_NAMED = "named";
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

  //
  // XML Creation: if & switch Statement
  //
  
  protected Element createElementForIfStatement( Node parent, IIfStatement ifElement) throws FatalGraphCreationException {
    // The control value is written first, then Then and Else. A null target leaves that child
    // without a ref attribute.
    Element ifStatementNode = createElement( parent, ELEMENT_IF );
    
    processConditionalElement(ifStatementNode, ifElement);

    Element thenElement = createElement( ifStatementNode, ELEMENT_THEN );
    setElementRefAttribute( thenElement, ifElement.getThenFlowElement() );
    Element elseElement = createElement( ifStatementNode, ELEMENT_ELSE );
    setElementRefAttribute( elseElement, ifElement.getElseFlowElement() );
    
    return ifStatementNode;
  }
  
  protected Element createElementForSwitchStatement( Node parent, ISwitchStatement switchElement  ) throws FatalGraphCreationException {
    Element switchStatementNode = createElement( parent, ELEMENT_SWITCH );
    
    processConditionalElement(switchStatementNode,  switchElement);

    SwitchCase[] aCases = switchElement.getCases();
    // Each case records its target element, its constant and its own source location. Cases appear
    // in the order getCases returns them.
    for( int i = 0; i < aCases.length; i++ )
    {
      Constant constant = aCases[i].getConstant();
      Element caseNode = createElement( switchStatementNode, ELEMENT_CASE );
      setElementRefAttribute( caseNode, aCases[i].getFlowElement() );
      createElementForConstant( caseNode, constant );
      createElementForSourceLocation( caseNode, aCases[i].getSourceLocation() );
    }   

    // A Default element is always written. It gets a ref only when there is a default target.
    Element defaultNode = createElement( switchStatementNode, ELEMENT_DEFAULT );
    setElementRefAttribute( defaultNode, switchElement.getDefaultFlowElement() );
    
    return switchStatementNode;
  }
  
  //
  // XML Creation: Variables & Scopes
  //
  
  protected Element createElementForValue( Node parent, ISimpleExpression value ) throws FatalGraphCreationException {
    Element result;
    
    // Scoped variables end up with a scopeRef, which registers their scope as a side effect. An
    // IScopedVariable that is neither temporary nor named is treated as a parameter.
    if( value instanceof IScopedVariable ) {
      if( value instanceof TemporaryVariable ) {
        result = createElementForTmpVar( parent, (TemporaryVariable) value, false );
      } else if( value instanceof NamedVariable ) {
        result = createElementForNamedVar( parent, (NamedVariable) value );
      } else {
        result = createElementForUnnamedParameter( parent, (IParameter)value );
      }
      setElementScopeRefAttribute( result, ((IScopedVariable)value).getScope() );
    } else if( value instanceof ThisReference ) {
      result = createElementForThisReference( parent, (ThisReference)value );
    } else if( value instanceof GlobalVariable ) {
      result = createElementForGlobalVar( parent, (GlobalVariable)value );
    } else if( value instanceof FieldAccess ) {
      result = createElementForField( parent, (FieldAccess)value );
    } else if( value instanceof Constant ) {
      result = createElementForConstant( parent, (Constant)value );
    } else if( NullReference.INSTANCE.equals( value ) ) {
      result = createElement( parent, ELEMENT_NULL_REFERENCE );
    } else if ( value instanceof ArrayLengthAccess ) {
      result = createElement( parent, ELEMENT_ARRAY_LENGTH_ACCESS );
      // The array expression is dumped recursively as the child of ArrayLengthAccess.
      createElementForValue(result, ((ArrayLengthAccess)value).getArray());
    } else if( value instanceof ArrayInitExpression ) {
        result = createElementForArrayInit( parent, value );
    } else if( value instanceof ArrayElementAccess ) {
      result = createElementForArrayElementAccess( parent, (ArrayElementAccess)value );
    } else if ( value instanceof UnknownTypedValue ) {
      result = createElementForUnknownTypedValue( parent, (UnknownTypedValue)value );
    } else if( value instanceof PointerDeref ) {
      result = createElementForPointerDeref( parent, (PointerDeref) value );
    } else if( value instanceof VariableWrapper ) {
      // A wrapper produces no element of its own. The wrapped variable is dumped in its place,
      // including its scopeRef if it is scoped.
      result = createElementForValue( parent, ((VariableWrapper) value).getOriginalVariable() );
    } else {
      // Unknown kinds abort the dump. The message names the runtime class, or "null" when no value
      // was given.
      throw new FatalGraphCreationException(
        "Unsupported type of `Value' encountered:" + (value == null ? "null" : value.getClass().getName() ) );
    }
    
    return result;
  }

  private Element createElementForArrayInit( Node parent, ISimpleExpression value )
    throws FatalGraphCreationException
  {
    Element node = createElement( parent, ELEMENT_ARRAY_INIT_EXPRESSION );
    // The initializer's element values are nested inside a Values child, in the order getValues
    // returns them.
    Element lenNode = createElement( node, ELEMENT_VALUES );
    for( ISimpleExpression elementValue : ((ArrayInitExpression)value).getValues() ) {
      createElementForValue( lenNode, elementValue );
    }
    return node;
  }


  private Element createElementForArrayElementAccess( Node parent, ArrayElementAccess arrayAccess  ) {
    Element varNode = createElement( parent, ELEMENT_ARRAY_ELEMENT_ACCESS );
    // Only a textual name from the shared lValue dumper is written. The array and index are not
    // dumped as separate children.
    setAttribute( varNode, ATTR_NAME, _lValueDumper.dump( arrayAccess ) );
    return varNode;
  }

  protected Element createElementForNamedVar( Node parent, NamedVariable var ) {
    Element varNode = createElement( parent, ELEMENT_VAR );
    setAttribute( varNode, ATTR_NAME, var.getName() );

    return varNode;
  }

  protected Element createElementForUnnamedParameter( Node parent, IParameter parameter ) {
    Element varNode = createElement( parent, ELEMENT_VAR );
    // A parameter without a name is identified only by its toString text, in a toString attribute
    // instead of name.
    setAttribute( varNode, ATTR_TOSTRING, parameter.toString() );
    
    return varNode;
  }

  protected Element createElementForGlobalVar( Node parent, GlobalVariable globalVariable ) {
    Element varNode = createElement( parent, ELEMENT_GLOBAL_VAR );
    setAttribute( varNode, ATTR_NAME, globalVariable.getName() );

    // Collected here as a side effect so that dumpCfg can list every global variable seen under
    // NonscopeVars after all elements are dumped. The linked set keeps first-seen order and drops
    // repeats.
    _nonscopeVars.add( globalVariable );
    
    return varNode;
  }

  protected Element createElementForField( Node parent, FieldAccess var ) throws FatalGraphCreationException {
    Element varNode = createElement( parent, "Field" );
    // The name comes from the shared lValue dumper. The object whose field is accessed is then
    // dumped recursively as a child, so a chain like a.b.c nests one Field per access.
    setAttribute( varNode, ATTR_NAME, _lValueDumper.dump( var ) );
    setAttribute( varNode, "declaringType",
                  var.getField().getDeclaringType().getFullyQualifiedName() );
    setAttribute( varNode, "generalType", var.getType().getName() );
    createElementForValue( varNode, var.getParent() );

    return varNode;
  }
  
  protected Element createElementForTmpVar( Node parent, TemporaryVariable var, final boolean addFullScopeAttribute ) {
    Element result = createElement( parent, ELEMENT_TMP_VAR );
    // The localId comes from _lValueDumper. Because that dumper lives as long as the dump, a
    // temporary referenced in CFEs and listed in a scope is numbered by the same instance.
    setAttribute( result, ATTR_LOCAL_ID, _lValueDumper.getLocalizedVariableId( var ).toString() );
    
    // Only scope listings pass true, so fullScope appears on temporaries under Scopes but never
    // inside CFE elements.
    if(addFullScopeAttribute && var.hasFullScopeLife()) {
      setAttribute( result, ATTR_FULL_SCOPE, "true" );
    }

    return result;
  }

  protected Element createElementForConstant( Node parent, Constant constant ) {
    Element constantNode = createElement( parent, ELEMENT_CONSTANT );
    // The constant's value text comes from UConstant.dumpConstantValue with false as its second
    // argument. A named constant also gets named="true" and a nested type reference.
    String sValue = UConstant.dumpConstantValue( constant, false );
    setAttribute( constantNode, ATTR_VALUE, sValue );

    if (constant.isNamed()) {
      setAttribute( constantNode, ATTR_NAMED, "true" );
    }
    
    createElementForGeneralType( constantNode, constant.getType() );

    return constantNode;
  }

  protected Element createElementForUnknownTypedValue( Node parent, UnknownTypedValue value ) {
    // Carries only a type reference, with no name or value.
    Element variableNode = createElement( parent, ELEMENT_UNKNOWN_TYPED_VALUE );
    
    createElementForGeneralType( variableNode, value.getType() );
    
    return variableNode;
  }
  
  
  private Element createElementForPointerDeref( Node parent, PointerDeref deref ) throws FatalGraphCreationException {
    Element varNode = createElement( parent, "PointerDeref" );
    // The dereferenced pointer expression is dumped recursively as the only child.
    createElementForValue( varNode, deref.getPointer() );
    return varNode;
  }

  protected Element createElementForThisReference( Node parent, ThisReference thisReference ) {
    Element thisNode = createElement( parent, ELEMENT_THIS_REFERENCE );
    createElementForGeneralType( thisNode, thisReference.getType() );
    
    return thisNode;
  }

  protected void createElementForGeneralType( Element parent, IModelGeneralType type ) {
    // Reflection failures while describing a type are logged as warnings and leave the parent
    // without type details, so one unreadable type does not abort the dump.
    try {
      LanguageElementDumper.dumpGeneralTypeRef( type, parent, false );
    }
    catch( LanguageElementDumper.ReflectionException e ) {
      // promote exception thrown from reflection to warning
      Logger.INSTANCE.warn( e );
    }
  }

  protected Element createElementForScope( Node parent, VariableVisibilityScope scope ) {
    Element scopeNode = createElement( parent, ELEMENT_SCOPE );
    
    setScopeNodeAttributes( scopeNode, scope );
    
    // The enclosing scope ref is written only if that scope is registered. collectAllScopes
    // registers every ancestor first, so within dumpScopes the ref is present for each ancestor.
    VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
    createRelatedScopeElement( scopeNode, ELEMENT_ENCLOSING_SCOPE, enclosingScope );

    // Named variables come first sorted by name, then unnamed ones sorted by localized id. The
    // TreeSet keeps one entry for variables the comparator ranks equal, such as two named
    // variables with the same name.
    Set<IScopedVariable> declaredVariables = new TreeSet<IScopedVariable>( _comparatorForLocalVariable );
    declaredVariables.addAll( Arrays.asList( scope.getMembers() ) );
    appendScopeVariables( scopeNode, declaredVariables, ELEMENT_VARIABLES );
    
    return scopeNode;
  }
  
  private void appendScopeVariables( Element parent, Collection<? extends ISimpleLValue> variables, String sElementName ) {
    // An empty collection produces no wrapper element at all.
    if (variables.isEmpty()) {
      return;
    }

    Node variablesNode = createElement( parent, sElementName );
    for (ISimpleLValue variable : variables) {
      Element variableNode = createScopeVariableNode( variablesNode, variable );
      createElementForGeneralType( variableNode, variable.getType() );
      // Only temporaries carry a source location, and it is written only when present.
      if (variable instanceof TemporaryVariable ) {
        SourceLocation sourceLocation = ((TemporaryVariable) variable).getSourceLocation();
        if (sourceLocation != null) {
          createElementForSourceLocation( variableNode, sourceLocation);
        }
      }
    }
  }
  
  private void setScopeNodeAttributes( Element scopeNode, VariableVisibilityScope scope ) {
    // Uses indexOf rather than getScopeLocalId, so writing a scope never registers anything new
    // while _scopes is being iterated.
    setAttribute( scopeNode, ATTR_LOCAL_ID, Integer.toString( _scopes.indexOf( scope ) ) );

    String sScopeType = null;

    String sMethodName = scope.getMethod().getName();
    setAttribute( scopeNode, ATTR_METHOD, sMethodName );
    
    // Scopes that are neither parameter nor local scopes keep a null type, so setAttribute omits
    // scopeType for them.
    if (scope instanceof ParameterScope) {
      sScopeType = VALUE_SCOPE_TYPE_PARAM;
    } else if (scope instanceof LocalScope) {
      sScopeType = VALUE_SCOPE_TYPE_LOCAL;
    }
    setAttribute( scopeNode, ATTR_SCOPE_TYPE, sScopeType );
  }

  private Element createScopeVariableNode( Node variablesNode, ISimpleLValue var ) {
    // Temporaries are written as TmpVar with a localId and possibly fullScope. Other variables
    // become Var with a name or toString attribute plus the class name from extractClassName.
    if (var instanceof TemporaryVariable) {
      TemporaryVariable tmpVar = (TemporaryVariable) var;
      return createElementForTmpVar( variablesNode, tmpVar, true );
    } else {
      Element currentVariableNode = createElement( variablesNode, ELEMENT_VAR );
      if( var instanceof INamedVariable ) {
        setAttribute( currentVariableNode, ATTR_NAME, ((INamedVariable)var).getName() );
      } else {
        setAttribute( currentVariableNode, ATTR_TOSTRING, var.toString() );
      }
      setAttribute( currentVariableNode, ATTR_TYPE, extractClassName( var.getClass() ) );
      return currentVariableNode;
    }
  }
  
  private void createRelatedScopeElement( Node parent, String sRelatedElementName, VariableVisibilityScope scope ) {
    if (scope != null) {
      // Looks the scope up without registering it. An unregistered scope yields no element.
      int scopeLocalId = _scopes.indexOf( scope );
      if (scopeLocalId != -1) {
        Element relatedScopeNode = createElement( parent, sRelatedElementName );
        String sId = Integer.toString( scopeLocalId );
        setAttribute( relatedScopeNode, ATTR_SCOPE_REF, sId );
      }
    }
  }
  
  //
  // XML Creation: ExceptionBlock
  // 
  protected Element createElementForExceptionBlock( Node parent, IExceptionBlock block, String name ) {
    Element blockNode = createElement( parent, name );

    // Does not register the block. When called from dumpExceptionBlocks the block is already in
    // the list, so localId is always present there.
    int blockLocalId = _exceptionBlocks.indexOf( block );
    if (blockLocalId != -1) {
      setAttribute( blockNode, ATTR_LOCAL_ID, Integer.toString( blockLocalId ) );
    }

    return blockNode;
    
  }
  
  //
  // XML Creation: auxiliary methods
  //
  
  protected void processConditionalElement( Node element, IConditional conditional ) throws FatalGraphCreationException {
    Element controlValueNode = createElement( element, ELEMENT_CONTROL_VALUE );
    // If, switch and assert all write their control value inside a ControlValue child.
    createElementForValue( controlValueNode, conditional.getControlValue() );
  }

  protected void setElementIdAttribute( Element element, IControlFlowElement cfe ) throws FatalGraphCreationException {
    setAttribute( element, ATTR_LOCAL_ID, getCfeId( cfe ) );
    // localId is the dump-local position from _cfe2id, while id is the element's own getId value.
    // The two can differ.
    setAttribute( element, ATTR_ID, Integer.toString( cfe.getId() ) );
  }
  
  protected void setElementDistanceAttribute(Element element, IControlFlowElement cfe) {
    // Both finders are created at the start of dumpCfg, so this must not be called before dumpCfg
    // has built them.
    setAttribute(element, ATTR_DISTANCE_FROM_LEADER, Integer.toString(_distanceFromLeader.getDistance(cfe)));
    setAttribute(element, ATTR_DISTANCE_FROM_TERMINALS, Integer.toString(_distanceFromTerminals.getDistance(cfe)));
  }

  protected void setElementRefAttribute( Element element, IControlFlowElement referredCfe )
    throws FatalGraphCreationException {
    if (referredCfe != null) {
      setAttribute( element, ATTR_REF, getCfeId( referredCfe ) );
    }
  }
  
  protected void setElementRefAttribute( Element element, IControlFlowElement[] aReferredCfe )
    throws FatalGraphCreationException {
    // The ids are joined with commas, e.g. elements with ids 3 and 7 give ref="3,7". Index 0 is
    // read unconditionally, so callers pass only non-empty arrays, as createElementForNext and
    // createElementForPrev ensure.
    StringBuilder sb = new StringBuilder( getCfeId( aReferredCfe[0] ) );
    for( int i = 1; i < aReferredCfe.length; i++) {
      sb.append( ',' );
      sb.append( getCfeId( aReferredCfe[i] ) );
    }
    setAttribute( element, ATTR_REF, sb.toString() );
  }

  protected void setElementScopeRefAttribute( Element element, VariableVisibilityScope scope ) {
    // Unlike the scope lookups used while writing Scopes, this registers the scope when it is new.
    // This is how scopes first enter _scopes during the CFG and exception block sections.
    setAttribute( element, ATTR_SCOPE_REF, Integer.toString( getScopeLocalId( scope ) ) );
  }

  protected void setElementContainingBlockRefAttribute( Element element, IExceptionBlock containingBlock )
  {
    if( containingBlock != null ) {
      // Registering the block here is what puts it on the list that dumpExceptionBlocks later
      // walks.
      setAttribute( element, ATTR_EXCEPTION_BLOCK_REF, Integer.toString( getExceptionBlockLocalId( containingBlock ) ) );
    }
  }

  protected void setElementFlagsAttribute( Element element, IControlFlowElement cfe ) {
    long flags = cfe.getFlags();
    
    // Zero means no flags, and then the attribute is left out entirely.
    if (flags != 0) {
      setAttribute( element, ATTR_FLAGS, UCfeFlags.getFlagsPresentation(flags) );
    }
  }
  
  private void appendValueList( Node parent, ISimpleExpression[] aValues, String sListElementName ) throws FatalGraphCreationException {
    // An empty array produces no list element.
    if (aValues.length > 0) {
      Element paramsNode = createElement( parent, sListElementName );
      
      for( int i = 0; i < aValues.length; i++) {       
        createElementForValue( paramsNode, aValues[i] );
      }
    }
  }

  protected void dumpCfg() throws FatalGraphCreationException
  {
    // Calculate shortest path distances in the CFG
    _distanceFromLeader = CfgShortestWeightPathFinder.getShortestDistanceProvider(_graph, 
      ForwardCfeIterationDirection.INSTANCE, CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);
    _distanceFromTerminals = CfgShortestWeightPathFinder.getShortestDistanceProvider(_graph, 
      BackwardCfeIterationDirection.INSTANCE, CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);

    // Ids must exist before the first element is dumped, because Next, Prev and Leader refs point
    // forward as well as backward.
    assignIdsToGraphElements();
    String sMethodId = "";
    MethodParameterScope scope = null;
    
    // Only a MethodCfg supplies a method name and a parameter scope. Any other graph gets an empty
    // id and name attribute and no Parameters list.
    if( _graph instanceof MethodCfg) {
      MethodCfg methodCfg = (MethodCfg) _graph;
      scope = methodCfg.getParameterScope();
      sMethodId = UModelMethod.getFullMethodName(  methodCfg.getMethod() , false );
    }
    
      Element cfgNode = createElement( _root, ELEMENT_CFG  );
      setAttribute( cfgNode, ATTR_ID, sMethodId );
      
      setCfgFlagsAttribute(cfgNode, _graph);
    
      Element methodNode = createElement( cfgNode, ELEMENT_METHOD );
      setAttribute( methodNode, ATTR_NAME, sMethodId );

      Element leaderNode = createElement( cfgNode, ELEMENT_LEADER );
      // The graph's leader is written by reference to its localId rather than as a nested element.
      setElementRefAttribute( leaderNode, _graph.getLeader() );

      Element elementsNode = createElement( cfgNode, ELEMENT_ELEMENTS );
      int elementsCount = 0;
      // The count attribute equals the number of elements this iterator visits, which is also the
      // number of child elements written.
      for ( Iterator<IControlFlowElement> iter = FlowGraphForwardAllIterator.iterator( _graph); iter.hasNext(); ){
        createElementForCfe( elementsNode, iter.next() );
        elementsCount++;
      }  
      setAttribute( elementsNode, ATTR_COUNT, Integer.toString( elementsCount ) );

      Element terminalsNode = createElement( cfgNode, ELEMENT_TERMINALS );
      IControlFlowElement[] aTerminals = _graph.getTerminals();
      // Each terminal becomes an empty Cfe element whose ref points at the dumped element.
      for( int i = 0; i < aTerminals.length; i++) {
        Element cfeNode = createElement( terminalsNode, ELEMENT_CFE );
        setElementRefAttribute( cfeNode, aTerminals[i] );
      }
    
    if( scope != null ) {
      // Parameters are listed without calling setElementScopeRefAttribute, so this step alone does
      // not register the parameter scope.
      appendScopeVariables( cfgNode, Arrays.asList( scope.getParameters() ), "Parameters" );
    }
    // Written last so that global variables met anywhere in the elements above are included.
    // Nothing is written if none were met.
    appendScopeVariables( cfgNode, _nonscopeVars, ELEMENT_NONSCOPE_VARS );
  }
  
  private void setCfgFlagsAttribute( Element element, ICfg cfg ) {
    if (cfg instanceof IMethodCfg) {
      // Method graph flags are a char bit set. Zero means none and no attribute is written.
      char flags = ((IMethodCfg)cfg).getFlags();
      if (flags != 0 ) {
        setAttribute( element, ATTR_FLAGS,  UCfgFlags.getFlagsPresentation(flags) );
      }
    }
  }

  //
  // XML Creation Methods
  //
  
  /**
   * Creates scope related elements
   * Must be called after the whole graphs dumped (all scope parent links need to be calculated)
   */
  protected void dumpScopes() {    
    // The Scopes element is always written, even when no scope was registered.
    Node scopesNode = createElement( _root, ELEMENT_SCOPES );
    
    //create all scopes (including ancestors)
    collectAllScopes();
    
    //dump the scopes
    _scopes.forEach( scope -> createElementForScope( scopesNode, scope) );
  }

  private void collectAllScopes() {
    // The bound is taken before any ancestors are appended. Ancestors are reached through
    // recursion instead, e.g. with [A] where A sits inside B and B inside C, the result is [A, B,
    // C].
    int initialScopesCount = _scopes.size();
    for (int i = 0 ; i < initialScopesCount; i++) {
      VariableVisibilityScope scope = _scopes.get( i );
      collectAllRelatedScopes( scope );
    }
  }

  private void collectAllRelatedScopes( VariableVisibilityScope scope ) {
    // The recursion climbs every enclosing scope up to the outermost one. A scope that is already
    // registered is not added twice, but the climb still continues past it.
    VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
    if (enclosingScope != null ) {
      addScope( enclosingScope );
      collectAllRelatedScopes( enclosingScope );
    }
  }

  protected void dumpExceptionBlocks() throws FatalGraphCreationException {
    // Unlike Scopes, the ExceptionBlocks element is omitted when no block was registered.
    if (_exceptionBlocks.size() == 0) {
      return;
    }

    Node exceptionBlocksNode = createElement( _root, ELEMENT_EXCEPTION_BLOCKS );
    
    // The size is re-read on every pass because dumping a block can register new ones (its try,
    // finally, containing or catch blocks). Those are appended and dumped later in the same loop.
    for (int i = 0; i < _exceptionBlocks.size(); i++ ) {
      IExceptionBlock block = _exceptionBlocks.get( i );
      createElementForExceptionBlock( exceptionBlocksNode, block );
    }
  }
  
  protected void createElementForExceptionBlock( Node parent, IExceptionBlock block ) throws FatalGraphCreationException {
    Element blockNode = createElementForExceptionBlock( parent, block, ELEMENT_EXCEPTION_BLOCK );

    // Classified by getBlockName. Unknown kinds fall back to the class name with a warning.
    String sType = getBlockName( block );
    setAttribute( blockNode, ATTR_TYPE,  sType );

    // Subordinate blocks point back to their try block. Other blocks are read as try blocks and
    // point to their finally block when one exists. Both references register the target block if
    // it is new.
    if( block instanceof ITrySubordinateBlock ) {
      setAttribute( blockNode, ATTR_TRY_BLOCK_REF, 
                    String.valueOf( getExceptionBlockLocalId( ((ITrySubordinateBlock)block).getTryBlock() ) ) );
    } else {
      IFinallyBlock finallyBlock = ((ITryBlock)block).getFinallyBlock();
      if (finallyBlock != null) {
        setAttribute( blockNode, ATTR_FINALLY_BLOCK_REF,  
                      String.valueOf( getExceptionBlockLocalId( finallyBlock ) ) ); 
      }
    }

     // The containing block is referenced by localId and registered if it is new.
     IExceptionBlock containingBlock = block.getContainingBlock();
     if (containingBlock != null) {
       setAttribute( blockNode, ATTR_CONTAINING_BLOCK,  String.valueOf( getExceptionBlockLocalId( containingBlock ) ) );
     }
      
    createLeaderAndTerminals( block, blockNode );
   
    if( block instanceof ITryBlock ) {
      createsElementsForExceptionsCaught( (ITryBlock)block, blockNode );
    }
    
    // The scope ref registers the block's scope, which is one reason dumpScopes runs after this
    // section.
    if( block instanceof IScopeBlock ) {
      setElementScopeRefAttribute( blockNode, ((IScopeBlock)block).getScope() );
    }
  }

  protected void createElementForSourceLocation( Element parent, SourceLocation sourceLocation ) {
    // A SourceRef element is always created. A missing location is flagged with
    // range-unknown="true" instead of the line attributes.
    Element element = createElement( parent, SOURCE_REFERENCE );
    if( sourceLocation != null ) {
      if( _bDumpFile ) {
        // The absolute path is passed through PathMapper.unifyPath before being written.
        setAttribute( element, ATTR_FILE,
          PathMapper.getInstance().unifyPath(  sourceLocation.getFile().getAbsolutePath() ) );
      }
      setAttribute( element, ATTR_SRC_START_LINE, String.valueOf( sourceLocation.getStartLine() ) );
      setAttribute( element, ATTR_SRC_START_LINE_OFFSET, String.valueOf( sourceLocation.getStartLineOffset() ) );
      setAttribute( element, ATTR_SRC_END_LINE, String.valueOf( sourceLocation.getEndLine() ) );
      setAttribute( element, ATTR_SRC_END_LINE_OFFSET, String.valueOf( sourceLocation.getEndLineOffset() ) );
    } else {
      setAttribute( element, ATTR_SRC_UNAVAILABLE, "true" );
    }
    // Adds a FirstLine child only when the location is known.
    createFirstSourceLine( element, sourceLocation );
  }
  protected void createElementForNext( Node element, IControlFlowElement cfe ) throws FatalGraphCreationException {
    // Successors are written as one comma-joined ref list. An element with no successors gets no
    // Next element.
    IControlFlowElement[] nextCfes = cfe.getPossibleNextFlowElements();
    
    if (nextCfes.length > 0) {
      Element nextNode = createElement( element, ELEMENT_NEXT );
      setElementRefAttribute( nextNode, nextCfes );      
    }
  }
  
  private void createElementForPrev( Node parent, IControlFlowElement element ) throws FatalGraphCreationException
  {
    // Predecessors use the same comma-joined ref form as Next.
    IControlFlowElement[] aPrevCfe = element.getPreviousFlowElements();
    if( aPrevCfe.length != 0 ) {
      Element prevNode = createElement( parent, ELEMENT_PREV );
      setElementRefAttribute( prevNode, aPrevCfe );
    }
  }

  

  //
  // Auxilary
  // 

  private static String getBlockName( IExceptionBlock block ) {
    // The checks run in order, so a block matching several interfaces gets the first matching
    // name, with ScopeBlock checked first.
    if( block instanceof IScopeBlock ) {
      return "ScopeBlock";
    } else if( block instanceof ITryBlock ) {
      return "TryBlock";
    } else if( block instanceof ICatchBlock ) {
      return "CatchBlock";
    } else if( block instanceof IFinallyBlock ) {
      return "FinallyBlock";
    } else {
      String sTypeName = block.getClass().getName();
      Logger.INSTANCE.warn( "Unexpected element type: " + sTypeName );
      return sTypeName;
    }
  }
  
  private void createsElementsForExceptionsCaught( ITryBlock tryBlock, Element blockNode )
  {
    ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
    // CaughtExceptions is written for every try block, even with no catch blocks. Each catch block
    // becomes one Exception child.
    Element caughtsNode = createElement( blockNode, ELEMENT_CAUGHTS );
    for( int i = 0; i < aCatchBlocks.length; i++ )
    {
      IModelGeneralType[] caughtTypes = aCatchBlocks[i].getCaughtTypes();
      // The names of a multi-type catch are joined with "|", e.g. types A and B give type="A|B".
      String[] asCaughtTypes = Arrays.stream( caughtTypes ).map( t -> t.getName() ).toArray( String[]::new );
      Element caughtExceptionNode = createElement( caughtsNode, ELEMENT_EXCEPTION );
      setAttribute( caughtExceptionNode, ATTR_TYPE,  UString.concatenate( asCaughtTypes, "|" ) );
      // The reference registers the catch block, so it is also dumped as a block of its own later
      // in the same dumpExceptionBlocks loop.
      setAttribute( caughtExceptionNode, ATTR_EXCEPTION_BLOCK_REF, String.valueOf( getExceptionBlockLocalId( aCatchBlocks[i] ) ) );
    }
  }
  
  private void createLeaderAndTerminals( IExceptionBlock block, Element parent ) throws FatalGraphCreationException {
    Element leaderNode = createElement( parent, ELEMENT_LEADER );
    // A block with no leader leaves Leader without a ref attribute.
    setElementRefAttribute( leaderNode, block.getLeader() );
    
    Element terminalsNode = createElement( parent, ELEMENT_TERMINALS );
    IPossibleTerminal[] terminals = block.getTerminals();
	int length = terminals.length;
    for(int i = 0; i < length; i++) {
	  IControlFlowElement terminal = terminals[i];
      Element cfeNode = createElement( terminalsNode, ELEMENT_CFE );
      setElementRefAttribute( cfeNode, terminal );
    }
  }
  
  private void createFirstSourceLine( Element parent, SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return;
    }
    
    Element sourceLineNode = createElement( parent, ELEMENT_FIRST_LINE );
    // The text comes from SourceUtil.getAnnotatedSourceReference, and line breaks in it are
    // flattened to spaces by setAttribute.
    String sourceStr = SourceUtil.getAnnotatedSourceReference( sourceLocation );
    setAttribute( sourceLineNode, ATTR_SRC_LINE, sourceStr );
  }
  
  /**
   * Returns the XML dump of the given CFG as a string, or the exception text if dumping fails.
   */
  public static String getCfgScopelessDump( ICfg cfg, boolean bDumpFile ) {
    
    // A new dumper is made for each call, so no state is shared with other callers. Any exception
    // is logged and its toString is returned in place of XML. The bytes are turned into a string
    // with the platform's default charset.
    try {
      Document document = new BasicCfgXmlDumper(bDumpFile).dumpGraphToXml( cfg );
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      XMLUtil.writeXmlDocument( document, outputStream );
      return outputStream.toString();
    } catch (Exception e) {
      Logger.INSTANCE.warn( "Exception when dumping CFG", e );
      return e.toString();
    }
    
  }

  //
  //  Nested Types
  //
  
  private static final class NameComparatorForNamedVariable implements Comparator<INamedVariable> {
    public int compare( INamedVariable o1, INamedVariable o2 ) {
      // Plain String order, case sensitive, so "B" sorts before "a".
      return o1.getName().compareTo( o2.getName() );
    }
    static final Comparator<INamedVariable> INSTANCE = new NameComparatorForNamedVariable();
  }
  
  //
  // Fields
  //
  
  private Document _document = null;
  /**
   * The document root. Each top-level section is appended directly under it.
   */
  private Node _root = null;
  
  private ICfg _graph = null;
  
  /**
   * The index of each scope is its localId. Entries are only appended during a dump, so indices
   * stay stable until clear.
   */
  private final List<VariableVisibilityScope> _scopes = new ArrayList<VariableVisibilityScope>();
  private final Set<GlobalVariable> _nonscopeVars = new LinkedHashSet<GlobalVariable>();
  private CfgShortestWeightPathFinder _distanceFromTerminals;
  private CfgShortestWeightPathFinder _distanceFromLeader;
  
  /**
   * Same index-as-localId rule as _scopes. It grows while dumpExceptionBlocks iterates it.
   */
  private final List<IExceptionBlock> _exceptionBlocks = new ArrayList<IExceptionBlock>();
  /**
   * The identity map gives two distinct element objects separate ids even if they compare equal.
   */
  private final Map<IControlFlowElement, Integer> _cfe2id = new IdentityHashMap<IControlFlowElement, Integer>();


  /**
   * Lives as long as the dumper and is cleared after each dump. It provides field and array access
   * names and the localized temporary ids, with this references dumped as null.
   */
  private final LocalizedTmpVarDumper _lValueDumper = new LocalizedTmpVarDumper(){
    @Override
    protected String dumpThisReference( ThisReference expression ) {
      return null;
    }
  };

  private final boolean _bDumpFile;

  private final Comparator<ISimpleLValue> _idComparatorForUnnamedValueSymbol = new Comparator<ISimpleLValue>() {
    public int compare( ISimpleLValue object1, ISimpleLValue object2) {
      int firstId = _lValueDumper.getLocalizedVariableId( object1 );
      int secondId = _lValueDumper.getLocalizedVariableId( object2 );
      // Temporaries are ordered by the same localized ids written as their localId attributes.
      return firstId - secondId;
    }  
  };
  
  private final Comparator<ISimpleLValue> _comparatorForLocalVariable = new Comparator<ISimpleLValue>() {
    public int compare( ISimpleLValue object1, ISimpleLValue object2) {
      boolean firstNotNamed = !(object1 instanceof INamedVariable); 
      boolean secondNotNamed = !(object2 instanceof INamedVariable);

      // Named variables sort before unnamed ones, e.g. {tmp id 2, x, tmp id 0, a} becomes a, x,
      // tmp 0, tmp 2.
      if (firstNotNamed && secondNotNamed) {
        return _idComparatorForUnnamedValueSymbol.compare( object1, object2 );
      } else if (firstNotNamed || secondNotNamed) {
        //if first is not named it should be after any named variable
        return firstNotNamed ? 1 : -1;
      } else {
        return NameComparatorForNamedVariable.INSTANCE.compare( (INamedVariable)object1, (INamedVariable) object2 );
      }
    }  
  };
  
  private static final PerformanceMeter _DUMP_XML_METER = UProfiler.getMeter( "BasicCfgXmlDumper.dumpGraphToXml" );
}
