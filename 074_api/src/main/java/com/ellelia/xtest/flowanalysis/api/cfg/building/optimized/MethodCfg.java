/*
 * Holds a method's control flow graph as a flat, indexed array of elements, together with the
 * method's language, language version, method identity, parameter scope and flags. It is built in
 * one of two ways. Given a leader and terminals, the constructor fills the element array from the
 * graph's iterator. Created empty, it is filled by readCfg from a dump, which also rebuilds each
 * element's predecessor links from the successor links. Positions in the element array back
 * getCfe, getCfeIndex and the cached shortest-distance table, so the array order fixes all three,
 * while the version string, identifier, distances and complexity are computed on first request and
 * cached.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.AbstractControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.cfg.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.building.USubCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.CfgComplexityEvaluator;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.CfgShortestWeightPathFinder;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.HeavyCallsCfeScales;
import com.ellelia.xtest.flowanalysis.api.dumping.BasicCfgXmlDumper;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.common.Convert;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Storage for CFG elements optimized for read from dump parse.
 *
 */
public class MethodCfg extends ROCfg implements IMethodCfg {

  private static final long serialVersionUID = 1L;

  private String _sLanguage;
  private int _languageVersion;
  /**
   * Kept as a model identifier rather than the model; getMethod resolves it on each call.
   */
  private IModelId<IModelMethod> _method = null;
  private MethodParameterScope _paramScope = null;
  private IControlFlowElement[] _elements = null;
  /**
   * Element-to-index map for getCfeIndex, transient and built lazily from _elements; read and
   * filled only under this object's lock.
   */
  private final transient Map<IControlFlowElement, Integer> _cfe2id = new HashMap<IControlFlowElement, Integer>();
  /**
   * Shortest distance per element, at the same index as in _elements; volatile so the unlocked
   * null check in getShortestDistance sees a fully built array.
   */
  private volatile int[] _distances = null;
  /**
   * Flag bits held as a char; dumped as an int and cast back to char on read.
   */
  private char _flags = 0;
  private String _sCfgVersion;
  private ICfgIdentifier _identifier;
  /**
   * -1 means not yet computed; set once by getComplexity.
   */
  private transient int _complexity = -1;

  /** initialize element via reading dump - no fields can be initialized here; see readCfg() */
  public MethodCfg() {}

  /**
   * Passes no flags and no version, so the version is derived on the first getCfgVersion call.
   */
  public MethodCfg( String sLanguage, int languageVersion, IModelMethod method,
    MethodParameterScope paramScope, IControlFlowElement leader, IPossibleTerminal[] aTerminals ) {
    this( sLanguage, languageVersion, method, paramScope, leader, aTerminals, (char)0 );
  }

  public MethodCfg( String sLanguage, int languageVersion, IModelMethod method,
    MethodParameterScope paramScope, IControlFlowElement leader, IPossibleTerminal[] aTerminals,
    char flags ) {
    this( sLanguage, languageVersion, method, paramScope, leader, aTerminals, flags, null );
  }

  public MethodCfg( String sLanguage, int languageVersion, IModelMethod method,
    MethodParameterScope paramScope, IControlFlowElement leader, IPossibleTerminal[] aTerminals,
    char flags, String sVersion ) {
    super( leader, aTerminals );
    _sLanguage = sLanguage;
    _languageVersion = languageVersion;
    _method = ModelIdFactory.getModelIdentifier( method );
    _paramScope = paramScope;
    // Runs after super has stored leader and terminals; besides building the array it binds each
    // element to this graph.
    _elements = initializeElements();
    _flags = flags;
    _sCfgVersion = sVersion;
  }

  //////////
  // IMethodCfg interface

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
    // A null version, as left by the shorter constructors, is derived from the graph content,
    // Base64-encoded once and then reused.
    if( _sCfgVersion == null ) {
      _sCfgVersion = Convert.toBase64String( UCfg.calculateCfgVersion( this ) );
    }
    return _sCfgVersion;
  }

  @Override
  public IControlFlowElement getCfe( int index ) {
    return _elements[index];
  }

  @Override
  public int getCfeIndex( IControlFlowElement cfe ) {
    // The index map is filled lazily on first lookup and read under the same lock, so no caller
    // sees it partly filled.
    synchronized( this ) {
      // An empty map means not yet built; index i is the element's position in _elements.
      if( _cfe2id.size() == 0 ) {
        for(int ii = 0; ii < _elements.length; ii++) {
          _cfe2id.put( _elements[ii], Integer.valueOf( ii ) );
        }
      }
      // Elements not in this graph give -1 rather than an exception.
      return _cfe2id.getOrDefault( cfe, Integer.valueOf( -1 ) ).intValue();
    }
  }

  @Override
  public ICfgIdentifier getIdentifier() {
    if( _identifier == null ) {
      _identifier = UCfgIdentifier.get( this );
    }
    return _identifier;
  }

  @Override
  public int getShortestDistance( IControlFlowElement element ) {
    // prepare all distances at once and cache for further calls
    if( _distances == null ) {
      // Double-checked: the second test under the lock keeps two threads from both computing the
      // table.
      synchronized( this ) {
        if( _distances == null ) {
          _distances = calculateShortestDistances();
        }
      }
    }
    int index = getCfeIndex( element );
    if( index < 0 ) {
      return Integer.MAX_VALUE; // element doesn't belong to method
    }
    return _distances[index];
  }

  @Override
  public int getComplexity() {
    if( _complexity == -1 ) {
      synchronized( this ) {
        if( _complexity == -1 ) {
          // Evaluated over the whole graph once and cached.
          _complexity = (new CfgComplexityEvaluator()).evaluate( this );
        }
      }
    }
    return _complexity;
  }

  //////////
  // Object methods

  @Override
  public String toString() {
    return BasicCfgXmlDumper.getCfgScopelessDump( this, true );
  }

  //////////
  // private helpers

  private IControlFlowElement[] initializeElements() {
    ArrayList<IControlFlowElement> elements = new ArrayList<IControlFlowElement>();
    for(Iterator<IControlFlowElement> it = this.iterator(); it.hasNext();) {
      // Each element reached must be an AbstractControlFlowElement or the cast throws
      // ClassCastException; it is then bound to this graph.
      AbstractControlFlowElement cfe = (AbstractControlFlowElement)it.next();
      cfe.setContainingGraph( this );
      elements.add( cfe );
    }

    // Array order is iteration order, and that order becomes each element's index.
    return elements.toArray( new IControlFlowElement[elements.size()] );
  }

  private final static int _UNKNOWN_COMPLEXITY = -1;

  private int[] calculateShortestDistances() {
    // Distances are measured forward with the minimum-path-element-count weights; one finder
    // answers the query for every element.
    CfgShortestWeightPathFinder distanceProvider = CfgShortestWeightPathFinder.getShortestDistanceProvider(
      this, ForwardCfeIterationDirection.INSTANCE, HeavyCallsCfeScales.MIN_PATH_ELEMENTS_COUNT_PROVIDER );
    int[] result = new int[_elements.length];
    for( int i = 0; i < _elements.length; i++ ) {
      IControlFlowElement element = _elements[i];
      result[i] = distanceProvider.getDistance( element );
    }
    return result;
  }

  //////////
  // AbstractCfg methods

  @Override
  public void processCfg( ICfgProcessor processor ) {
    // Writes the version as currently stored, the identity fields, the superclass's leader and
    // terminals, then scope, flags and the element array.
    processor.processString( _sCfgVersion, "cfgVersion" );
    processor.processString( _sLanguage, _LANGUAGE );
    processor.processInt( _languageVersion, _LANGUAGE_VERSION );
    processor.processModelId( _method, _METHOD );
    super.processCfg( processor );
    processor.processScope( _paramScope, _PARAM_SCOPE );
    processor.processInt( _flags, "flags" );
    processor.processCfeArray( _elements, _ELEMENTS );
  }

  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    // The superclass reads leader and terminals first, then the method fields and the element
    // array follow.
    super.readCfg( reader );
    _sLanguage = reader.readString( _LANGUAGE );
    _languageVersion = reader.readInt( _LANGUAGE_VERSION );
    _method = reader.readModel( _METHOD );
    _paramScope = (MethodParameterScope)reader.readScope( _PARAM_SCOPE );
    _flags = (char)reader.readInt( "flags" );
    _elements = reader.readCFEObjArray( _ELEMENTS );
    // Must follow reading _elements, because predecessor links are not in the dump and are derived
    // from the successor links just read.
    resolvePreviousFlowElements();
    _sCfgVersion = reader.readString( "cfgVersion" );
  }

  //////////
  // private helpers

  private static final String _LANGUAGE = "lang";
  private static final String _LANGUAGE_VERSION = "langVer";
  private static final String _METHOD = "method";
  private static final String _PARAM_SCOPE = "paramScope";
  private static final String _ELEMENTS = "elements";

  private void resolvePreviousFlowElements() {
    // Maps each element to the elements that list it as a possible next element.
    Map<IControlFlowElement, List<IControlFlowElement>> previousElementsMap =
      new HashMap<IControlFlowElement, List<IControlFlowElement>>();
    for( IControlFlowElement element : _elements ) {
      // Each element gets an empty list first, so an element with no predecessor ends up with an
      // empty array, not null.
      previousElementsMap.put( element, new ArrayList<IControlFlowElement>() );
    }

    for( IControlFlowElement element : _elements ) {
      for( IControlFlowElement nextElement : element.getPossibleNextFlowElements() ) {
        // Each successor must itself be in _elements, since only those have a list. Example: if
        // A's next elements are B and C and B's next is C, then C's list becomes A, B in array
        // order.
        previousElementsMap.get( nextElement ).add( element );
      }
    }

    for( IControlFlowElement element : _elements ) {
      List<IControlFlowElement> previousElements = previousElementsMap.get( element );
      IControlFlowElement[] aPreviousElements =
        previousElements.toArray( new IControlFlowElement[previousElements.size()] );
      element.setPreviousFlowElements( aPreviousElements );
    }

    // Sorting runs only once every element has its predecessor array set.
    USubCfg.sortPreviousElements( this );
  }
}
