/*
 * Holds a read-only control flow graph of one method: the language and its version, a reference to
 * the method, the parameter scope, flags and a flat array of the elements returned by this graph's
 * iterator. The constructor lets the superclass store the leader and terminals, then walks the
 * graph to fill the element array and binds each element to this graph. Positions in that array
 * key a lazily built element-to-index map and a lazily computed array of forward shortest
 * distances; the version string, identifier and complexity are also computed on first request.
 * processCfg writes and readCfg reads the same keys, and readCfg rebuilds predecessor links from
 * successor links once the elements are read.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.dumper.BasicCfgXmlDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.AbstractControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.iterator.CfgShortestWeightPathFinder;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.scales.HeavyCallsCfeScales;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfg;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg;
import com.ellelia.xtest.flowanalysis.cfg.visitor.CfgComplexityEvaluator;
import com.ellelia.xtest.flowanalysis.common.Convert;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The frozen (read-only) version of CFG for method.
 */
public class MethodCfg extends ROCfg implements IMethodCfg {

  private static final long serialVersionUID = 1L;

  private String _sLanguage;

  /**
   * The language version of the analyzed file.
   */
  private int _languageVersion;

  /**
   * Kept as a model identifier; getMethod resolves it through getModel on every call.
   */
  private IModelId<IModelMethod> _method = null;
  private MethodParameterScope _paramScope = null;
  /**
   * The order of this array defines the indices used by getCfe, getCfeIndex and the _distances
   * cache.
   */
  private IControlFlowElement[] _elements = null;

  /**
   * The map containing index of CFE in the {@link #_elements}.
   */
  private final transient Map<IControlFlowElement, Integer> _cfe2id = new HashMap<IControlFlowElement, Integer>();

  /**
   * A cache storing the shortest distances to all CFEs in this CFG calculated in the forward direction.
   * The entry with index i refers to the CFE at index i in {@link #_elements}.
   */
  private volatile int[] _distances = null;

  /**
   * Written as an int under "flags" and cast back to char when read.
   */
  private char _flags = (char)0;

  /**
   * Null when built through the shorter constructors; getCfgVersion computes and stores it on
   * first request.
   */
  private String _sCfgVersion;

  /**
   * Computed by UCfgIdentifier on the first getIdentifier call and reused afterwards.
   */
  private ICfgIdentifier _identifier;
  /**
   * The value -1 marks "not yet computed"; getComplexity replaces it with the evaluator's result.
   */
  private transient int _complexity = _UNKNOWN_COMPLEXITY;

  private static final String _LANGUAGE = "lang";

  /**
   * Key related to language version.
   */
  private static final String _LANGUAGE_VERSION = "langVer";

  private static final String _METHOD = "method";

  private static final String _PARAM_SCOPE = "paramScope";

  private static final String _ELEMENTS = "elements";

  private static final int _UNKNOWN_COMPLEXITY = -1;

  /**
   * Leaves every field at its default so that readCfg can fill them.
   */
  public MethodCfg() {
    super();
  }

  public MethodCfg( final String sLanguage,
                    final int languageVersion,
                    final IModelMethod method,
                    final MethodParameterScope paramScope,
                    final IControlFlowElement leader,
                    final IPossibleTerminal[] aTerminals ) {
    // Uses no flags, i.e. the char value zero.
    this( sLanguage, languageVersion, method, paramScope, leader, aTerminals, '\0' );
  }

  public MethodCfg( final String sLanguage,
                    final int languageVersion,
                    final IModelMethod method,
                    final MethodParameterScope paramScope,
                    final IControlFlowElement leader,
                    final IPossibleTerminal[] aTerminals,
                    final char flags ) {
    // Passes a null version, so getCfgVersion derives it from the graph later.
    this( sLanguage, languageVersion, method, paramScope, leader, aTerminals, flags, null );
  }

  public MethodCfg( final String sLanguage,
                    final int languageVersion,
                    final IModelMethod method,
                    final MethodParameterScope paramScope,
                    final IControlFlowElement leader,
                    final IPossibleTerminal[] aTerminals,
                    final char flags,
                    final String sVersion ) {
    // The leader and terminals must be stored first because initializeElements walks the graph
    // through this object's iterator.
    super( leader, aTerminals );
    _sLanguage = sLanguage;
    _languageVersion = languageVersion;
    _method = ModelIdFactory.getModelIdentifier( method );
    _paramScope = paramScope;
    // Besides collecting the elements, this points each element's containing graph at this object.
    _elements = initializeElements();
    _flags = flags;
    _sCfgVersion = sVersion;
  }

  @Override
  public final String getLanguage() {
    return _sLanguage;
  }

  @Override
  public final int getLanguageVersion() {
    return _languageVersion;
  }

  @Override
  public final IModelMethod getMethod() {
    return _method.getModel();
  }

  @Override
  public final MethodParameterScope getParameterScope() {
    return _paramScope;
  }

  @Override
  public IControlFlowElement[] getElements() {
    return _elements;
  }

  @Override
  public char getFlags() {
    return _flags;
  }

  @Override
  public String getCfgVersion() {
    if( _sCfgVersion == null ) {
      // The version bytes computed from the whole graph are stored Base64-encoded, so later calls
      // return the same string.
      _sCfgVersion = Convert.toBase64String( UCfg.calculateCfgVersion( this ) );
    }
    return _sCfgVersion;
  }

  @Override
  public IControlFlowElement getCfe( final int index ) {
    // An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
    return _elements[index];
  }

  @Override
  public int getCfeIndex( final IControlFlowElement cfe ) {
    // Lazily build the index map
    int result;
    synchronized( this ) {
      // An empty map triggers the build, so the map is filled once under the lock; with an empty
      // element array it stays empty and every call returns -1.
      if( _cfe2id.size() == 0 ) {
        for( int i = 0; i < _elements.length; i++ ) {
          _cfe2id.put( _elements[i], Integer.valueOf( i ) );
        }
      }
      // An element not in the array yields -1, which is then logged together with the method's
      // full name and signature.
      result = _cfe2id.getOrDefault( cfe, Integer.valueOf( -1 ) ).intValue();
    }
    if( result == -1 ) {
      IModelMethod method = getMethod();
      Logger.INSTANCE.error( "Cannot find CFE in CFG for: "
                             + UModelMethod.getFullMethodName( method, false )
                             + UModelMethod.getMethodSignature( method ) );
      Logger.INSTANCE.error( cfe );
    }
    return result;
  }

  @Override
  public ICfgIdentifier getIdentifier() {
    if( _identifier == null ) {
      _identifier = UCfgIdentifier.get( this );
    }
    return _identifier;
  }

  @Override
  public int getShortestDistance( final IControlFlowElement element ) {
    // Initialization is thread-safe
    if( _distances == null ) {
      // Double-checked: the volatile field is tested again under the lock so that only one thread
      // computes the array.
      synchronized( this ) {
        if( _distances == null ) {
          _distances = calculateShortestDistances();
        }
      }
    }
    int index = getCfeIndex( element );
    // An element outside this graph gets Integer.MAX_VALUE, the largest possible distance.
    if( index < 0 ) { // When element is not in the CFG
      return Integer.MAX_VALUE;
    }
    // Entry i holds the distance of _elements[i], as computed by calculateShortestDistances.
    return _distances[index];
  }

  @Override
  public int getComplexity() {
    if( _complexity == _UNKNOWN_COMPLEXITY ) {
      synchronized( this ) {
        // Checked again under the lock so that only the first caller runs the complexity
        // evaluator.
        if( _complexity == _UNKNOWN_COMPLEXITY ) {
          _complexity = new CfgComplexityEvaluator().evaluate( this );
        }
      }
    }
    return _complexity;
  }

  @Override
  public String toString() {
    // Gives the XML dump of the graph rather than a short summary.
    return BasicCfgXmlDumper.getCfgScopelessDump( this, true );
  }

  private IControlFlowElement[] initializeElements() {
    ArrayList<IControlFlowElement> elements = new ArrayList<IControlFlowElement>();
    Iterator<IControlFlowElement> iterator = this.iterator();
    while( iterator.hasNext() ) {
      // it is safe cast at this point
      AbstractControlFlowElement cfe = (AbstractControlFlowElement)iterator.next();
      // Every element returned by the iterator is cast to AbstractControlFlowElement, so each must
      // be of that type.
      cfe.setContainingGraph( this );
      elements.add( cfe );
    }
    return elements.toArray( new IControlFlowElement[elements.size()] );
  }

  private int[] calculateShortestDistances() {
    // Distances are measured forward from the start of the graph, with weights supplied by the
    // minimum path element count provider.
    CfgShortestWeightPathFinder distanceProvider = CfgShortestWeightPathFinder.getShortestDistanceProvider(
                                                                                                            this,
                                                                                                            ForwardCfeIterationDirection.INSTANCE,
                                                                                                            HeavyCallsCfeScales.MIN_PATH_ELEMENTS_COUNT_PROVIDER );
    int[] result = new int[_elements.length];
    for( int i = 0; i < _elements.length; i++ ) {
      IControlFlowElement element = _elements[i];
      // One distance is stored per element, in the same order as _elements.
      result[i] = distanceProvider.getDistance( element );
    }
    return result;
  }

  @Override
  public void processCfg( final ICfgProcessor processor ) {
    // The write order is version, language, language version, method, leader and terminals,
    // parameter scope, flags, elements; readCfg reads the same keys but in a different order.
    processor.processString( _sCfgVersion, "cfgVersion" );
    processor.processString( _sLanguage, _LANGUAGE );
    processor.processInt( _languageVersion, _LANGUAGE_VERSION );
    processor.processModelId( _method, _METHOD );
    super.processCfg( processor ); //Leader, terminals
    processor.processScope( _paramScope, _PARAM_SCOPE );
    // The char is widened to an int for writing.
    processor.processInt( _flags, "flags" );
    processor.processCfeArray( _elements, _ELEMENTS );
  }

  @Override
  public void readCfg( final ICfgReadProcessor reader ) {
    // The superclass reads the leader and terminals before this class reads its own fields.
    super.readCfg( reader ); //Leader, terminals
    _sLanguage = reader.readString( _LANGUAGE );
    _languageVersion = reader.readInt( _LANGUAGE_VERSION );
    _method = reader.readModel( _METHOD );
    _paramScope = (MethodParameterScope)reader.readScope( _PARAM_SCOPE );
    _flags = (char)reader.readInt( "flags" );
    // The elements must be read before resolvePreviousFlowElements, which builds predecessor links
    // from them.
    _elements = reader.readCFEObjArray( _ELEMENTS );
    resolvePreviousFlowElements();
    // The version is read last, after the predecessor links have been rebuilt.
    _sCfgVersion = reader.readString( "cfgVersion" );
  }

  /**
   * Rebuilds the previous flow elements of all CFEs from their possible next flow elements.
   */
  private void resolvePreviousFlowElements() {
    // Every element first gets an empty list, so an element with no predecessors ends up with an
    // empty array, and each successor must be one of _elements for the lookup below to find a
    // list.
    Map<IControlFlowElement, List<IControlFlowElement>> previousElementsMap = new HashMap<IControlFlowElement, List<IControlFlowElement>>();
    for( IControlFlowElement element : _elements ) {
      previousElementsMap.put( element, new ArrayList<IControlFlowElement>() );
    }
    for( IControlFlowElement element : _elements ) {
      // For example, edges A to B, A to C and B to C give C the predecessor list [A, B], in array
      // order.
      for( IControlFlowElement nextElement : element.getPossibleNextFlowElements() ) {
        previousElementsMap.get( nextElement ).add( element );
      }
    }
    for( IControlFlowElement element : _elements ) {
      List<IControlFlowElement> previousElements = previousElementsMap.get( element );
      IControlFlowElement[] aPreviousElements = previousElements
                                                                .toArray( new IControlFlowElement[previousElements.size()] );
      // Replaces whatever predecessor array each element already held.
      element.setPreviousFlowElements( aPreviousElements );
    }
    // The arrays are then put in the order that USubCfg.sortPreviousElements defines.
    USubCfg.sortPreviousElements( this );
  }

}
