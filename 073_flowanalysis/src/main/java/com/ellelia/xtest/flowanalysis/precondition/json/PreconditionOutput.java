/*
 * Collects the distinct precondition paths found for one entry-point method and file, and converts
 * them to and from JSON. handleNewPath drops a new path already covered by a stored one and lets a
 * covering or more finished path replace a stored one. Variable descriptions of appended paths
 * gather in an insertion-ordered set. toJSONObject writes the entry point, the kept paths and the
 * descriptions, and create reads the same four keys back while keeping an indented text copy for
 * getJSONPresentation.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreconditionOutput{
	
	private final String _sEntryPointMethod;
	private final String _sEntryPointFile;
	private List<PreconditionOutputPath> _paths = new ArrayList<>();
	private Set<VariableDescription> _setOfVariableDescriptions = new LinkedHashSet<>();
	/**
	 * Set only by create; outputs built by the constructor return null from getJSONPresentation.
	 */
	private String _sJSONPresentation;
	
	public PreconditionOutput(String sEntryPointMethod, String sEntryPointFile){
		_sEntryPointFile = sEntryPointFile;
		_sEntryPointMethod = sEntryPointMethod;
	}
	
	/**
	 * Stored paths are checked in list order and the first match decides. On replacement the
	 * stored path is removed, the new one goes to the end, and the method returns at once, so the
	 * for-each iterator is never advanced after the list changed. Variable descriptions are merged
	 * only on the plain append at the end.
	 */
	public synchronized void handleNewPath(PreconditionOutputPath newPath){
		for(PreconditionOutputPath currentPath : _paths){
			if (shouldReplace(currentPath, newPath)){
				_paths.remove(currentPath);
				_paths.add(newPath);
				return;
			}
			
			// A stored path that already covers the new one makes it redundant.
			if (currentPath.contains(newPath)){
				return;
			}
		}
		
		_paths.add(newPath);
		_setOfVariableDescriptions.addAll(newPath.getSetOfVariableDescription());
	}
	
	/**
	 * Example: stored path NOT_FINISHED with lines {A:[1,2,3]} and new path FINISHED with the same
	 * conditions and lines {A:[1,2]}. The new path does not contain the stored one, but the stored
	 * path contains it and the status rule applies, so it is replaced.
	 */
	private static boolean shouldReplace(PreconditionOutputPath currentPath, PreconditionOutputPath newPath) {
	  if (newPath.contains(currentPath)){
	    return true;
	  }
    
    if (currentPath.contains(newPath)){
      String sCurrentPathStatus = currentPath.getPreconditionPath().getPathStatus();
      String sNewPathStatus = newPath.getPreconditionPath().getPathStatus();
      
      if (sCurrentPathStatus.equals("NOT_FINISHED") 
          && (sNewPathStatus.equals("EXCEPTION_THROWN") 
              || sNewPathStatus.equals("FINISHED"))){
        return true;
      }
    }
    return false;
  }

  public JSONObject toJSONObject(){
	  JSONArray paths = new JSONArray();
	  for(PreconditionOutputPath output : _paths) {
      // Incomplete paths are omitted only when the global hide setting is on; they stay in the
      // list either way.
      if (!output.isDataCompleted() && FAGlobalProperties.INSTANCE.hideNonCompletedData()){
        continue;
      }
	    paths.put(output.toJSONObject());
    }
	  
	  JSONArray variableDescs = new JSONArray();
	  for(VariableDescription  variableDesc :_setOfVariableDescriptions){
	    variableDescs.put(variableDesc.toJSONObject());
	  }
	  
	  JSONObject item = new JSONObject();
    item.put("entryPointMethod", _sEntryPointMethod);
    item.put("entryPointFile", _sEntryPointFile);
    item.put("paths", paths);
    item.put("variableDesc", variableDescs);
    return item;
  }

  public String getJSONPresentation(){
    return _sJSONPresentation;
  }

  /**
   * Returns null if any of the four keys is missing. Descriptions or paths whose own create
   * returns null are skipped. Paths are added directly, without handleNewPath, so no duplicate
   * filtering happens here.
   */
  public static PreconditionOutput create(JSONObject item) {
    if (!item.has("entryPointMethod") || !item.has("entryPointFile") || !item.has("paths") 
        || !item.has("variableDesc")){
      return null;
    }
    
    String sEntryPointMethod = item.getString("entryPointMethod");
    String sEntryPointFile = item.getString("entryPointFile");
    
    PreconditionOutput output = new PreconditionOutput(sEntryPointMethod, sEntryPointFile);
    // Keeps the parsed JSON as text indented by four spaces.
    output._sJSONPresentation = item.toString(4);
    JSONArray aVariableDescriptions = item.getJSONArray("variableDesc");
    for(int i = 0; i < aVariableDescriptions.length(); i++){
      VariableDescription vDescription = VariableDescription.create(aVariableDescriptions.getJSONObject(i));
      if (vDescription != null){
        output._setOfVariableDescriptions.add(vDescription);
      }
    }
    
    JSONArray aPaths = item.getJSONArray("paths");
    for(int i = 0; i < aPaths.length(); i++){
      PreconditionOutputPath path = PreconditionOutputPath.create(aPaths.getJSONObject(i));
      if (path != null){
        output._paths.add(path);
      }
    }
    
    return output;
  }

  @Override
  public boolean equals(Object obj){
    if (!(obj instanceof PreconditionOutput)){
      return false;
    }
    
    PreconditionOutput other = (PreconditionOutput) obj;
    if (!_sEntryPointMethod.equals(other._sEntryPointMethod)){
      return false;
    }
    
    if (!_sEntryPointFile.equals(other._sEntryPointFile)){
      return false;
    }
    
    if (!_setOfVariableDescriptions.equals(other._setOfVariableDescriptions)){
      return false;
    }
    
    if (!_paths.equals(other._paths)){
      return false;
    }
    
    return true;
  }

}
