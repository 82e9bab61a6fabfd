/*
 * Turns method control flow graphs into compact CFG records and converts exception blocks to and
 * from integer ids. createData walks every element of a method CFG with a visitor. The visitor
 * fills sets of compact method calls and throw statements and feeds the final-field, globals and
 * language-element builders. A graph creator then computes edges that end at terminals and method
 * calls by walking backwards with a breadth-first path builder. Exception blocks are added lazily
 * to a shared set, keyed by an id that packs the block leader's element index and nesting level,
 * and getExceptionBlock reverses that packing against the same CFG.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.BreadthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.DummyExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.DummyFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.DummyTerminatorsMap;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PreviousFlowElementsProvider;
import com.ellelia.xtest.flowanalysis.analyser.TerminatorsFinder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg.CompactCfg;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg.CompactExceptionBlock;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.cfg.CompactThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactConstantVariable;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactFinalField;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.DummyMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ControlFlowVisitorAdapter;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.incremental.DummyIncrementalAnalysisEnvironment;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides utility methods for creating compact representation of CFGs. This class contains factory
 * methods for creating structures used by the different <em>analyzers</em>.
 */
public class PreanalysisDataFactory {

  /**
   * @param aCfgs graphs to process
   * @param langFactory factory used during constructing the language structure.
   * @return array of compact CFGs. Element of the array at given index represents control flow graph
   * from <code>aCfgs</code> at the same index.
   */
  public static ICompactCfg[] createData(ICfg[] aCfgs, CompactLanguageElementsBuilder langFactory) {
    // The meter starts before the try, so the stop in finally always pairs with it, even when
    // converting one graph throws.
    _CREATE_DATA.start();
    try {
      // Output keeps input positions; the entry for any graph that is not a method CFG stays null,
      // so callers must expect null elements.
      ICompactCfg[] result = new ICompactCfg[aCfgs.length];
      for (int i = 0; i < aCfgs.length; i++) {
        result[i] = createData(aCfgs[i], langFactory);
      }
      return result;
    }
    finally {
      _CREATE_DATA.stop();
    }
  }

  private static ICompactCfg createData(ICfg cfg, CompactLanguageElementsBuilder langFactory) {
    // Only method CFGs carry the identifier, method and element indices needed below; any other
    // CFG kind yields null.
    if (!(cfg instanceof IMethodCfg)) {
      return null;
    }
    IMethodCfg methodCfg = (IMethodCfg)cfg;

    ICfgIdentifier identifier = methodCfg.getIdentifier();
    // Linked hash sets drop duplicate entries but keep first-insertion order, so the compact
    // record lists items in the order the CFG was visited.
    Set<ICompactMethodCall> methodCalls = new LinkedHashSet<ICompactMethodCall>();
    Set<Pair<Integer, Integer>> edges = new LinkedHashSet<Pair<Integer, Integer>>();
    Set<ICompactThrowStatement> throwStatements = new LinkedHashSet<ICompactThrowStatement>();
    CompactFinalFieldBuilder fieldsBuilder = new CompactFinalFieldBuilder();
    CompactGlobalsBuilder globalsBuilder = new CompactGlobalsBuilder();
    Set<ICompactExceptionBlock> exceptionBlocks = new LinkedHashSet<ICompactExceptionBlock>();

    // Fills all the collections and builders passed in; they are read only after this returns, and
    // edges are complete only once it finishes.
    analyzeControlFlowElements(methodCfg, methodCalls, edges, throwStatements, fieldsBuilder,
      globalsBuilder, langFactory, exceptionBlocks);
    // A failure while adding the method's own language elements is logged and swallowed, so the
    // compact CFG is still built for this method.
    try {
      //process languageElements
      langFactory.processMethod(methodCfg.getMethod());
    }
    catch (Exception e) {
      Logger.INSTANCE.error(e);
    }
    Set<ICompactFinalField> finalFields = fieldsBuilder.getFinalFields();

    Set<String> usedGlobalsVariables = globalsBuilder.getUsedGlobalVariables();
    Set<ICompactConstantVariable> definedConstVariables = globalsBuilder.getDefinedConstVariables();

    // The location comes from the first element that has one; with none, the record gets start
    // line -1 and an empty path.
    SourceLocation sr = getSourceLocation(methodCfg);
    int startLine = sr != null ? sr.getStartLine() : -1;
    String path = sr != null ? sr.getFile().getAbsolutePath() : "";

    return new CompactCfg(identifier.getMethodIdentifier(), identifier.getVersion(),
      identifier.getNumOfElements(), methodCfg.getMethod().getUniqueKey(), path, startLine, methodCalls,
      edges, throwStatements, finalFields, definedConstVariables, usedGlobalsVariables, exceptionBlocks);
  }

  private static SourceLocation getSourceLocation(IMethodCfg methodCfg) {
    // Returns the first non-null location in CFG iteration order, or null when no element has one.
    for (IControlFlowElement cfe : methodCfg) {
      if (cfe.getSourceLocation() != null) {
        return cfe.getSourceLocation();
      }
    }

    return null;
  }

  /**
   * Visits all elements of <code>methodCfg</code>, collecting method calls, throw statements, fields,
   * globals and exception blocks, then builds the edges of the compact graph.
   */
  private static void analyzeControlFlowElements(IMethodCfg methodCfg, Set<ICompactMethodCall> methodCalls,
    Set<Pair<Integer, Integer>> edges, Set<ICompactThrowStatement> throwStatements,
    CompactFinalFieldBuilder fieldsBuilder, CompactGlobalsBuilder globalsBuilder,
    CompactLanguageElementsBuilder langFactory, Set<ICompactExceptionBlock> exceptionBlocks) {

    if (methodCfg == null) {
      return;
    }
    // One visitor instance serves all elements because it only appends to the shared collections
    // and builders.
    CfeVisitorAdapter visitor = new CfeVisitorAdapter(methodCalls, throwStatements, methodCfg, fieldsBuilder,
      globalsBuilder, langFactory, exceptionBlocks);
    for (IControlFlowElement cfe : methodCfg) {
      cfe.accept(visitor);
      try {
        // Accessed values are read for every element, not only the kinds the visitor handles; a
        // failure is logged and the loop goes on to the next element.
        globalsBuilder.processAccessedValues(cfe);
      }
      catch (Exception e) {
        Logger.INSTANCE.error(e);
      }
      // Called for its side effect: it adds the block containing this element, and every enclosing
      // block, to exceptionBlocks even when no call or throw refers to it. The returned block is
      // not used.
      getCompactExceptionBlock(cfe, methodCfg, exceptionBlocks, langFactory);
    }
    // Edges need only the CFG structure, so they are built after the visit loop from a fresh
    // creator writing into the shared edge set.
    GraphCreator graphCreator = new GraphCreator(methodCfg, edges);
    graphCreator.resolve();
  }

  /**
   * Visitor that turns the element kinds that matter here into compact data; assignments also fall
   * through to the adapter's default handling.
   */
  private static class CfeVisitorAdapter extends ControlFlowVisitorAdapter implements ICfgElementVisitor {

    private final Set<ICompactMethodCall> _methodCalls;
    private final Set<ICompactThrowStatement> _throwStatements;
    private final IMethodCfg _methodCfg;
    private final CompactFinalFieldBuilder _fieldsBuilder;
    private final CompactGlobalsBuilder _globalsBuilder;
    private final CompactLanguageElementsBuilder _langFactory;
    private final Set<ICompactExceptionBlock> _exceptionBlocks;

    public CfeVisitorAdapter(Set<ICompactMethodCall> methodCalls,
      Set<ICompactThrowStatement> throwStatements, IMethodCfg methodCfg,
      CompactFinalFieldBuilder fieldsBuilder, CompactGlobalsBuilder globalsBuilder,
      CompactLanguageElementsBuilder langFactory, Set<ICompactExceptionBlock> exceptionBlocks) {
      super();
      _methodCalls = methodCalls;
      _throwStatements = throwStatements;
      _methodCfg = methodCfg;
      _fieldsBuilder = fieldsBuilder;
      _globalsBuilder = globalsBuilder;
      _langFactory = langFactory;
      _exceptionBlocks = exceptionBlocks;
    }

    /**
     * When conversion fails, compactMethodCall stays null and the call is not recorded, but the
     * field and globals builders still process it.
     */
    public void visit(IMethodCall methodCall) {
      ICompactMethodCall compactMethodCall = null;
      try {
        compactMethodCall = CompactMethodsCallFactory.create(methodCall, _methodCfg, _exceptionBlocks,
          _langFactory);
      }
      catch (Exception e) {
        Logger.INSTANCE.error(e);
      }

      if (compactMethodCall != null) {
        _methodCalls.add(compactMethodCall);
      }
      _fieldsBuilder.process(methodCall);
      _globalsBuilder.process(methodCall);
      try {
        //process languageElements
        _langFactory.processMethod(methodCall.getTargetMethod());
        _langFactory.processMethod(methodCall.getTargetMethod());
      }
      catch (Exception e) {
        Logger.INSTANCE.error(e);
      }
    }

    /**
     * Assignments feed both builders before the adapter's default handling runs.
     */
    @Override
    public void visit(ISimpleAssignment definition) {
      _fieldsBuilder.process(definition);
      _globalsBuilder.process(definition);
      super.visit(definition);
    }

    /**
     * A throw is recorded only when it lies inside an exception block, as its element index, the
     * thrown type's unique key and the block id. The thrown type is passed to the language builder
     * in either case.
     */
    public void visit(IThrowStatement throwStatement) {
      ICompactExceptionBlock exceptionBlock = PreanalysisDataFactory.getCompactExceptionBlock(throwStatement,
        _methodCfg, _exceptionBlocks, _langFactory);
      IModelGeneralType thrownType = throwStatement.getThrownValue().getType();
      if (exceptionBlock != null) {
        _throwStatements.add(new CompactThrowStatement(_methodCfg.getCfeIndex(throwStatement),
          thrownType.getUniqueKey(), exceptionBlock.getId()));
      }
      _langFactory.processGeneralType(thrownType);
    }
  }

  /**
   * Builds the compact edge set. Each target, a terminal or a method call, is linked from the
   * nearest method calls or the method leader found by walking the CFG backwards.
   */
  private static class GraphCreator {

    private final IMethodCfg _methodCfg;
    private final Set<Pair<Integer, Integer>> _edges;
    private final PreviousElementBuilder _leaderVerifier = new PreviousElementBuilder();

    private GraphCreator(IMethodCfg methodCfg, Set<Pair<Integer, Integer>> edges) {
      _methodCfg = methodCfg;
      _edges = edges;
    }

    private void resolve() {
      // edges leading to the terminals are marked with index -2
      IPossibleTerminal[] terminals = _methodCfg.getTerminals();
      // Example: if walking back from a terminal first meets the call at element index 4, the edge
      // (4, -2) is added.
      for (IControlFlowElement terminal : terminals) {
        build(terminal, -2);
      }

      // edges leading to the method calls
      for (IControlFlowElement cfe : _methodCfg) {
        if (cfe instanceof IMethodCall) {
          build(cfe, _methodCfg.getCfeIndex(cfe));
        }
      }
    }

    /**
     * index becomes the target end of every edge added here; each edge's source is the element's
     * CFG index, or -1 for the leader.
     */
    private void build(IControlFlowElement cfe, int index) {
      Set<IControlFlowElement> previousElements = _leaderVerifier.getPreviousElements(cfe);
      for (IControlFlowElement element : previousElements) {
        // Identity comparison against the CFG's leader, matching how PreviousElementBuilder
        // detects the leader.
        if (element == _methodCfg.getLeader()) {
          // the method's leader is represented by index -1
          _edges.add(new Pair<Integer, Integer>(-1, index));
        }
        else {
          _edges.add(new Pair<Integer, Integer>(_methodCfg.getCfeIndex(element), index));
        }
      }
    }
  }

  /**
   * Returns the compact form of the exception block containing <code>cfe</code>, creating and adding
   * it to <code>exceptionBlocks</code> when not yet present.
   */
  public static ICompactExceptionBlock getCompactExceptionBlock(IExceptionBlockElement cfe, IMethodCfg cfg,
    Set<ICompactExceptionBlock> exceptionBlocks, CompactLanguageElementsBuilder langFactory) {

    // Delegates with the element's innermost enclosing block; an element outside any block gives
    // null.
    return getCompactExceptionBlock(cfe.getContainingBlock(), cfg, exceptionBlocks, langFactory);

  }

  private static ICompactExceptionBlock getCompactExceptionBlock(IExceptionBlock exceptionBlock,
    IMethodCfg cfg, Set<ICompactExceptionBlock> exceptionBlocks, CompactLanguageElementsBuilder langFactory) {

    if (exceptionBlock == null) {
      return null;
    }

    // Blocks already added are found by a linear scan on id, so a block present in the set is
    // returned as is and not rebuilt.
    int exceptionBlockId = getExceptionBlockId(exceptionBlock, cfg);
    for (ICompactExceptionBlock block : exceptionBlocks) {
      if (block.getId() == exceptionBlockId) {
        return block;
      }
    }

    // Defaults fit a finally block: no catch ids, not catch-all and no caught types.
    Set<Integer> catchBlocks = new LinkedHashSet<Integer>();
    boolean bIsCatchAll = false;
    String[] sCaughtTypes = UString.EMPTY;

    ICompactExceptionBlock.BlockType blockType = null;
    if (exceptionBlock instanceof ITryBlock) {
      // A try's catch blocks are added recursively first, so their ids can be listed in the try's
      // record.
      for (ICatchBlock catchBlock : ((ITryBlock)exceptionBlock).getCatchBlocks()) {
        ICompactExceptionBlock catchCompactBlock = getCompactExceptionBlock(catchBlock, cfg, exceptionBlocks,
          langFactory);
        catchBlocks.add(catchCompactBlock.getId());
      }
      blockType = ICompactExceptionBlock.BlockType.TRY_BLOCK;
    }
    else if (exceptionBlock instanceof ICatchBlock) {
      ICatchBlock catchBlock = (ICatchBlock)exceptionBlock;
      bIsCatchAll = catchBlock.isCatchAll();
      IModelGeneralType[] caughtTypes = catchBlock.getCaughtTypes();
      for (IModelGeneralType caughtType : caughtTypes) {
        langFactory.processGeneralType(caughtType);
      }

      // Caught types are kept as unique keys, in the order the catch block returns them.
      sCaughtTypes = Arrays.stream(caughtTypes).map(t -> t.getUniqueKey()).toArray(String[]::new);
      blockType = ICompactExceptionBlock.BlockType.CATCH_BLOCK;
    }
    else {
      blockType = ICompactExceptionBlock.BlockType.FINALLY_BLOCK;
    }
    // The parent is resolved recursively, so adding an inner block also adds every enclosing
    // block; a block at top level gets parent id -1.
    IExceptionBlock parentBlock = exceptionBlock.getContainingBlock();
    ICompactExceptionBlock parentCompactBlock = getCompactExceptionBlock(parentBlock, cfg, exceptionBlocks,
      langFactory);
    int parentBlockId = getCompactExceptionBlockId(parentCompactBlock);
    ICompactExceptionBlock block = new CompactExceptionBlock(exceptionBlockId, parentBlockId, blockType,
      catchBlocks, bIsCatchAll, sCaughtTypes);
    // For a new block, its catch blocks and its parents are already in the set, so the linked set
    // lists them before it.
    exceptionBlocks.add(block);
    return block;
  }

  /**
   * @param block compact exception block, may be <code>null</code>
   * @return id of the block, or -1 for <code>null</code>
   */
  public static int getCompactExceptionBlockId(ICompactExceptionBlock block) {
    return block == null ? -1 : block.getId();
  }

  /**
   * @param exceptionBlock exception block
   * @param cfg CFG containing the block
   * @return id of the block built from its leader index and nesting level, or -1 if it cannot be built
   */
  public static int getExceptionBlockId(IExceptionBlock exceptionBlock, IMethodCfg cfg) {
    // Without a leader there is no element index to pack, so the id falls back to -1.
    IControlFlowElement leader = exceptionBlock.getLeader();

    if (leader == null) {
      Logger.INSTANCE.warn("Cannot construct ExeptionBlockIdentifier for empty exception block");
      return -1;
    }

    // The leader's element index forms the high part of the id.
    int containingBlockLeaderIndex = cfg.getCfeIndex(leader);
    // the level of the exception block the param block is contained in
    int containingBlockLevel = getExceptionBlockLevel(leader, exceptionBlock);
    if (containingBlockLevel == -1) {
      return -1;
    }

    // this is the id used for CompactCfg.
    return containingBlockLeaderIndex * _EXCEPTION_BLOCK_ID_MULTIPLIER + containingBlockLevel;
  }

  /**
   * Climbs the exception blocks tree containing <code>leader</code> instruction to find
   * <code>block</code>'s depth.
   */
  private static int getExceptionBlockLevel(IControlFlowElement leader, IExceptionBlock block) {
    // Starts at the innermost block around the leader and adds one per step outward until block is
    // matched by equals.
    int i = 0;
    IExceptionBlock containingBlock = leader.getContainingBlock();
    while (containingBlock != null) {
      if (block.equals(containingBlock)) {
        return i;
      }
      containingBlock = containingBlock.getContainingBlock();
      i++;
    }
    // The whole chain up to the top was climbed without meeting block, so -1 is returned and
    // getExceptionBlockId passes it on.
    Logger.INSTANCE.warn("Exception block leader is not contained in its exception block ");
    return -1;

  }

  /**
   * @param compactBlock compact exception block
   * @param methodCfg CFG containing the block
   * @return exception block decoded from the id of <code>compactBlock</code>
   */
  public static IExceptionBlock getExceptionBlock(ICompactExceptionBlock compactBlock, IMethodCfg methodCfg) {
    // Reverses getExceptionBlockId; the id must have been built against this same CFG.
    int id = compactBlock.getId();

    // Example: id 17001 gives level 1 and leader index (17001 - 1) / 1000 = 17, and the loop below
    // climbs one block outward from element 17's innermost block.
    int containingBlockLevel = id % _EXCEPTION_BLOCK_ID_MULTIPLIER;
    int containingBlockLeaderIndex = (id - containingBlockLevel) / _EXCEPTION_BLOCK_ID_MULTIPLIER;
    IControlFlowElement leader = methodCfg.getCfe(containingBlockLeaderIndex);

    IExceptionBlock block = leader.getContainingBlock();
    while (containingBlockLevel > 0) {
      block = block.getContainingBlock();
      containingBlockLevel--;
    }
    return block;
  }

  /**
   * For one start element, collects the nearest method calls or the method leader reached by
   * walking backwards. State is reset on each query, so one instance serves every query of a
   * GraphCreator.
   */
  private static final class PreviousElementBuilder extends PathGrowthListener {

    private final BreadthFirstPathBuilder _pathBuilder;
    private Set<IControlFlowElement> _result = new LinkedHashSet<IControlFlowElement>();
    private final Set<IPathElement> _visitedElements = new LinkedHashSet<IPathElement>();
    private IControlFlowElement _cfe;

    public PreviousElementBuilder() {
      // The builder gets its next elements from a PreviousFlowElementsProvider, so paths grow
      // backwards from the start element.
      _pathBuilder = new BreadthFirstPathBuilder(new PreviousFlowElementsProvider(
        new PathBuildingEnvironment(
          new DummyIncrementalAnalysisEnvironment(DummyMethodCallGraph.INSTANCE, DummyHandlersMap.INSTANCE,
            DummyExceptionsFinder.INSTANCE),
          DummyMethodInfoProvider.INSTANCE, new TerminatorsFinder.InternalPathBuildingGuide(), null,
          DummyTerminatorsMap.INSTANCE, null, DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
          DummyHandlersMap.INSTANCE)));
      // Registers itself so pathGrown decides, at each step, whether the current path goes on.
      _pathBuilder.addPathGrowthListener(this);
    }

    @Override
    public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
      IPathElement pathElement = event.getLastAdded().getPathElement();
      IControlFlowElement element = pathElement.getCfgElement();

      // A path of size one holds only the start element, which is never collected, so the walk
      // simply goes on.
      if (event.getPath().getSize() == 1) {
        return PathBuildingInstruction.CONTINUE_PATH;
      }

      // Reaching the leader or a method call collects that element and ends the path there, so
      // elements farther back are not reached along this path.
      if (element == _cfe.getCfg().getLeader() || pathElement instanceof MethodCallPathElement) {
        //we did it
        _result.add(element);
        return PathBuildingInstruction.CANCEL_PATH_INVALID;
      }

      // we should not got in the loop because elements should be found
      // once on the nearest path
      if (_visitedElements.add(pathElement)) {
        return PathBuildingInstruction.CONTINUE_PATH;
      }

      return PathBuildingInstruction.CANCEL_PATH_REPEAT_ELEMENT;
    }

    /**
     * Returns the internal set itself, which the next call clears, so callers must use the result
     * before querying again.
     */
    public Set<IControlFlowElement> getPreviousElements(IControlFlowElement cfe) {
      _cfe = cfe;
      _visitedElements.clear();
      _result.clear();
      _pathBuilder.buildPaths(cfe, EmptyProgressMonitor.getInstance());

      return _result;
    }
  }

  /**
   * Decoding in getExceptionBlock is correct only while every nesting level stays below this
   * value.
   */
  private static int _EXCEPTION_BLOCK_ID_MULTIPLIER = 1000;

  private static final PerformanceMeter _CREATE_DATA = UProfiler
    .getMeter("PreanalysisDataFactory.createData()"); //$NON-NLS-1$
}
