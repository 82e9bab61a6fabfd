/*
 * Precondition input that matches purely by line number: it passes wildcards for its three name
 * arguments with the ENTER_NONE strategy, and matchLine succeeds whenever the line is in the
 * stored set.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import java.util.HashSet;
import java.util.Set;

public class BranchingPointInput extends PreconditionInput {
	
	private Set<Integer> _lines = new HashSet<Integer>();
	
	public BranchingPointInput(Set<Integer> lines) {
		super("*", "*", "*", IMethodCallStrategy.ENTER_NONE);
		// The caller's set replaces the initial empty set and is stored as given.
		_lines = lines;
	}

	/**
	 * Output order follows the iteration order of the stored set.
	 */
	public CharSequence[] dumpLines() {
		CharSequence[] results = new CharSequence[_lines.size()];
		int index = 0;
		for (int line : _lines) {
			results[index++] = Integer.toString(line);
		}
		return results;
	}
	
	@Override
	public boolean matchLine(int line){
		return _lines.contains(line);
	}
}
