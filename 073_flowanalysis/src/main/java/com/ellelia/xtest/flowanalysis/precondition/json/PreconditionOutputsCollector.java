/*
 * Process-wide registry, reached through INSTANCE, that holds one PreconditionOutput per entry
 * point in first-seen order. add wraps conditions and a path into a PreconditionOutputPath and
 * passes it to the output for its entry point, which does the duplicate filtering. toJSONObject
 * serialises every output under "results". createListOfOutputs parses such JSON into a fresh list
 * without touching the registry, and clear empties the registry.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.flowanalysis.precondition.ICondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreconditionOutputsCollector {

	private final Map<String,PreconditionOutput> _results = new LinkedHashMap<>();

	private PreconditionOutputsCollector(){
	}
	/**
	 * The key joins file and method with "#". Lookups and creation both run under the lock on
	 * the plain linked hash map, so no second instance is made for the same key.
	 */
	public PreconditionOutput getPreconditionOutput(String sEntryPointMethod, String sEntryPointFile){
		String sKey = sEntryPointFile + "#" + sEntryPointMethod;
		PreconditionOutput output;
		synchronized(_results){
			output = _results.get(sKey);
			if (output == null){
				output = new PreconditionOutput(sEntryPointMethod, sEntryPointFile);
				_results.put(sKey, output);
			}
		}
		return output;
	}

	public void add(String sEntryPointMethod, String sEntryPointFile, List<ICondition> conditions, PreconditionPath preconditionPath){
		PreconditionOutputPath outputPath = new PreconditionOutputPath(conditions, preconditionPath);
		PreconditionOutput output = getPreconditionOutput(sEntryPointMethod, sEntryPointFile);
		// The map lock is already released here; handleNewPath synchronizes on the output itself.
		output.handleNewPath(outputPath);
	}

	public JSONObject toJSONObject(){
		JSONArray results = new JSONArray();
		// The lock is held during serialisation so a concurrent getPreconditionOutput cannot
		// change the map while its values are iterated.
		synchronized(_results){
			for(PreconditionOutput output : _results.values()){
				results.put(output.toJSONObject());
			}
		}

		JSONObject result = new JSONObject();
		result.put("results", results);

		return result;
	}

	public List<PreconditionOutput> createListOfOutputs(JSONObject object){
		List<PreconditionOutput> result = new ArrayList<>();
		// A missing results key gives an empty list, and entries that create rejects with null are
		// skipped.
		if (!object.has("results")){
			return result;
		}

		JSONArray aResults = object.getJSONArray("results");
		for(int i = 0; i < aResults.length(); i++){
			JSONObject item = aResults.getJSONObject(i);
			
			PreconditionOutput output = PreconditionOutput.create(item);
			if (output == null){
	      continue;
			}

			result.add(output);
		}
		return result;
	}

	public void clear(){
		synchronized(_results){
			_results.clear();
		}
	}

	/**
	 * The only instance, because the constructor is private.
	 */
	public static final PreconditionOutputsCollector INSTANCE = new PreconditionOutputsCollector();
}
