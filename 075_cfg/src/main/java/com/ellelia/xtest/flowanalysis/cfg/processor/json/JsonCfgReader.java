package com.ellelia.xtest.flowanalysis.cfg.processor.json;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.dumper.PathMapper;
import com.ellelia.xtest.flowanalysis.cfg.element.AbstractControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.MethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.common.json.BaseJsonReader;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.io.File;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads graphs written by {@link JsonCfgWriter}. Shared elements, expressions, scopes, exception
 * blocks and loop descriptors are written in full once (with their "id") and as the id string
 * afterwards; as the objects read their fields in another order than they wrote them, a reference
 * may come before the full object, so every graph is indexed once by kind and id before it is
 * read. Absent keys read as the defaults the writer leaves out (0, false, null, empty arrays).
 */
public class JsonCfgReader extends BaseJsonReader implements ICfgReadProcessor {

  /**
   * Prefixes of the keys in _objects and _index. A key is the prefix plus the id, such as
   * "cfe:12", so the same id in different categories does not collide.
   */
  private static final String _CFE = "cfe:";
  private static final String _EXPR = "expr:";
  private static final String _SCOPE = "scope:";
  private static final String _BLOCK = "block:";
  private static final String _LOOP = "loop:";

  private static final String _KIND = "kind";
  private static final String _ID = "id";

  /** Objects read so far in the current graph, keyed by category and id. */
  private final Map<String, Object> _objects = new HashMap<String, Object>();

  /** Elements whose own content has been read (an element may first be created from a reference). */
  private final Set<IControlFlowElement> _filledCfes = new HashSet<IControlFlowElement>();

  /** Full JSON objects of the current graph keyed by category and id; built on the first miss. */
  private Map<String, JSONObject> _index = null;

  /**
   * The graph being read. The index is built from it, so it must be set before any reference is
   * resolved.
   */
  private JSONObject _cfgRoot = null;

  /**
   * @param sJson text written by {@link JsonCfgWriter#writeCfgs} or {@link JsonCfgWriter#writeCfg}
   */
  public JsonCfgReader( final String sJson ) {
    super( sJson );
  }

  /**
   * Returns the analysed file the graphs were written for (with path mappings undone), or null
   * when the text holds a single graph.
   */
  public String getInputPath() {
    return PathMapper.getInstance().recoverPath( readString( "input" ) );
  }

  /**
   * Reads every graph of a text written by {@link JsonCfgWriter#writeCfgs}.
   */
  public IMethodCfg[] readMethodCfgs() {
    // A text without "cfgs" gives the empty array.
    JSONArray cfgs = currentObj().optJSONArray( "cfgs" );
    if( cfgs == null ) {
      return IMethodCfg.EMPTY;
    }
    IMethodCfg[] aResult = new IMethodCfg[ cfgs.length() ];
    for( int i = 0; i < aResult.length; i++ ) {
      // Each graph is read with fresh state, since ids only mean something within one graph.
      aResult[ i ] = readMethodCfg( cfgs.getJSONObject( i ) );
    }
    return aResult;
  }

  /**
   * Reads the graph of a text written by {@link JsonCfgWriter#writeCfg}.
   */
  public IMethodCfg readMethodCfg() {
    return readMethodCfg( currentObj() );
  }

  private IMethodCfg readMethodCfg( JSONObject cfgJson ) {
    // Removes whatever a previous graph left, so its ids cannot resolve into this one.
    clear();
    _cfgRoot = cfgJson;
    MethodCfg cfg = new MethodCfg();
    // Makes the graph object the current object for the fields readCfg reads.
    _jsonObjectStack.push( cfgJson );
    try {
      cfg.readCfg( this );
      // The elements were created apart from the graph; bind them to it as its constructor does.
      for( IControlFlowElement cfe : cfg.getElements() ) {
        if( cfe instanceof AbstractControlFlowElement ) {
          ((AbstractControlFlowElement)cfe).setContainingGraph( cfg );
        }
      }
    } finally {
      // Pops and clears even when reading fails, so the stack stays balanced and the next graph
      // starts empty.
      _jsonObjectStack.pop();
      clear();
    }
    return cfg;
  }

  private void clear() {
    _objects.clear();
    _filledCfes.clear();
    _index = null;
    _cfgRoot = null;
  }

  /////////////////////////////////////////////////////////////////////////////////
  // ICfgReadProcessor

  @Override
  @SuppressWarnings( "unchecked" )
  public <TScope extends VariableVisibilityScope> TScope readScope( String sName ) {
    return (TScope)readValue( _SCOPE, sName );
  }

  @Override
  public SwitchCase[] readSwitchCaseArray( String sName ) {
    JSONArray array = currentObj().optJSONArray( sName );
    if( array == null ) {
      // An absent key reads as no cases, because the writer leaves empty arrays out.
      return new SwitchCase[ 0 ];
    }
    SwitchCase[] aResult = new SwitchCase[ array.length() ];
    for( int i = 0; i < aResult.length; i++ ) {
      // Each case reads its fields from its own object, which is current while its constructor
      // runs.
      _jsonObjectStack.push( array.getJSONObject( i ) );
      try {
        aResult[ i ] = new SwitchCase( this );
      } finally {
        _jsonObjectStack.pop();
      }
    }
    return aResult;
  }

  @Override
  public <TModelAtom extends IModelAtom> IModelId<TModelAtom> readModel( String sName ) {
    String sId = readString( sName );
    return sId == null ? null : ModelIdFactory.<TModelAtom>getModelIdentifier( sId );
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public <TModelAtom extends IModelAtom> IModelId<TModelAtom>[] readModelArray( String sName,
                                                                             Class<TModelAtom> clazz ) {
    JSONArray array = currentObj().optJSONArray( sName );
    // An absent key gives an empty array.
    IModelId<TModelAtom>[] aResult = new IModelId[ array == null ? 0 : array.length() ];
    for( int i = 0; i < aResult.length; i++ ) {
      aResult[ i ] = ModelIdFactory.getModelIdentifier( array.getString( i ) );
    }
    return aResult;
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public <TExceptionBlock extends IExceptionBlock> TExceptionBlock readBlock( String sName ) {
    return (TExceptionBlock)readValue( _BLOCK, sName );
  }

  @Override
  public <TExceptionBlock extends IExceptionBlock> TExceptionBlock[] readBlockArray( String sName,
                                                                                    Class<TExceptionBlock> clazz ) {
    return readArray( _BLOCK, sName, clazz, false );
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public <TControlFlowElement extends IControlFlowElement> TControlFlowElement readCFE( String sName ) {
    return (TControlFlowElement)readValue( _CFE, sName );
  }

  @Override
  public <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEArray( String sName,
                                                                                             Class<TControlFlowElement> clazz ) {
    return readArray( _CFE, sName, clazz, false );
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public <TControlFlowElement extends IControlFlowElement> TControlFlowElement[] readCFEObjArray( String sName ) {
    // The full elements of a graph: each one is filled even when it wrote nothing but its kind.
    return (TControlFlowElement[])readArray( _CFE, sName, IControlFlowElement.class, true );
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public <TExpression extends IExpression> TExpression readExpression( String sName ) {
    return (TExpression)readValue( _EXPR, sName );
  }

  @Override
  public <TExpression extends IExpression> TExpression[] readExpressionArray( String sName,
                                                                             Class<TExpression> clazz ) {
    return readArray( _EXPR, sName, clazz, false );
  }

  @Override
  public <TExpression extends IExpression> Map<Integer, TExpression> readIntExprMap( String sName,
                                                                                    Class<TExpression> clazz ) {
    Map<Integer, TExpression> result = new LinkedHashMap<Integer, TExpression>();
    JSONArray array = currentObj().optJSONArray( sName );
    if( array == null ) {
      return result;
    }
    for( int i = 0; i < array.length(); i++ ) {
      JSONObject entry = array.getJSONObject( i );
      _jsonObjectStack.push( entry );
      try {
        // Keys are written as strings; a non-numeric key throws NumberFormatException.
        // LinkedHashMap keeps the order of the array.
        result.put( Integer.valueOf( entry.getString( "key" ) ), clazz.cast( readValue( _EXPR, "value" ) ) );
      } finally {
        _jsonObjectStack.pop();
      }
    }
    return result;
  }

  /**
   * Reads "startLine#startOffset#endLine#endOffset#encoding#path" as written by
   * {@link JsonCfgWriter#processSourceLocation}; an empty encoding reads as null.
   */
  @Override
  public SourceLocation readSourceLocation( String sName ) {
    String sValue = readString( sName );
    if( sValue == null ) {
      return null;
    }
    // The limit 6 leaves any delimiter inside the path in the last part. An empty encoding part is
    // still counted, since split with a limit keeps empty strings.
    String[] aParts = sValue.split( UJsonCfg.SOURCE_LOC_ELEM_DELIM, 6 );
    if( aParts.length < 6 ) {
      Logger.INSTANCE.warn( "Malformed source location: " + sValue );
      return null;
    }
    String sEncoding = aParts[ 4 ].isEmpty() ? null : aParts[ 4 ];
    // Undoes the path mapping applied when writing, before the File is built.
    File file = new File( PathMapper.getInstance().recoverPath( aParts[ 5 ] ) );
    // A non-numeric line or offset throws NumberFormatException instead of being logged.
    return new SourceLocation( file, Integer.parseInt( aParts[ 0 ] ), Integer.parseInt( aParts[ 1 ] ),
                               Integer.parseInt( aParts[ 2 ] ), Integer.parseInt( aParts[ 3 ] ), sEncoding );
  }

  @Override
  public LoopDescriptor readLoopDescriptor( String sName ) {
    return (LoopDescriptor)readValue( _LOOP, sName );
  }

  /////////////////////////////////////////////////////////////////////////////////
  // Reading of shared objects

  private Object readValue( String sCategory, String sName ) {
    // A value is either written in full as an object or as the id string of an object written
    // elsewhere.
    JSONObject json = currentObj().optJSONObject( sName );
    if( json != null ) {
      return materialize( sCategory, json, false );
    }
    String sRef = readString( sName );
    // An absent key reads as null.
    return sRef == null ? null : resolve( sCategory, Integer.parseInt( sRef ) );
  }

  @SuppressWarnings( "unchecked" )
  private <T> T[] readArray( String sCategory, String sName, Class<T> clazz, boolean bFull ) {
    JSONArray array = currentObj().optJSONArray( sName );
    int length = array == null ? 0 : array.length();
    // Array.newInstance creates an array of the requested runtime type, so callers can hold the
    // result as their own element type.
    T[] aResult = (T[])Array.newInstance( clazz, length );
    for( int i = 0; i < length; i++ ) {
      JSONObject json = array.optJSONObject( i );
      // Entries mix full objects and id strings, just as single values do.
      Object value = json != null ? materialize( sCategory, json, bFull )
                                  : resolve( sCategory, Integer.parseInt( array.getString( i ) ) );
      aResult[ i ] = clazz.cast( value );
    }
    return aResult;
  }

  private Object resolve( String sCategory, int id ) {
    // Objects already created are shared, so every reference to an id gives the same instance.
    Object result = _objects.get( sCategory + id );
    if( result != null ) {
      return result;
    }
    // A reference that comes before its full object: the full object is found anywhere in the
    // graph and created now.
    JSONObject json = getIndex().get( sCategory + id );
    if( json == null ) {
      Logger.INSTANCE.warn( "Unresolved reference " + sCategory + id );
      // A dangling reference is logged and read as null instead of failing the whole graph.
      return null;
    }
    return materialize( sCategory, json, false );
  }

  private Object materialize( String sCategory, JSONObject json, boolean bFull ) {
    // An object without an id is keyed as id 0.
    String sKey = sCategory + getId( json );
    Object result = _objects.get( sKey );
    _jsonObjectStack.push( json );
    try {
      if( _CFE.equals( sCategory ) ) {
        IControlFlowElement cfe = (IControlFlowElement)result;
        // An element may already exist, created from a reference holding only its kind and id; it
        // is reused and filled when its full object is seen.
        if( cfe == null ) {
          cfe = UJsonCfg.createNewCFE( this );
          // Registered before its content is read, so references back to it during reading resolve
          // to this instance instead of recursing.
          _objects.put( sKey, cfe );
        }
        // An element is filled at most once. A reference object creates the element without
        // filling it, unless bFull forces the fill.
        if( (cfe != null) && !_filledCfes.contains( cfe ) && (bFull || hasContent( json )) ) {
          // Marked before reading, so a re-entrant reference seen during reading does not fill it
          // a second time.
          _filledCfes.add( cfe );
          cfe.readControlFlowElement( this );
        }
        return cfe;
      }
      if( result != null ) {
        return result;
      }
      if( _EXPR.equals( sCategory ) ) {
        result = UJsonCfg.createNewExpression( this );
        _objects.put( sKey, result );
      } else if( _SCOPE.equals( sCategory ) ) {
        VariableVisibilityScope scope = UJsonCfg.createNewScope( this );
        // Registered before readScope for the same reason as elements: nested references back to
        // it resolve to this instance.
        _objects.put( sKey, scope );
        if( scope != null ) {
          scope.readScope( this );
        }
        result = scope;
      } else if( _BLOCK.equals( sCategory ) ) {
        IExceptionBlock block = UJsonCfg.createNewBlock( this );
        // Registered before readCfg, so references back to the block during its own reading find
        // it.
        _objects.put( sKey, block );
        if( block != null ) {
          block.readCfg( this );
        }
        result = block;
      } else {
        // Any other category is a loop descriptor.
        LoopDescriptor loopDescriptor = new LoopDescriptor( null );
        _objects.put( sKey, loopDescriptor );
        loopDescriptor.readLoopDescriptor( this );
        result = loopDescriptor;
      }
      return result;
    } finally {
      _jsonObjectStack.pop();
    }
  }

  /**
   * An element reference holds its kind and id only; the full element holds more.
   */
  private static boolean hasContent( JSONObject json ) {
    // Any key other than kind and id marks a full element.
    Iterator<String> keys = json.keys();
    while( keys.hasNext() ) {
      String sKey = keys.next();
      if( !_KIND.equals( sKey ) && !_ID.equals( sKey ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * The writer leaves out id 0 (the first element of a graph).
   */
  private static int getId( JSONObject json ) {
    String sId = json.optString( _ID, null );
    // A missing id means 0.
    return sId == null ? 0 : Integer.parseInt( sId );
  }

  private Map<String, JSONObject> getIndex() {
    // Built on the first miss by walking the whole graph once; later misses reuse it.
    if( _index == null ) {
      _index = new HashMap<String, JSONObject>();
      if( _cfgRoot != null ) {
        index( _cfgRoot );
      }
    }
    return _index;
  }

  private void index( JSONObject json ) {
    String sCategory = getCategory( json );
    if( sCategory != null ) {
      String sKey = sCategory + getId( json );
      JSONObject known = _index.get( sKey );
      // Element references and full elements share the id; the full one wins.
      if( (known == null) || (json.length() > known.length()) ) {
        _index.put( sKey, json );
      }
    }
    // Recurses into every nested object and array, since shared objects can be written at any
    // depth.
    Iterator<String> keys = json.keys();
    while( keys.hasNext() ) {
      String sKey = keys.next();
      JSONObject child = json.optJSONObject( sKey );
      if( child != null ) {
        index( child );
      } else {
        JSONArray array = json.optJSONArray( sKey );
        if( array != null ) {
          index( array );
        }
      }
    }
  }

  private void index( JSONArray array ) {
    for( int i = 0; i < array.length(); i++ ) {
      JSONObject child = array.optJSONObject( i );
      if( child != null ) {
        index( child );
      } else {
        JSONArray nested = array.optJSONArray( i );
        if( nested != null ) {
          index( nested );
        }
      }
    }
  }

  /**
   * Category of a JSON object by its kind; loop descriptors are the only objects with an id and no
   * kind. Objects without either (switch cases, map entries, the graph itself) have none.
   */
  private static String getCategory( JSONObject json ) {
    String sKind = json.optString( _KIND, null );
    if( sKind == null ) {
      // An object with an id and no kind is taken as a loop descriptor.
      return json.has( _ID ) ? _LOOP : null;
    }
    if( UJsonCfg.isCfeKind( sKind ) ) {
      return _CFE;
    }
    if( UJsonCfg.isBlockKind( sKind ) ) {
      return _BLOCK;
    }
    if( UJsonCfg.isScopeKind( sKind ) ) {
      return _SCOPE;
    }
    // Any kind not known as an element, block or scope kind is taken as an expression.
    return _EXPR;
  }
}
