package com.ellelia.xtest.flowanalysis.api.dumping.repository;

import com.ellelia.xtest.flowanalysis.api.dumping.IIndexData;
import com.ellelia.xtest.flowanalysis.api.dumping.PathMapper;

import java.util.Arrays;
import java.util.List;

/**
 * Provides implementation of connected with mapped index elements (testable Input 
 * ID and CFGs), and repository URI.
 */
public class MappedIndexData implements IIndexData
{ 
  private final String _repositoryUri; 
  private final List<String> _cfgIds; 
  private final String _testableInputId;
  
  /**
   * Default constructor.
   *  
   * @param testableInputId testable Input ID number.
   * @param repositoryUri repository URI on which data was stored.
   * @param cfgsIds CFGs Ids for stored data.
   */
  MappedIndexData(String testableInputId, String repositoryUri, String[] cfgsIds) {
    // The stored URI is mapped back by PathMapper before being kept, so getRepositoryUri returns
    // the recovered path.
    _repositoryUri = PathMapper.getInstance().recoverPath(repositoryUri);
    // The list is backed by the passed array, so later changes to that array show through
    // getCfgIds.
    _cfgIds = Arrays.asList(cfgsIds);
    _testableInputId = testableInputId;
  }
        
  @Override
  public List<String> getCfgIds() {
    return _cfgIds;
  }

  @Override
  public String getRepositoryUri() {
    return _repositoryUri;
  }

  @Override
  public String getTestableInputId() {
    return _testableInputId;
  }
  
  @Override
  public boolean equals(Object obj) {
    // A String counts as equal when it matches the URI, the input ID or any CFG ID, so this
    // equality is not symmetric with String.equals.
    if(obj instanceof String) {
      if(_repositoryUri.equals(obj)) {
        return true;
      }
      if (_testableInputId.equals(obj)){
        return true;
      }
      for (String cfgId : _cfgIds) {
        if(cfgId.equals(obj)){
          return true;
        }
      }          
    }
    else if(obj instanceof MappedIndexData) {
      MappedIndexData compared = (MappedIndexData) obj;
      if(!_repositoryUri.equals(compared.getRepositoryUri())) {
        return false;
      }
      if (!_testableInputId.equals(compared.getTestableInputId())){
        return false;
      }
      // Only checks that every CFG ID here is in the other object, so an object with extra CFG IDs
      // still compares equal; hashCode is not overridden.
      for (String cfgId : _cfgIds) {
        if(!compared._cfgIds.contains(cfgId)){
          return false;
        }
      }
      return true;
    }
    return super.equals(obj);
  }
}
