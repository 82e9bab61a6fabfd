/*
 * Serialises control flow graphs to JSON by acting as the visitor that each ICfg, element,
 * expression, block, scope and loop descriptor calls back into. Each graph member is written in
 * full the first time it is met and afterwards only as its numeric id as a string. The per-type
 * identity maps are therefore state shared across the whole visit of one graph, and clear()
 * empties them between graphs. Model ids are written as strings while their models are handed to
 * the language element processor, which writeCfgs opens before the first graph and closes after
 * the last.
 */
package com.ellelia.xtest.flowanalysis.cfg.processor.json;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.dumper.PathMapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.common.UArrays;
import com.ellelia.xtest.flowanalysis.common.UCollections;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;

import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JsonCfgWriter extends BaseJsonCfgWriter implements ICfgProcessor {

  /**
   * Ids start at 1 in each map and count up in first-seen order; with the other maps here they are
   * reset after every graph, so an id only means something inside one graph object.
   */
  private final Map<IExpression, Integer>         _expr2id    = new HashMap<IExpression, Integer>();
  private final Map<VariableVisibilityScope, Integer> _scope2id   = new HashMap<VariableVisibilityScope, Integer>();
  private final Map<IExceptionBlock, Integer>     _block2id   = new HashMap<IExceptionBlock, Integer>();
  private final Map<LoopDescriptor, Integer>      _lopDesc2id = new HashMap<LoopDescriptor, Integer>();
  /**
   * Only elements referenced through writeCfeId are recorded here; elements written in full by
   * processCfe do not enter this set.
   */
  private final Set<IControlFlowElement>           _cfes       = new HashSet<IControlFlowElement>();
  private final ILanguageElementProcessor _languageElementProcessor;

  public JsonCfgWriter( ILanguageElementProcessor languageElementProcessor ) {
    _languageElementProcessor = languageElementProcessor;
  }

  public void writeCfgs( ICfg[] aCfgs, IFileTestableInput input, Writer writer ) {
    _WRITE_CFGS.start();
    try {
      // The language element stream is opened with the input's absolute path before any graph is
      // visited, because processModelId forwards models to it while the graphs are being written.
      _languageElementProcessor.startLanguageElementsProcessing( input.getFileLocation().getAbsolutePath() );
      startCfgs( input, writer );
      for (int i = 0; i < aCfgs.length; i++) {
        _json.object();
        aCfgs[i].processCfg( this );
        _json.endObject();
        // Clearing after each graph restarts all ids at 1, so an expression reached from two
        // graphs is written in full in each of them.
        clear();
      }
      endCfgs();
      _languageElementProcessor.endLanguageElementsProcessing();
    } finally {
      // The meter is stopped even when writing throws, but in that case
      // endLanguageElementsProcessing is not reached.
      _WRITE_CFGS.stop();
    }
  }

  public void writeCfg( ICfg cfg, Writer writer ) {
    _WRITE_CFG.start();
    try {
      start( writer );
      cfg.processCfg( this );
      clear();
      end();
    } finally {
      _WRITE_CFG.stop();
    }
  }

  @Override
  public void processBlockArray( IExceptionBlock[] aBlocks, String sName ) {
    // An empty array writes nothing, not even its key, so absent and empty arrays look the same in
    // the output.
    if (UArrays.isEmpty( aBlocks )) {
      return;
    }
    processKey( sName );
    _json.array();
    for (IExceptionBlock block : aBlocks) {
      // Array members pass a null name, as they have no key of their own.
      processBlock( block, null );
    }
    _json.endArray();
  }

  @Override
  public void processSwitchCaseArray( SwitchCase[] aSwitches, String sName ) {
    if (UArrays.isEmpty( aSwitches )) {
      return;
    }
    processKey( sName );
    _json.array();
    for (SwitchCase swcase : aSwitches) {
      processSwitchCase( swcase );
    }
    _json.endArray();
  }

  @Override
  public void processExprArray( IExpression[] aExprs, String sName ) {
    if (UArrays.isEmpty( aExprs )) {
      return;
    }
    processKey( sName );
    _json.array();
    for (IExpression expr : aExprs) {
      processExpr( expr, null );
    }
    _json.endArray();
  }
  
  @Override
  public void processModelIdArray( IModelId<? extends IModelAtom>[] aAtoms, String sName ) {
    if (UArrays.isEmpty( aAtoms )) {
      return;
    }
    processKey( sName );
    _json.array();
    for (IModelId<? extends IModelAtom> atom : aAtoms) {
      processModelId( atom, null );
    }
    _json.endArray();
  }
  
  @Override
  public void processModelId( IModelId<? extends IModelAtom> atom, String sName ) {
    if (atom == null) {
      return;
    }
    processString( atom.getId(), sName );
    // The id string goes into the graph JSON, while the model itself is written to the separate
    // language element output.
    _languageElementProcessor.processModel( atom.getModel() );
  }
  
  @Override
  public void processCfe( IControlFlowElement cfe, String sName ) {
    if (cfe == null) {
      return;
    }
    processKey( sName );
    _json.object();
    _json.key("kind").value( UJsonCfg.getCFEKind( cfe ) );
    
    // Unlike expressions, an element's id is its index in its owning graph, not a counter kept by
    // this writer.
    processInt( getCfeId( cfe ), "id" );
    
    // The element then calls back into this writer for its own fields, which may nest further
    // objects.
    cfe.processControlFlowElement( this );
    _json.endObject();
  }

  @Override
  public void processCfeArray( IControlFlowElement[] aCfes, String sName ) {
    if ((aCfes == null) || UArrays.isEmpty( aCfes )) {
      return;
    }
    processKey( sName );
    _json.array();
    for (int i = 0; i < aCfes.length; i++) {
      processCfe( aCfes[i], null );
    }
    _json.endArray();
  }

  /**
   * The first reference writes a small object holding only kind and id; later references to the
   * same element write just the id as a string, so index 7 becomes "7".
   */
  private void writeCfeId( IControlFlowElement cfe ) {
    int cfeId = getCfeId( cfe );
    if (_cfes.contains( cfe )) {
      _json.value( String.valueOf( cfeId ) );
    } else {
      _cfes.add( cfe );
      _json.object();
      _json.key("kind").value( UJsonCfg.getCFEKind( cfe ) );
      processInt( getCfeId( cfe ), "id" );
      _json.endObject();
    }
  }

  @Override
  public void processCfeId( IControlFlowElement cfe, String sName ) {
    if (cfe == null) {
      return;
    }
    processKey( sName );
    writeCfeId( cfe );
  }

  @Override
  public void processCfeIdArray( IControlFlowElement[] aCfes, String sName ) {
    if (UArrays.isEmpty( aCfes )) {
      return;
    }
    processKey( sName );
    _json.array();
    for (IControlFlowElement cfe : aCfes) {
      writeCfeId( cfe );
    }
    _json.endArray();
  }

  @Override
  public void processSwitchCase( SwitchCase swcase ) {
    if (swcase == null) {
      return;
    }
    _json.object();
    swcase.processSwitchCase( this );
    _json.endObject();
  }

  @Override
  public void processExpr( IExpression expr, String sName ) {
    if (expr == null) {
      return;
    }
    processKey( sName );
    // An expression seen before becomes a back reference: only its id is written, as a string
    // rather than an object.
    Integer id = _expr2id.get( expr );
    if (id != null) {
      _json.value( String.valueOf( id ) );
    } else {
      _json.object();
      // Ids come from the map size before insertion: the first new expression gets 1 and the
      // second gets 2, and a later reuse of the first writes "1".
      id = (_expr2id.size() + 1);
      // Registering the id before processExpression means an expression reached again during its
      // own visit is written as an id instead of being entered a second time.
      _expr2id.put( expr, id );
      _json.key("kind").value( UJsonCfg.getExprKind( expr ) );
      processInt( id, "id" );
      expr.processExpression( this );
      _json.endObject();
    }
  }

  @Override
  public void processBlock( IExceptionBlock block, String sName ) {
    if (block == null) {
      return;
    }
    processKey( sName );
    Integer id = _block2id.get( block );
    if (id != null) {
      _json.value( String.valueOf( id ) );
    } else {
      _json.object();
      // Blocks use the same first-seen numbering as expressions but keep a separate map, so a
      // block and an expression can share the same id.
      id = (_block2id.size() + 1);
      _block2id.put( block, id );
      _json.key("kind").value( UJsonCfg.getBlockKind( block ) );
      processInt( id, "id" );
      block.processCfg( this );
      _json.endObject();
    }
  }

  @Override
  public void processScope( VariableVisibilityScope scope, String sName ) {
    if (scope == null) {
      return;
    }
    processKey( sName );

    Integer id = _scope2id.get( scope );
    if (id != null) {
      _json.value( String.valueOf( id ) );
    } else {
      _json.object();
      id = (_scope2id.size() + 1);
      _scope2id.put( scope, id );
      _json.key("kind").value( UJsonCfg.getScopeKind( scope ) );
      processInt( id, "id" );
      scope.processScope( this );
      _json.endObject();
    }
  }

  @Override
  public void processLoopDescriptor( LoopDescriptor loopDescriptor, String sKey ) {
    if (loopDescriptor == null) {
      return;
    }
    processKey( sKey );
    Integer id = _lopDesc2id.get( loopDescriptor );
    if (id != null) {
      _json.value( String.valueOf( id ) );
    } else {
      _json.object();

      // Numbered like the other maps and registered before the descriptor's own fields are
      // visited; no kind entry is written for loop descriptors.
      id = (_lopDesc2id.size() + 1);
      processInt( id, "id" );

      _lopDesc2id.put( loopDescriptor, id );
      loopDescriptor.processLoopDescriptor( this );
      _json.endObject();
    }
  }

  @Override
  public void processIntExprMap( Map<Integer, ? extends IExpression> map, String sName ) {
    if (UCollections.isEmptyMap( map )) {
      return;
    }

    processKey( sName );
    _json.array();
    // Each entry becomes an object with the integer key as a string under "key" and the expression
    // under "value", in the map's iteration order; an expression already seen appears as its id.
    for (Map.Entry<Integer, ? extends IExpression> entry : map.entrySet()) {
      _json.object();
      _json.key( "key" );
      _json.value( entry.getKey().toString() );

      processExpr( entry.getValue(), "value" );
      _json.endObject();
    }
    _json.endArray();
  }

  @Override
  public void processSourceLocation( SourceLocation sourceLocation, String sName ) {
    if (sourceLocation == null) {
      return;
    }

    processKey( sName );

    String sPath = sourceLocation.getFile().getAbsolutePath();
    String sEncoding = sourceLocation.getEncoding();

    StringBuilder sbResult = new StringBuilder();
    sbResult.append( sourceLocation.getStartLine() ).append( "#" );
    sbResult.append( sourceLocation.getStartLineOffset() ).append( "#" );
    sbResult.append( sourceLocation.getEndLine() ).append( "#" );
    sbResult.append( sourceLocation.getEndLineOffset() ).append( "#" );
    sbResult.append( sEncoding != null ? sEncoding : "" ).append( "#" );
    sbResult.append( PathMapper.getInstance().unifyPath( sPath ) );

    _json.value( sbResult.toString() );
  }

  private int getCfeId( IControlFlowElement cfe ) {
    // The index is asked of the element's own graph, so the id does not depend on the order in
    // which elements are visited.
    return cfe.getCfg().getCfeIndex( cfe );
  }

  private void clear() {
    _block2id.clear();
    _expr2id.clear();
    _scope2id.clear();
    _cfes.clear();
    _lopDesc2id.clear();
  }

  /**
   * The meters are static, so every instance of this writer adds its timings to the same two
   * meters.
   */
  private static final PerformanceMeter _WRITE_CFGS         = UProfiler.getMeter( "JsonCfgWriter.writeCfgs()" );
  private static final PerformanceMeter _WRITE_CFG          = UProfiler.getMeter( "JsonCfgWriter.writeCfg()" );
}
