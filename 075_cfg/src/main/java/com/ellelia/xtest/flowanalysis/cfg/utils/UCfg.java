/*
 * Static helpers over method control flow graphs. calculateCfgVersion fingerprints a graph in
 * fixed steps: it dumps the graph to XML, appends a text trace of the types, flags and call
 * targets its elements use, and hashes all the bytes with SHA-256. getNextElements widens an
 * element's normal successors with the catch and finally leaders that its enclosing exception
 * blocks can reach. Both breadth-first walkers expand elements only through getNextElements. The
 * remaining methods filter or check arrays of graph results.
 */
package com.ellelia.xtest.flowanalysis.cfg.utils;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.dumper.BasicCfgXmlDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.PathMapper;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphForwardAllIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.result.FailedGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class UCfg
{
  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private UCfg() {
    // empty constructor
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static Collection<IMethodCfg> toCollection( IGraphCreationResult[] results )
  {
    // Results without a graph are skipped, so the collection can be shorter than the array; order
    // follows the array.
    Collection<IMethodCfg> graphs = new ArrayList<IMethodCfg>();
    for( IGraphCreationResult result : results ) {
      IMethodCfg cfg = result.getGraph();
      if( cfg != null ) {
        graphs.add( cfg );
      }
    }
    return graphs;
  }
  
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static void calculateIdentifiers( IGraphCreationResult[] results )
  {
    // An index loop is used because a failing slot is overwritten in the array itself.
    for( int i= 0; i<results.length; ++i ) {
      IMethodCfg cfg = results[i].getGraph();
      if( cfg != null ) {
        // The returned identifier is discarded; the call only shows whether one can be computed.
        // Any exception replaces the slot with a failed result for the same method, so
        // toCollection later drops that graph.
        try {
          cfg.getIdentifier();
        } catch( Exception e ) {
          Logger.INSTANCE.debug( "Failed to calculate cfgIdentifier for method "+cfg.getMethod() );
          results[i] = new FailedGraphCreationResult( cfg.getMethod() );
        }
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Calculates version of CFG.
   */
  public static byte[] calculateCfgVersion( IMethodCfg graph )
  {
    // The meter is stopped in finally, so time is recorded even when cfgVersion throws.
    _CFG_VERSION_METER.start();
    try {
      return cfgVersion( graph );
    } finally {
      _CFG_VERSION_METER.stop();
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static byte[] cfgVersion( IMethodCfg cfg )
  {
    try {
      // Source locations are written as a File element holding only the path unified by
      // PathMapper. A null location adds no element.
      BasicCfgXmlDumper cfgDumper = new BasicCfgXmlDumper( true ) {
        @Override
        protected void createElementForSourceLocation( Element parent, SourceLocation sourceLocation )
        {
          if( sourceLocation != null ) {
            Element element = createElement( parent, "File" );
            element.setTextContent( PathMapper.getInstance().unifyPath( sourceLocation.getFile().getAbsolutePath() ) );
          }
        }
      };

      Document doc = cfgDumper.dumpGraphToXml( cfg );
      ByteArrayOutputStream ostream = new ByteArrayOutputStream();
      // The XML bytes come first and the language trace follows in the same stream, so changing
      // either format or their order changes every version.
      XMLUtil.writeXmlDocument( doc, ostream );
      writeLanguageElements( ostream, cfg );
      // Equal dumps and traces give the same 32-byte digest.
      MessageDigest algorithm = MessageDigest.getInstance( "SHA-256" );
      algorithm.reset();
      algorithm.update( ostream.toByteArray() );
      return algorithm.digest();
    } catch( Exception e ) {
      // Any failure, such as a missing digest algorithm or an XML write error, is rethrown
      // unchecked with the method's name.
      throw new ParasoftRuntimeException( "Cannot calculate CFG version for: " + cfg.getMethod().toString(), e );
    }
  }

  /**
   * For each element in forward order, this writes the typed values it reads, then the variables
   * it defines if it is a definition. For a call it then writes the declaring type's fully
   * qualified name, a colon and the target identifier; a call with no declaring type writes only
   * the identifier.
   */
  private static void writeLanguageElements( OutputStream outputStream, ICfg graph )
  {
    FlowGraphIterator iterator = FlowGraphForwardAllIterator.iterator( graph );
    while( iterator.hasNext() ) {
      IControlFlowElement cfe = iterator.next();
      for( ISimpleExpression accessed : cfe.getAccessedValues() ) {
        handleValues( outputStream, accessed );
      }
      if( cfe instanceof IDefinition ) {
        for( ILValue defined : ((IDefinition)cfe).getDefinedVariables() ) {
          handleValues( outputStream, defined );
        }
      }
      if( cfe instanceof IMethodCall ) {
        IModelMethod targetMethod = ((IMethodCall)cfe).getTargetMethod();
        IModelType declaringType = targetMethod.getDeclaringType();
        if( declaringType != null ) {
          writeString( outputStream, declaringType.getFullyQualifiedName() );
          writeString( outputStream, ":" );
        }
        writeString( outputStream, targetMethod.getIdentifier() );
      }
    }
  }

  /**
   * Each typed value writes five colon-separated fields: type name, simple-type flags, u when
   * unsigned, size, and the variable flags for a named variable. A field with nothing to write
   * stays empty. For example, a signed non-variable of name T, size 4 and no simple type gives
   * T:::4:. Untyped values write nothing, and records have no separator between them.
   */
  private static void handleValues( OutputStream outputStream, ISimpleExpression expression )
  {
    for( ISimpleExpression value : expression.getValues() ) {
      if( value instanceof ITyped ) {
        IModelGeneralType type = UModelGeneralType.stripTypedefs( ((ITyped)value).getType() );

        //Name of type
        writeString( outputStream, type.getName() );
        writeString( outputStream, ":" );

        //Flags
        if( type.getSimpleType() != null ) {
          writeString( outputStream, String.valueOf( type.getSimpleType().getFlags() ) );
        }
        writeString( outputStream, ":" );

        //Contains unsigned type inside?
        if( UModelGeneralType.isUnsigned( type ) ) {
          writeString( outputStream, "u" );
        }
        writeString( outputStream, ":" );

        //Size of type (or pointee type for pointers)
        int size = -1;
        // Size is read from the type after volatile, const and atomic are also stripped, while
        // name and flags came from the typedef-stripped type. A pointer reports its pointee's size
        // and a primitive-based type its own size; any other type keeps -1 and writes nothing.
        type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic( type );
        if( type.isPointer() ) {
          size = type.getElementType().getSize();
        } else if( isConnectedToPrimitive( type )){
          size = type.getSize();
        }
        if( size != -1 ) {
          writeString( outputStream, String.valueOf( size ) );
        }
        writeString( outputStream, ":" );

        //Flags of variable
        if( value instanceof INamedVariable ) {
          writeString( outputStream, String.valueOf( ((INamedVariable)value).getFlags() ) );
        }
      }
    }
  }

  /**
   * Returns true when the stripped type is primitive, or is an array or pointer whose element
   * chain ends in a primitive. For example, a pointer to an array of a primitive gives true; null
   * gives false.
   */
  private static boolean isConnectedToPrimitive( IModelGeneralType type )
  {
    if( type == null ) {
      return false;
    }
    type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
    if( type.isPrimitive() ) {
      return true;
    } else if( type.isArray() ) {
      return isConnectedToPrimitive( type.getComponentType() );
    } else if( type.isPointer() ) {
      return isConnectedToPrimitive( type.getElementType() );
    }
    return false;
  }

  /**
   * I/O errors are logged, not thrown, so a piece of the trace can be missing without failing the
   * version. The bytes use the platform default charset.
   */
  private static void writeString( OutputStream outputStream, String string )
  {
    try {
      outputStream.write( string.getBytes() );
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns set of elements which can be executed after given element.
   *
   * @param element CFE for which next elements will be calculated.
   * @return set of next elements
   */
  public static Set<IControlFlowElement> getNextElements( IControlFlowElement element )
  {
    // The LinkedHashSet keeps normal successors first and drops duplicates; a finally leader
    // reached from both a try and its catch appears once.
    Set<IControlFlowElement> result = new LinkedHashSet<IControlFlowElement>();
    for( IControlFlowElement nextElement : element.getPossibleNextFlowElements() ) {
      result.add( nextElement );
    }

    // The walk goes outward through every enclosing block, so the handlers of outer try blocks are
    // added as well as the innermost one.
    IExceptionBlock block = element.getContainingBlock();
    while( block != null ) {
      // A try block that is also a scope block adds nothing, but the walk still continues past it.
      if( block instanceof ITryBlock && !(block instanceof IScopeBlock) ) {
        ITryBlock tryBlock = (ITryBlock)block;
        for( ICatchBlock catchBlock : tryBlock.getCatchBlocks() ) {
          result.add( catchBlock.getLeader() );
        }
        if( tryBlock.getFinallyBlock() != null ) {
          result.add( tryBlock.getFinallyBlock().getLeader() );
        }
      }
      // When the walk is in a catch block, the finally of that catch's try is also reachable.
      if( block instanceof ICatchBlock ) {
        IFinallyBlock finallyBlock = ((ICatchBlock)block).getTryBlock().getFinallyBlock();
        if( finallyBlock != null ) {
          result.add( finallyBlock.getLeader() );
        }
      }
      block = block.getContainingBlock();
    }

    return result;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static class BreadthFirstSearchTreeBuilder implements Supplier<IControlFlowElement>
  {

    /**
     * Don't process next elements after these elements
     */
    private Set<IControlFlowElement> _stopElements = new HashSet<IControlFlowElement>();

    /**
     * Elements already returned by BFS builder, but not processed (next elements didn't be added to BFS queue).
     */
    private Queue<IControlFlowElement> _returnedNotAnalyzed = new ArrayDeque<IControlFlowElement>();

    /**
     * An element is queued only when it is first added to the visited set, so no element is
     * returned twice.
     */
    private Queue<IControlFlowElement> _bfsQueue = new ArrayDeque<IControlFlowElement>();
    private Set<IControlFlowElement> _visitedElements = new HashSet<IControlFlowElement>();

    /**
     * Marking start elements visited at once keeps them from being queued again when they are
     * reached as successors.
     */
    public void addStartElement( IControlFlowElement element )
    {
      _bfsQueue.add( element );
      _visitedElements.add( element );
    }

    /**
     * Stop elements are checked when successors are expanded, not when elements are returned. A
     * stop element is still returned, but nothing after it is queued. A stop added after its
     * element was returned, but before expansion, still takes effect.
     */
    public void addStopElement( IControlFlowElement element )
    {
      _stopElements.add( element );
    }

    /**
     * Pending work is dropped, but the visited and stop sets are kept, so elements already seen
     * are never returned again.
     */
    public void clear()
    {
      _bfsQueue.clear();
      _returnedNotAnalyzed.clear();
    }

    @Override
    public IControlFlowElement get()
    {
      // Successors are expanded lazily, only when the queue is empty, in the order their elements
      // were returned. For start A with successors B and C, the first get returns A, the second
      // expands A and returns B, and the third returns C.
      if( _bfsQueue.isEmpty() ) {
        while( _bfsQueue.isEmpty() && !_returnedNotAnalyzed.isEmpty() ) {
          IControlFlowElement element = _returnedNotAnalyzed.poll();
          if( !_stopElements.contains( element ) ) {
            for( IControlFlowElement nextElement : UCfg.getNextElements( element ) ) {
              if( _visitedElements.add( nextElement ) ) {
                _bfsQueue.add( nextElement );
              }
            }
          }
        }
      }
      
      // Null means everything reachable and not cut off by stop elements has been returned.
      if( _bfsQueue.isEmpty() ) {
        return null;
      } else {
        IControlFlowElement element = _bfsQueue.poll();
        // The element is recorded here so that a later call can expand its successors.
        _returnedNotAnalyzed.add( element );
        return element;
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * @param startElement element which should be in BFS tree
   * @param visitedElements already visited elements, contains in result tree source element
   */
  public static void buildBreadthFirstSearchTree( IControlFlowElement startElement,
                                                  Set<IControlFlowElement> visitedElements )
  {
    // If the start is already visited, nothing is walked, so elements reachable only through it
    // stay out of the set. Otherwise every element reachable through getNextElements is added, and
    // the walk does not pass through elements that were already present.
    if( !visitedElements.add( startElement ) ) {
      return;
    }
    Queue<IControlFlowElement> bfsQueue = new ArrayDeque<IControlFlowElement>();
    bfsQueue.add( startElement );

    while( !bfsQueue.isEmpty() ) {
      for( IControlFlowElement nextElement : getNextElements( bfsQueue.poll() ) ) {
        if( visitedElements.add( nextElement ) ) {
          bfsQueue.add( nextElement );
        }
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Checks whether all the specified IMethodCfg objects originate from the code model.
   * <br>An empty array always yields {@code false}.
   */
  public static boolean areAllMethodCfgsCodeModel( IMethodCfg[] methodCfgs )
  {
    if( methodCfgs.length == 0 ){
      return false;
    }
    // The loop stops at the first graph that is not flagged as code model.
    for( IMethodCfg methodCfg : methodCfgs ) {
      if( !UCfgFlags.isCodeModel( methodCfg ) ) {
        return false;
      }
    }
    return true;
  }
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private final static PerformanceMeter _CFG_VERSION_METER =
      UProfiler.getMeter( "UCfg.calculateCfgVersion" );
}
