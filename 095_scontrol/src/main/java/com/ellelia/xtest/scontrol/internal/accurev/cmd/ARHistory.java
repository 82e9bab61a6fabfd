/*
 * Runs the history command with XML output for local files or for one repository element, and
 * turns the result into HistoryTree objects keyed by path. getHistoryMap picks the local or
 * repository route. runHistoryCmd resolves the depot, executes the command and hands the output to
 * ARHistoryHandler. The handler collects each element's real and virtual revisions and predecessor
 * links, then reports them through IHistoryHandlerListener. The listener builds trees with
 * createTree, which chooses virtual-version or real-only mode from the repository properties. For
 * a repository path the command is rerun per stream, covering the initial stream, its parents and
 * every stream reached through predecessor links, and the results are merged into one tree.
 */
package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARHistoryTree;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ARHistory extends ARFileCommand {

  /**
   * Set only by the constructor that takes a run directory; when it is non-null,
   * calculateRunDirectory uses it instead of the inherited directory.
   */
  private File             _runDir             = null;
  /**
   * Non-null only for the file constructors. getCommand uses it to choose between passing file
   * paths and the stream and element form, and getFullPath uses it to map reported names back to
   * input files.
   */
  private File[]           _aFiles             = null;
  /**
   * When set, getDepot returns it without consulting any cache; per-stream sub-commands receive
   * the depot this command already resolved.
   */
  private String           _sDefaultDepot      = null;

  private ARSourceControl  _sourceControl      = null;

  /**
   * Serves both as the command verb passed first in getCommand and as the command id.
   */
  private final static String HISTORY = "hist";

  /**
   * Transaction types read from the XML "type" attribute: the handler treats PROMOTE as a
   * virtual-version transaction and the other five as real-version transactions.
   */
  final static String PROMOTE = "promote";
  final static String KEEP = "keep";
  final static String ADD = "add";
  final static String MOVE = "move";
  final static String DEFUNCT = "defunct";

  // UNDEFUNCT is the opposite to the DEFUNCT.
  final static String UNDEFUNCT = "undefunct";

  /**
   * super receives aFiles[0], so an empty array throws ArrayIndexOutOfBoundsException; the whole
   * array is kept for the command line and for getFullPath matching.
   */
  public ARHistory(ARSourceControl sourceControl, File[] aFiles,  File runDir) {
    super(sourceControl, aFiles[0]);
    _sourceControl = sourceControl;
    _aFiles = aFiles;

    _runDir = runDir;
  }

  /**
   * Single-file form: _runDir stays null, so the inherited run directory is used.
   */
  public ARHistory(ARSourceControl sourceControl, File file) {
    super(sourceControl, file);
    _sourceControl = sourceControl;
    _aFiles = new File[]{file};
  }

  /**
   * Constructor for history command for the AccuRev repository element specified
   * by repository path.
   *
   * @param path The repository path of the element to get history for.
   */
  public ARHistory(ARSourceControl sourceControl, ARPath path) {
    // A null depot makes getDepot derive the depot from the path's stream through the streams
    // cache.
    this(sourceControl, path, null);
  }

  /**
   * _aFiles stays null, which steers getCommand into the stream and element branch and makes
   * getFullPath key results by the repository path.
   */
  public ARHistory(ARSourceControl sourceControl, ARPath path, String sDefaultDepot) {
    super(sourceControl, path);
    _sourceControl = sourceControl;
    _sDefaultDepot = sDefaultDepot;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String calculateRunDirectory() throws SourceControlException {
    if (_runDir != null){
      return _runDir.getAbsolutePath();
    }
    return super.calculateRunDirectory();
  }

  public HistoryTree getHistoryTree() throws SourceControlException {

    Map<String, HistoryTree> historyMap = getHistoryMap();
    if (historyMap.isEmpty()){
      // This is the case if invalid XML is returned from AccuRev.
      Logger.getLogger().warn("No history tree created. Invalid XML format");
      return new HistoryTree();
    }
    else if (historyMap.size() > 1){
      Logger.getLogger().warn("More than one history tree created.\nCall getHistoryMap() to get tries for all input files.");
    }
    // Return history tree for the first element of the map
    Iterator<HistoryTree> iter = historyMap.values().iterator();
    // The map from getHistoryForLocalPath is a HashMap, so with several input files the entry
    // returned here is whichever the map yields first, not necessarily the first input file.
    return iter.next();
  }


  /**
   * Get history map, if the repository path was used to create this history
   * command, then the map key is not local file, but repository path.
   */
  public Map<String, HistoryTree> getHistoryMap() throws SourceControlException {
    // A repository path means one merged tree across streams; otherwise there is one tree per
    // reported local element.
    if (getRepositoryPath() != null) {
      return getHistoryForRepositoryPath();
    }
    else {
      return getHistoryForLocalPath();
    }
  }

  @Override
  protected String[] getCommand() {
    // For a repository path with element id 42 in stream s, the list becomes hist, -fx, -s, quoted
    // s, -e, 42; without an id, the quoted depot-relative path replaces the last two.
    List<String> result = new ArrayList<String>(7);
    result.add(HISTORY);

    // Requests the XML output that parseOutput feeds to the SAX handler.
    result.add("-fx");

    if (_aFiles != null) {
      for (File _aFile : _aFiles) {
        result.add(getQuoted(_aFile.getAbsolutePath()));
      }
    }
    else {
      ARPath path = getRepositoryPath();
      result.add("-s");
      result.add(getQuoted(path.getStream()));

      int elementId = path.getElementId();
      // Only a positive id selects the element by number; zero or a negative id falls back to the
      // depot-relative path.
      if (elementId > 0) {
        result.add("-e");
        result.add(String.valueOf(elementId));
      }
      else {
        result.add(getQuotedDepotRelativePath(path));
      }
    }

    return getFullCommand(result.toArray(new String[result.size()]));
  }

  @Override
  protected String getId() {
    return HISTORY;
  }

  /**
   * Builds one tree per reported element and keys it by the matching input file's absolute path.
   */
  private Map<String, HistoryTree> getHistoryForLocalPath() throws SourceControlException{

    final Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();

    IHistoryHandlerListener handlerListener = new IHistoryHandlerListener() {

      // Counts the elements accepted so far. The handler reports elements in output order, and
      // getFullPath first tries the input file at this same position.
      private int _index = 0;

      @Override
      public void fileHistoryReaded(String sPath, String sId, Map<String, Revision> realMap,
                                    Map<String, Revision> virtMap, Map<String, String> predMap) {

        // Returns before _index is incremented, so the next element is matched against the same
        // input-file position.
        if (sPath == null){
          Logger.getLogger().warn("Null element name for id: " + sId);
          return;
        }
        // The handler clears these maps right after this callback returns, so the tree is built
        // immediately instead of keeping the maps.
        HistoryTree tree = createTree(realMap, virtMap, predMap);
        String sFullPath = getFullPath(sPath, _index);
        _index++;
        historyMap.put(sFullPath, tree);
      }

      // Applies the stream id-to-name table to every tree built so far; only ARHistoryTree
      // instances, produced in virtual mode, accept streams.
      @Override
      public void streamsReaded(Map<String, String> streams) {
        for (HistoryTree tree : historyMap.values()) {
          if (tree instanceof ARHistoryTree){
            ((ARHistoryTree) tree).addStreams(streams);
          }
        }
      }
    };

    runHistoryCmd(handlerListener);

    return historyMap;
  }



  /**
   * Collects history for one element across several streams and merges everything into a single
   * tree keyed by the repository path.
   */
  private Map<String, HistoryTree> getHistoryForRepositoryPath() throws SourceControlException{

    // Accumulate the results of every per-stream run; putAll means a later run overwrites entries
    // with the same version name.
    final Map<String, Revision> allRealMap = new HashMap<String, Revision>();
    final Map<String, Revision> allVirtMap = new HashMap<String, Revision>();
    final Map<String, String> allPredMap = new HashMap<String, String>();
    final Map<String, String> allStreams = new HashMap<String, String>();

    // Streams are marked processed when they are pushed, not when they are popped, so a stream
    // reached through several links is queued at most once.
    final Stack<String> toProcess = new Stack<String>();
    final Set<String> processed = new HashSet<String>();


    IHistoryHandlerListener handlerListener = new IHistoryHandlerListener() {

      @Override
      public void fileHistoryReaded(String sPath, String sId, Map<String, Revision> realMap,
                                    Map<String, Revision> virtMap, Map<String, String> predMap) {
        allRealMap.putAll(realMap);
        allVirtMap.putAll(virtMap);
        allPredMap.putAll(predMap);
        // Queue the streams of all linked revisions that were not processed yet
        for (Map.Entry<String, String> entry : predMap.entrySet()) {
          String sRevision1 = entry.getKey();
          String sRevision2 = entry.getValue();
          try {
            String sStream1 = ARUtil.getStreamName(sRevision1);
            String sStream2 = ARUtil.getStreamName(sRevision2);

            if (!processed.contains(sStream1)){
              toProcess.push(sStream1);
              processed.add(sStream1);
            }
            if (!processed.contains(sStream2)){
              toProcess.push(sStream2);
              processed.add(sStream2);
            }
          }
          catch (SourceControlException e) {
            Logger.getLogger().warn(e);
          }
        }
      }

      @Override
      public void streamsReaded(Map<String, String> streams) {
        // Later runs overwrite stream ids already present.
        allStreams.putAll(streams);
      }
    };



    ARPath repositoryPath = getRepositoryPath();
    String sInitialStream = repositoryPath.getStream();

    List<String> parents = _sourceControl.getStreamsCache().getParents(sInitialStream);

    // The stack is LIFO: with parents p1 and p2, the order is p2, p1, then the initial stream.
    // Streams discovered while processing are pushed on top and run before the remaining ones.
    toProcess.push(sInitialStream);
    for (String string : parents) {
      toProcess.push(string);
    }
    // Marking these up front keeps fileHistoryReaded from queueing them a second time.
    processed.add(sInitialStream);
    processed.addAll(parents);

    while (!toProcess.isEmpty()) {
      String sStream = toProcess.pop();
      // Same depot-relative path and element id; only the stream changes between runs.
      ARPath path = new ARPath(sStream, repositoryPath.getDepotRelativePath(), repositoryPath.getElementId());

      // Each sub-command has no local files, so its getCommand takes the -s branch; passing this
      // command's depot spares it another depot lookup.
      ARHistory histCmd = new ARHistory(_sourceControl, path, getDepot());
      try {
        histCmd.runHistoryCmd(handlerListener);
      }
      catch (SourceControlException e) {
        Logger.getLogger().warn(e.getMessage());
      }
    }

    HistoryTree tree = createTree(allRealMap, allVirtMap, allPredMap);
    if (tree instanceof ARHistoryTree){
      ((ARHistoryTree) tree).addStreams(allStreams);
    }
    Map<String, HistoryTree> historyMap = new HashMap<String, HistoryTree>();
    historyMap.put(repositoryPath.toString(), tree);

    return historyMap;
  }



  /**
   * The depot must be known before execution because the handler needs it to turn numeric versions
   * into named ones; a null depot aborts before the command runs.
   */
  private void runHistoryCmd(IHistoryHandlerListener handlerListener) throws SourceControlException {

    String sDepot = getDepot();
    if (sDepot == null){
      throw new SourceControlException("Cannot find depot name");
    }

    executeCommand();

    // The buffer may be longer than the output, so parseOutput reads only getOutputBufferLength
    // bytes of it.
    byte [] output = getOutputBuffer();

    parseOutput(output, sDepot, handlerListener);
  }


  /**
   * Parse history XML output and pass the read histories and streams to the listener.
   */
  protected void parseOutput(byte [] output, String sDepot, IHistoryHandlerListener handlerListener){

    // A fresh handler per parse, so its per-element maps start empty.
    ARHistoryHandler handler = new ARHistoryHandler(_sourceControl, sDepot, handlerListener);

    parseXML(new ByteArrayInputStream(output, 0, getOutputBufferLength()), handler);

  }

  private HistoryTree createTree(Map<String, Revision> realMap,
                                 Map<String, Revision> virtMap, Map<String, String> predMap) {

    ARRepositoryProperties properties = getProperties();
    HistoryTree tree = null;
    // Virtual mode requires non-null properties with the flag set; otherwise virtMap is ignored
    // and only real revisions form the tree.
    if (properties != null && properties.isVirtualVersionsMode()) {
      tree = createVirtualTree(realMap, virtMap, predMap);
    }
    else {
      tree = createRealTree(realMap, predMap);
    }
    return tree;
  }

  /**
   * Each virtual revision's predecessor entry names its real version. The real predecessor chain
   * is walked upward to the first real version that was promoted, and that promotion becomes the
   * virtual parent. Example: r3 to r2 to r1, with r2 promoted as v7 and r3 as v9: the walk for v9
   * starts at r2, finds v7, and links v9 under v7. If only r1 had been promoted, the walk would
   * continue to r1.
   */
  private static HistoryTree createVirtualTree(Map<String, Revision> realMap,
                                               Map<String, Revision> virtMap,
                                               Map<String, String> predMap) {
    Set<Revision> roots = new HashSet<Revision>();

    Map<String, Revision> promoteMap = createPromoteMap(virtMap.values(), predMap);

    Map<Revision, Revision> virtPredMap = new HashMap<Revision, Revision>();

    Map<String, String> aliasses = new HashMap<String, String>();

    for (Revision revision : virtMap.values()) {

      String sRealName = predMap.get(revision.getName());
      if (sRealName == null){
        Logger.getLogger().warn("Virtual version "+revision.getName()+" has no real predecessor!");
        continue;
      }
      Revision realRevision = realMap.get(sRealName);
      if (realRevision != null){
        // Copies the deleted flag so a promotion of a defunct real version also shows as deleted.
        revision.setDeleted(realRevision.isDeleted());
      }

      // When one real version was promoted several times, promoteMap keeps the earliest promotion.
      // Example: r3 promoted as v9 at time 100 and as v12 at time 200: v12 gets an alias to v9.
      Revision promotedToBackingStream = promoteMap.get(sRealName);
      if (promotedToBackingStream != null && !revision.equals(promotedToBackingStream)){
        aliasses.put(revision.getName(), promotedToBackingStream.getName());
      }

      String sPrevRealName = predMap.get(sRealName);

      Revision prevRevision = null;
      // Stops at the first promoted real ancestor, or when the chain reaches a version with no
      // predecessor entry.
      while (sPrevRealName != null){
        Revision promotedRevision = promoteMap.get(sPrevRealName);
        if (promotedRevision != null){
          prevRevision = promotedRevision;
          break;
        }
        sPrevRealName = predMap.get(sPrevRealName);
      }
      if (prevRevision != null){
        virtPredMap.put(revision, prevRevision);
      }
      else{
        // No promoted real ancestor, so this virtual revision starts a line of its own.
        roots.add(revision);
      }
    }

    ARHistoryTree tree = new ARHistoryTree();

    // Create virtual items
    if (!virtMap.isEmpty()){
      populateVirtualTree(tree, virtPredMap, roots);
    }
    // Create real items
    populateRealTree(tree.getRealTree(), realMap, predMap);

    tree.addAliasses(aliasses);

    // Records, for each promoted real version, the name of its earliest virtual version.
    for (Revision revision : realMap.values()){
      String sRealName = revision.getName();
      Revision promotedRev = promoteMap.get(sRealName);
      if (promotedRev != null){
        tree.addPromotion(sRealName, promotedRev.getName());
      }
    }

    return tree;
  }





  private static HistoryTree createRealTree(Map<String, Revision> realMap,
                                           Map<String, String> predMap) {
    HistoryTree tree = new HistoryTree();
    populateRealTree(tree, realMap, predMap);
    return tree;
  }

  /**
   * Maps each real version name to its earliest virtual revision by date. The comparison is
   * strict, so on equal dates the revision seen first stays. Example: v9 at 100 and then v12 at
   * 100 leaves v9.
   */
  private static Map<String, Revision> createPromoteMap(Collection<Revision> virtRevisions,
                                                         Map<String, String> predMap) {
    Map<String, Revision> promoteMap = new HashMap<String, Revision>();
    for (Iterator<Revision> vIterator = virtRevisions.iterator(); vIterator.hasNext(); ) {
      Revision virtRevision = vIterator.next();

      String sRealRevision = predMap.get(virtRevision.getName());
      if (sRealRevision == null){
        Logger.getLogger().warn("Virtual version "+virtRevision.getName()+" has no real predecessor!");
        continue;
      }

      Revision promoted = promoteMap.get(sRealRevision);
      if (promoted != null){
        // Keep the earliest virtual version of the real version
        if (virtRevision.getDate() < promoted.getDate()){
          promoteMap.put(sRealRevision, virtRevision);
        }
      }
      else{
        promoteMap.put(sRealRevision, virtRevision);
      }
    }
    return promoteMap;
  }


  private static void populateVirtualTree(ARHistoryTree tree, Map<Revision, Revision> virtPredMap, Set<Revision> roots) {

    // Without roots nothing is added, not even revisions that have a virtual predecessor.
    if (roots.isEmpty()){
      return;
    }
    for (Revision root : roots) {
      tree.add(root, null);
    }

    for (Map.Entry<Revision, Revision> entry : virtPredMap.entrySet()) {
      Revision revision = entry.getKey();
      Revision prevRevision = entry.getValue();

      // A parent in the same stream gives a plain child; a parent in another stream is added as a
      // branch.
      if (isSameStream(revision, prevRevision)){
        tree.add(revision, prevRevision);
      }
      else{
        tree.addBranch(revision, prevRevision);
      }

    }

  }



  /**
   * Revisions without a predecessor entry are added as roots. Each other revision is linked to its
   * predecessor, or branched from it when the streams differ.
   */
  private static void populateRealTree(HistoryTree tree, Map<String, Revision> realMap,
      Map<String, String> predMap) {

    for (Iterator<Revision> iterator = realMap.values().iterator(); iterator.hasNext(); ) {
      Revision realRevision = iterator.next();
      String sPrevRevision = predMap.get(realRevision.getName());
      if (sPrevRevision == null){
        tree.add(realRevision, null);
      }
      else{
        Revision prevRevision = realMap.get(sPrevRevision);
        if (prevRevision == null){
          Logger.getLogger().warn("Missing real Revision definition for name: " + sPrevRevision);
          // Placeholder revision for the missing predecessor
          prevRevision = new Revision(sPrevRevision, -1, "", "");

        }
        if (isSameStream(realRevision, prevRevision)){
          tree.add(realRevision, prevRevision);
        }
        else{
          tree.addBranch(realRevision, prevRevision);
        }
      }
    }
  }


  /**
   * Resolution order: explicit default depot, then the depot of the repository path's stream, then
   * the depot of the workspace holding the local file. A null result makes runHistoryCmd throw.
   */
  private String getDepot() throws SourceControlException{
    if (_sDefaultDepot != null){
      return _sDefaultDepot;
    }
    ARPath repositoryPath = getRepositoryPath();
    if (repositoryPath != null){
      String sStream = repositoryPath.getStream();
      return _sourceControl.getStreamsCache().getDepotName(sStream);
    }
    else{
      File file = getFile();
      if (file != null){
        ARShowWorkspaces.ARWorkspaceInfo wsInfo = _sourceControl.getWorkspacesCache().getWorkspaceInfo(file);
        if (wsInfo != null){
          return wsInfo.getDepotName();
        }
        else{
          Logger.getLogger().warn("Local file not in workspace: "+file.getAbsolutePath());
        }
      }
    }
    return null;
  }

  /**
   * Compares the stream names parsed from the two version names; a name that cannot be parsed
   * yields false, so that link is treated as a branch.
   */
  private static boolean isSameStream(Revision revision1, Revision revision2){
    try {
      String sStream1 = ARUtil.getStreamName(revision1.getName());
      String sStream2 = ARUtil.getStreamName(revision2.getName());
      return sStream1.equals(sStream2);
    }
    catch (SourceControlException e) {
      Logger.getLogger().warn(e);
      return false;
    }
  }

  /**
   * Turns the element name reported in the XML into a map key. Example: with inputs /w/a/X.java
   * and /w/b/Y.java and element 1 named b/Y.java, position 1 has the same simple name, so the key
   * is /w/b/Y.java. Otherwise the first input with that simple name wins.
   */
  private String getFullPath(String sRelative, int index){
    if (getRepositoryPath() != null){
      if (index > 0){
        Logger.getLogger().warn("Got more than one history element for single repository path!");
      }
      return getRepositoryPath().toString();
    }
    if (_aFiles == null){
      Logger.getLogger().warn("Null repository path and local input files.");
      return sRelative;
    }
    // More elements than input files: the reported name itself becomes the key.
    if (index > _aFiles.length-1){
      Logger.getLogger().warn("History elements size is grater than number of input files!!");
      return sRelative;
    }
    File relative = new File(sRelative);
    File file = _aFiles[index];
    // Try the same position first
    if (file.getName().equals(relative.getName())){
      return file.getAbsolutePath();
    }
    // Now try the whole list of input files
    for (File _aFile : _aFiles) {
      if (_aFile.getName().equals(relative.getName())){
        return _aFile.getAbsolutePath();
      }
    }
    Logger.getLogger().warn("Cannot find full path for relative path: "+sRelative);
    return sRelative;
  }


  /**
   * SAX handler for the history XML output; reports histories of elements
   * and the streams to the listener.
   */
  private static final class ARHistoryHandler extends DefaultHandler {

    /**
     * Accumulates text content; it is reset after every end tag and at each comment start.
     */
    private final StringBuffer _chars          = new StringBuffer();

    /**
     * State of the current element and transaction; clear() resets it at each element end.
     */
    private String             _sElementName   = null;
    private String             _sElementId     = null;
    private long               _transactionTime = 0;
    private String             _sUserName       = null;
    private String             _sComment        = null;

    private String             _sTransactionType = null;
    private String             _sRealVersion = null;
    private String             _sVirtualVersion = null;
    private String             _sAncestorVersion = null;

    /**
     * Per-element maps passed directly to the listener and cleared right after, so the listener
     * must not keep references to them.
     */
    private final Map<String, String>  _pred       = new HashMap<String, String>();
    private final Map<String, Revision> _real       = new HashMap<String, Revision>();
    private final Map<String, Revision> _virtual    = new HashMap<String, Revision>();

    /**
     * Stream id-to-name pairs, delivered when the streams end tag is reached and then cleared.
     */
    private final Map<String, String> _streams = new HashMap<String, String>();

    private ARSourceControl _sourceControl = null;
    private String _sDepot = null;

    private IHistoryHandlerListener _handlerListener = null;

    private ARHistoryHandler(ARSourceControl sourceControl, String sDepot, IHistoryHandlerListener listener){
      _sourceControl = sourceControl;
      _sDepot = sDepot;
      _handlerListener = listener;
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
      // The parser may deliver one text node in several chunks, so each chunk is appended.
      _chars.append(new String(ch, start, length));
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      if ("element".equals(qName)) {
        _handlerListener.fileHistoryReaded(_sElementName, _sElementId, _real, _virtual, _pred);
        clear();
      }
      else if ("comment".equals(qName)) {
        _sComment = _chars.toString();
      }
      else if ("transaction".equals(qName)){

        // Real Revision
        if (isRealVersionTrans(_sTransactionType)){
          // A real revision is keyed by its named real version and linked to its named ancestor
          // when one is given; a duplicate overwrites the earlier entry after the warning.
          Revision revision = createRevision(_sRealVersion, _transactionTime, _sUserName, _sComment, _sTransactionType);
          if (_real.containsKey(_sRealVersion)){
            Logger.getLogger().warn("Duplicated real version found: "+revision.getName()+". Transaction: "+_sTransactionType);
          }
          _real.put(_sRealVersion, revision);
          // Predecessor
          if (_sAncestorVersion != null){
            // Create predecessor link
            _pred.put(_sRealVersion, _sAncestorVersion);
          }
        }
        // Virtual Revision
        else if (isVirtualVersionTrans(_sTransactionType)){
          // The predecessor of a virtual version is its real version, taken from the same
          // transaction's version tag; createPromoteMap and createVirtualTree rely on this link.
          Revision revision = createRevision(_sVirtualVersion, _transactionTime, _sUserName, _sComment, _sTransactionType);
          if (_virtual.containsKey(_sVirtualVersion)){
            Logger.getLogger().warn("Duplicated virtual version found: "+revision.getName()+". Transaction: "+_sTransactionType);
          }
          _virtual.put(_sVirtualVersion, revision);
          // Create predecessor link
          _pred.put(_sVirtualVersion, _sRealVersion);
        }
      }
      else if ("streams".equals(qName)){
        _handlerListener.streamsReaded(_streams);
        _streams.clear();
      }
      // Text is reset after every end tag, so the comment text is the text collected since the
      // comment start tag; a transaction ending after its comment still sees the saved _sComment
      // until the next transaction starts or clear() runs at the element end.
      _chars.setLength(0);
    }



    @Override
    public void startElement(String uri, String localName, final String qName, final Attributes attributes) throws SAXException {

      if ("element".equals(qName)) {
        // Checked independently of the chain below, since an element start never matches the other
        // tag names.
        _sElementName = attributes.getValue("name");
        _sElementId = attributes.getValue("id");
      }

      if ("transaction".equals(qName)) {
        _sTransactionType = attributes.getValue("type");
        // Time attribute is in seconds
        _transactionTime = Long.parseLong(attributes.getValue("time")) * 1000;
        _sUserName = attributes.getValue("user");
        // Reset per transaction so that a transaction without a comment does not inherit the
        // previous one.
        _sComment = null;
      }
      else if ("comment".equals(qName)) {
        // Drops text gathered before the comment, so only the comment's own text is kept.
        _chars.setLength(0);
      }
      else if ("version".equals(qName)) {
        _sRealVersion = attributes.getValue("real");
        _sVirtualVersion = attributes.getValue("virtual");
        _sAncestorVersion = attributes.getValue("ancestor");
        // The three lookups share one try, so after a failure the names not yet converted stay
        // numeric.
        try {

          if (_sRealVersion != null){
            _sRealVersion = getNamedVersion(_sRealVersion, attributes, "realNamedVersion");
          }
          if (_sVirtualVersion != null){
            _sVirtualVersion = getNamedVersion(_sVirtualVersion, attributes, "virtualNamedVersion");
          }
          if (_sAncestorVersion != null){
            _sAncestorVersion = getNamedVersion(_sAncestorVersion, attributes, "ancestorNamedVersion");
          }
        }
        catch (SourceControlException e) {
          Logger.getLogger().warn(e);
        }
      }
      else if ("stream".equals(qName)){
        String sStreamId = attributes.getValue("id");
        String sStreamName = attributes.getValue("name");
        // A stream is recorded only when both the id and the name attributes are present.
        if (sStreamId != null && sStreamName != null){
          _streams.put(sStreamId, sStreamName);
        }
      }
    }

    private static boolean isRealVersionTrans(String sType){
      // Types outside these five and promote are ignored by endElement.
      if (KEEP.equals(sType) || ADD.equals(sType) || MOVE.equals(sType) || DEFUNCT.equals(sType) || UNDEFUNCT.equals(sType)){
        return true;
      }
      return false;
    }

    private static boolean isVirtualVersionTrans(String sType){
      if (PROMOTE.equals(sType)){
        return true;
      }
      return false;
    }


    /**
     * Get named version from attributes or from the streams cache if attribute is null.
     */
    private String getNamedVersion(String sNumericVersion, Attributes attributes, String sName) throws SourceControlException {
      // An explicit named-version attribute wins; otherwise the name is derived from the numeric
      // version, the depot and the streams cache.
      String sNamedVersion = attributes.getValue(sName);
      if (sNamedVersion == null){
        // If named version is not set, get it from the numeric version and the depot name.
        sNamedVersion = ARUtil.getNamedVersion(sNumericVersion, _sDepot, _sourceControl.getStreamsCache());
      }
      return sNamedVersion;
    }

    /**
     * Null names and users become empty strings after a warning. The name is normalized before the
     * Revision is built, the comment may stay null, and a defunct transaction marks the revision
     * deleted.
     */
    private static Revision createRevision(String sName, long lTime, String sUser, String sComment, String sChangeType) {
      if (sName == null) {
        Logger.getLogger().warn("Null revision name!!");
        sName = "";
      }
      if (sUser == null) {
        Logger.getLogger().warn("Null user name!!");
        sUser = "";
      }
      String sNormalizedName = ARUtil.normalizeVersion(sName);
      Revision rev = new Revision(sNormalizedName, lTime, sUser, sComment);


      if (DEFUNCT.equals(sChangeType)){
        rev.setDeleted(true);
      }

      return rev;
    }

    /**
     * Resets per-element state only; _streams and _chars are handled in endElement.
     */
    private void clear() {
      _pred.clear();
      _real.clear();
      _virtual.clear();

      _sElementName = null;
      _sElementId = null;

      _sRealVersion = null;
      _sVirtualVersion = null;
      _sAncestorVersion = null;

      _sUserName = null;
      _sComment = null;
      _sTransactionType = null;

      _transactionTime = 0;
    }
  }

  /**
   * fileHistoryReaded is called once per element end tag and streamsReaded once per streams end
   * tag. Both receive maps that the handler owns and reuses.
   */
  public interface IHistoryHandlerListener{

    void fileHistoryReaded(String sPath, String sId, Map<String, Revision> realMap,
                    Map<String, Revision> virtMap, Map<String, String> predMap);

    void streamsReaded(Map<String, String> streams);
  }
}
