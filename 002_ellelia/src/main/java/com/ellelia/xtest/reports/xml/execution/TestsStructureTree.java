package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.ITest;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestSuite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The comparator orders keys by node position, with later nodes in iteration order sorting first.
 * Keys that are not in the tree sort first.
 */
public class TestsStructureTree implements Comparator<TestKey>,Iterable<TestsStructureTree.TestTreeNode> {
  
  //corresponds to xml structure. Root - corresponds to XTestRoot
  private final TestTreeNode _root = new TestTreeNode(TestTreeNode.TYPE_ROOT);
  private final Map<TestKey,TestTreeNode> _nodeMap = new HashMap<TestKey,TestTreeNode>();
  private final Map<String,TestTreeNode> _projectNodeMap = new HashMap<String,TestTreeNode>();
  /**
   * Set on every insertion so that compare rebuilds the order lazily, only when it is next needed.
   */
  private boolean _bOrderDirty = false;
  /**
   * Holds keys of placeholder nodes that were created as parents before their own result arrived.
   * This set is shared with ExecutionStorage in the provider.
   */
  private final Set<TestKey> _parentsToStore = new HashSet<TestKey>();  //Parent artifacts added to the tree without their own result

  public TestsStructureTree(){
  }
  
  /**
   * Adds all nodes
   * @param results
   */
  public void addNodes(Iterable<IExecutionResult> results){
    for(IExecutionResult result : results){
      addNode(result);
    }
  }
  
  /**
   * Adds violation entry to corresponding test case node
   */
  void addNode(IExecutionViolation violation){
    String testCaseId = violation.getTestCaseId();
    String testId = violation.getTestId();
    TestKey testKey = new TestKey(testId, testCaseId);
    TestTreeNode testTreeNode = _nodeMap.get(testKey);
    // A violation whose test or test case was never added is dropped, and only a warning is
    // logged.
    if(testTreeNode==null){
      Logger.getLogger().warn("Unable to find test for violation");
      return;
    }
    updateStatistics(testTreeNode, violation);
  }
  
  /**
   * Used to check if duplicated testcase is currently processed - used for error reporting
   */
  boolean isDuplicatedNode(IExecutionResult result) {
    TestKey key = new TestKey(result);
    TestTreeNode testTreeNode = _nodeMap.get(key);
    if (testTreeNode == null) {
      return false;
    }
    // A key that was created only as a placeholder parent is not a real duplicate when its own
    // result arrives.
    if (_parentsToStore.contains(key)) {
      return false;
    }
    int type = testTreeNode.getType();
    // Repeated suite results are never reported as duplicates here. Only tests and test cases are.
    if (type == TestTreeNode.TYPE_TEST || type == TestTreeNode.TYPE_TESTCASE) {
      return true;
    }
    return false;
  }
  
  /**
   * Adds IExecutionResult to the tree.
   */
  void addNode(IExecutionResult result){
    TestKey key = new TestKey(result);
    // A suite result replaces its placeholder, so it no longer needs to be stored separately. The
    // existing node is kept and only counted as a duplicate below.
    if(result.getTest() instanceof ITestSuite){
      _parentsToStore.remove(key);
    }
    // The first node for a key wins. Later results for the same key do not change its status or
    // time, and only increase the duplicate count.
    if(_nodeMap.containsKey(key)){ //Already in the tree - only count the duplicate
      updateDuplicated(key);
      return; 
    }
    TestTreeNode node = new TestTreeNode(getTypeForNode(result));
    _nodeMap.put(key, node);
    // This may recursively create missing ancestor nodes up to a project node.
    TestTreeNode parentNode = getParentNode(result.getTest(),result);
    parentNode.addChild(node);
    updateStatistics(node, result);
    _bOrderDirty = true;
  }
  
  private void updateDuplicated(TestKey key) {
    TestTreeNode node = _nodeMap.get(key);
    TestStatistics statistics = node.getStatistics(false);
    statistics.increaseDuplicated();
  }

  private static void updateStatistics(TestTreeNode node, IExecutionResult result){
    IExecutionResult.Status status = result.getStatus();
    Long execTime = result.getExecutionTime();
    TestStatistics statistics = node.getStatistics(false);
    statistics.update(status, execTime);
  }
  
  private static void updateStatistics(TestTreeNode node, IExecutionViolation violation){
    // Each author is counted at most once per node, and only if the node already has an error.
    // Failure is counted only when there is no error. A node with neither gets no author count.
    String sAuthor = violation.getAttribute("auth");
    if(sAuthor==null){
      Logger.getLogger().warn("Null author for IExecutionViolation.");
      return;
    }
    TestStatistics statistics = node.getStatistics(false);
    int nError = statistics.getError();
    if(nError>0){
      int nAuthorError = statistics.getErrorForAuthor(sAuthor);
      if(nAuthorError==0){
        statistics.increaseError(sAuthor);    
      }
    }else{
      int nFailed = statistics.getFailed();
      if(nFailed>0){
        int nAuthorFailed = statistics.getFailedForAuthor(sAuthor);
        if(nAuthorFailed==0){
          statistics.increaseFailed(sAuthor);
        }
      }
    }
  }
  
  /**
   * Compares order of keys according to their position in the tree. Order is equal to full step iteration in tree-iterator,
   * nodes further in the iteration come first.
   */
  @Override
  public int compare(TestKey o1,TestKey o2) {
    if (isOrderDirty()) {
      recalculateOrder();
    }
    TestTreeNode testTreeNode1 = _nodeMap.get(o1);
    TestTreeNode testTreeNode2 = _nodeMap.get(o2);
    if (testTreeNode1 == null) {
      Logger.getLogger().warn("No node in tree found for:"+o1);
      // An unknown first key sorts before any key. If both keys are unknown, the result is -1
      // either way, so the order is not symmetric.
      return -1;
    }
    if (testTreeNode2 == null) {
      Logger.getLogger().warn("No node in tree found for:"+o2);
      return 1;
    }
    // Orders are consecutive positive integers, so this subtraction cannot overflow. Example:
    // orders 3 and 7 give 4, so the node at order 3 sorts after the node at order 7.
    return testTreeNode2._order - testTreeNode1._order;
  }
  
  /**
   * Returns full step iterator(all nodes are traversed including parents)
   */
  @Override
  public Iterator<TestTreeNode> iterator() {
    return new TreeIterator();
  }

  public Set<TestKey> getParentsToStore(){
    // The live set is returned, not a copy, so changes made by the tree are seen by the holder.
    return _parentsToStore;
  }
  
  public TestTreeNode getRoot(){
    return _root;
  }
  
  /**
   * Returns parent node of the node itself. If parent artifact of node does not exists - then it is mapped to project artifact. 
   *  
   * @param test ITestArtifact object from node
   * @param result IExecutionResult related to test, can be null. Indicates if object is ITestCase result or ITest result
   * @return parent TestTreeNode.
   */
  private TestTreeNode getParentNode(ITestArtifact test, IExecutionResult result) {
    ITestArtifact parent = getParent(test, result);  
    // An artifact without a parent suite is attached under its project node.
    if(parent == null){
      TestTreeNode project = getProject(test); //Map to project
      return project;
    }else{
      TestKey parentKey = new TestKey(parent);
      TestTreeNode testTreeNode = _nodeMap.get(parentKey);
      if (testTreeNode != null){
        return testTreeNode;
      }
      // The parent is marked as a placeholder before it is created. It stays marked until its own
      // suite result arrives.
      _parentsToStore.add(parentKey);
      return addNode(parent);
    }
  }
  /**
   * Returns ProjectTestTreeNode corresponding to test. If ProjectTestTreeNode does not exists then it will be created and added to tree structure.
   * @param test
   */
  private TestTreeNode getProject(ITestArtifact test){
    // Projects are keyed by id, so two projects with equal names but different ids get separate
    // nodes.
    String sProjectId = ExecutionStatistics.getProjectId(test);
    String sProjectName = ExecutionStatistics.getProjectName(test);
    TestTreeNode projectTreeNode = _projectNodeMap.get(sProjectId);
    if(projectTreeNode == null){
      projectTreeNode = new ProjectTestTreeNode(sProjectName, sProjectId);
       _root.addChild(projectTreeNode);
       _projectNodeMap.put(sProjectId, projectTreeNode);
    }
    return projectTreeNode;
  }

  private static boolean isTestCase(IExecutionResult result){
    ITestArtifact test = result.getTest();
    String sTestCaseId = result.getTestCaseId();
    // A result is a test case only when its test case id is set and differs from the test id. If
    // the ids are equal, it is the test itself.
    if(sTestCaseId != null && !sTestCaseId.equals(test.getId())){ 
      return true;
    }else{
      return false;
    }
  }
  /**
   * Will return null for parent artifacts that do not exists
   * 
   * @param test ITestArtifact of node to be added
   * @param result null is acceptable if node is not added for a result
   */
  
  private static ITestArtifact getParent(ITestArtifact test, IExecutionResult result){
    // A test case hangs under its own test node, while a test or suite hangs under its parent
    // suite.
    if(result!=null && isTestCase(result)){
      return test;
    }else{
      return test.getParentSuite();
    }
  }
  
  /**
   * Returns type for node, based on IExecutionResult related to test and testcase
   * @param result
   */
  private static int getTypeForNode(IExecutionResult result) {
    ITestArtifact test = result.getTest();
    if(test instanceof ITestSuite){
      return TestTreeNode.TYPE_SUITE;
    }else if (test instanceof ITest){
      String sTestCaseId = result.getTestCaseId();
      boolean isTestCase = sTestCaseId != null && !sTestCaseId.equals(test.getId());
      if(isTestCase){
        return TestTreeNode.TYPE_TESTCASE;
      }else{
        return TestTreeNode.TYPE_TEST;
      }
    }else{
      throw new IllegalArgumentException(""); //Unsupported artifact type
    }
  }
  /**
   * Returns type for node, based on ITestArtifact of node. Used for parent artifacts
   * @param test
   */
  private static int getTypeForNode(ITestArtifact test) {
    if(test instanceof ITestSuite){
      return TestTreeNode.TYPE_SUITE;
    }else if (test instanceof ITest){
      return TestTreeNode.TYPE_TEST;
    }else{
      throw new IllegalArgumentException(""); //Unsupported artifact type
    }
  }
  /**
   * Adds node for parent artifact - those nodes are not related to IExecutionResult, and have statistics calculated from its children
   * @param test
   */
  private TestTreeNode addNode(ITestArtifact test){
    TestTreeNode node = new TestTreeNode(getTypeForNode(test));
    _nodeMap.put(new TestKey(test), node);
    // Passing a null result makes getParent use the parent suite, so recursion climbs the suite
    // chain until it reaches a node that exists or a project node.
    TestTreeNode parentNode = getParentNode(test,null);
    parentNode.addChild(node);
    return node;
  }
  
  private void recalculateOrder(){
    Iterator<TestTreeNode> treeIterator = new TreeIterator();
    // Orders start at 1 in pre-order, with the root first. A node not yet ordered keeps -1.
    int order = 1;
    while(treeIterator.hasNext()){
      TestTreeNode testTreeNode = treeIterator.next();
      testTreeNode.setOrder(order);
      order++;
    }
    _bOrderDirty = false;
  }

  private boolean isOrderDirty(){
    return _bOrderDirty;
  }

  /***************************************************
   * DataObjects
   ***************************************************/
  
  /**
   * Class is representing node of tree structure.
   * Nodes can represent root, projects, suites, tests or test cases.
   */
  public static class TestTreeNode{
    private int _type;
    private int _order = -1; //Position of node in tree iteration, first element has lowest order - used in comparator
    private TestStatistics _statistics = null;
    
    private List<TestTreeNode> _children = null;
    private TestTreeNode _parent = null;
    
    private boolean _bFinalStatisticsCalculated = false;
    
    public static final int TYPE_ROOT = 1;
    public static final int TYPE_PROJECT = 2;
    public static final int TYPE_SUITE = 3;
    public static final int TYPE_TEST = 4;
    public static final int TYPE_TESTCASE = 5;
    
    public TestTreeNode(int type) {
      _type = type;
    }

    List<TestTreeNode> getChildren(){
      if(_children==null){
        return Collections.emptyList();
      }else{
        return _children;
      }
    }
    
    private void addChild(TestTreeNode node){
      if(_children == null){
        _children = new ArrayList<TestTreeNode>();
      }
      // contains uses identity equality here, because TestTreeNode does not override equals.
      if(_children.contains(node)){
        Logger.getLogger().warn("Adding same child for the second time");
        return;
      }
      _children.add(node);
      node.setParent(this);
    }
    
    private void setParent(TestTreeNode node){
      _parent = node;
    }
    
    public TestTreeNode getParent(){
      return _parent;
    }
    
    public void setOrder(int i){
      _order = i;
    }
    
    public int getType() {
      return _type;
    }

    /**
    * Returns TestStatistics, will calculate final statistics based on children if necessary.
    */
    public TestStatistics getStatistics(){
      return getStatistics(true);
    }
    
    /**
    * Returns TestStatistics, will calculate final statistics based on children if requested and not yet done.
    */
    public TestStatistics getStatistics(boolean bCalculateFinalStatistics){
      // Once final statistics have been calculated they are cached. Children added later are not
      // reflected in the parent's totals.
      if(!bCalculateFinalStatistics || _bFinalStatisticsCalculated){ 
        initStatisticsIfNeeded();
        return _statistics;
      }
      List<TestTreeNode> children = getChildren();
      if(!children.isEmpty()){ //Calculate based on children
        // A parent's own statistics are replaced by the sum of its children. For example, a suite
        // with a direct result and children loses its direct counts.
        _statistics = calculateFromChildren(children);
      }else{ // Doesn't calculate
        initStatisticsIfNeeded();
      }
      _bFinalStatisticsCalculated = true;
      return _statistics;
    }
    
    /**
     * Thread safe lazy initialization of statistics.
     */
    private synchronized void initStatisticsIfNeeded(){
      if(_statistics == null){ //Statistics are null till first use
        _statistics = new TestStatistics(); //Default statistics object!
      }
    }
    
    private static TestStatistics calculateFromChildren(List<TestTreeNode> children){
      TestStatistics result = new TestStatistics();
      for(TestTreeNode testTreeNode: children){
        result.add(testTreeNode.getStatistics(true));
      }
      return result;
    }
    
    /**
     * Returns level of nested node.
     */
    public int getLevel(){
      int level = 0;
      TestTreeNode parent = getParent();
      while (parent != null){
        level++;
        parent = parent.getParent();
      }
      return level;
    }
    
  }
    
  public static class ProjectTestTreeNode extends TestTreeNode{
    
    private String _sName = null;
    private String _sId = null;
    
    /**
    * Constructor for project node.<br>
    * Project nodes are added directly under the root and are identified by project id.
    * @param sName - name of project artifact
    * @param sId - id of project artifact
    */
    public ProjectTestTreeNode(String sName, String sId){
      super(TestTreeNode.TYPE_PROJECT);
      _sName = sName;
      _sId = sId;
    }
    
    String getName() {
      return _sName;
    }
    
    public String getProjectId() {
      return _sId;
    }
    
  }
  
  private class TreeIterator implements Iterator<TestTreeNode> {

    private TestTreeNode _nextNode;
    
    public TreeIterator(){
      _nextNode = _root;
    }
    
    @Override
    public boolean hasNext() {
      if (_nextNode != null){
        return true;
      }else
        return false;
    }

    @Override
    public TestTreeNode next() {
      if(_nextNode == null){
        throw new NoSuchElementException();
      }
      TestTreeNode toReturn = _nextNode;
      _nextNode = calculateNext();
      return toReturn;
    }

    private TestTreeNode calculateNext(){
      List<TestTreeNode> children = _nextNode.getChildren();
      // The traversal is pre-order: the first child first, then the next sibling of the closest
      // ancestor that has one.
      if(!children.isEmpty()){ // Take child
        return children.get(0);
      }else{
        TestTreeNode child = _nextNode;
        TestTreeNode parent = _nextNode.getParent();
        while(parent!=null){ // Take next sibling of the nearest ancestor that has one
          TestTreeNode nextSibling = getNextSibling(parent, child);
          if(nextSibling != null){
            return nextSibling;
          }else{
            child = parent;
            parent = parent.getParent();
          }
        }
      }
      return null;  // End of iteration
    }
    
    private TestTreeNode getNextSibling(TestTreeNode parent , TestTreeNode preSiblingChild){ //Returns next sibling child of parent, where preSiblingChild is one of its children
      List<TestTreeNode> children = parent.getChildren();
      boolean bPreSiblingFound = false;
      // Finding the sibling is a linear scan, so iterating a wide node costs quadratic time.
      for (TestTreeNode child : children) { //Children will always be iterated in insertion order
        if(bPreSiblingFound){
          return child;
        }else if(child.equals(preSiblingChild)){
          bPreSiblingFound = true;
        }
      }
      return null;
    }

    @Override
    public void remove() {
      // Removing elements from tree is not supported
    }
    
  }
}
