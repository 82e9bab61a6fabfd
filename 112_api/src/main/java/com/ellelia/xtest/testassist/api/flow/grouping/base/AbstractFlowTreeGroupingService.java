/*
 * Implements groupCalls as a left-to-right scan. At each index, the subclass's doReplace decides
 * whether a run of calls starting there becomes one group. Accepted replacements are stored by
 * start index, and merge then builds the output: each group takes the place of its whole run, and
 * every other call is wrapped in an OriginalNodeImpl. Scanning resumes after each run, so runs do
 * not overlap.
 */
package com.ellelia.xtest.testassist.api.flow.grouping.base;

import com.ellelia.xtest.testassist.api.flow.FlowTreeNode;
import com.ellelia.xtest.testassist.api.flow.MethodCall;
import com.ellelia.xtest.testassist.api.flow.grouping.IFlowTreeGroupingService;
import com.ellelia.xtest.testassist.api.flow.grouping.IGroupingResult;
import com.ellelia.xtest.testassist.api.flow.grouping.INodesGroup;
import com.ellelia.xtest.testassist.api.flow.grouping.IOriginalNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFlowTreeGroupingService implements IFlowTreeGroupingService
{

	/**
	 * Replaces a run of calls of given input with a single group.
	 * 
	 * @param input
	 *          Whole array
	 * @param beginIndex
	 *          Start of the run to be replaced
	 * @return {@code null} if no replacement should take place
	 */
	protected abstract Replacement<MethodCall> doReplace(int beginIndex, MethodCall[] input);
	
  @Override
	public final IGroupingResult<MethodCall>[] groupCalls(MethodCall[] sourceCalls) {
    Map<Integer, Replacement<MethodCall>> replacements = new HashMap<Integer, Replacement<MethodCall>>();
    for (int i = 0 ; i < sourceCalls.length ; i++) {
      Replacement<MethodCall> replacement = doReplace(i, sourceCalls);
      if (replacement != null) {
        // Replacement already guarantees endIndex > startIndex. This check rejects a run that ends
        // at or before i, which would stall the scan or move it backwards.
        if (replacement.endIndex <= i) {
          throw new IllegalArgumentException("Invalid replacement.endIndex: " + replacement.endIndex);
        }
        // The key is the replacement's own startIndex, which merge later uses to place the group.
        replacements.put(replacement.startIndex, replacement);
        // For example, a 3-call group at i=2 gives endIndex 5, so i becomes 4, and the loop's i++
        // moves it to 5.
        i = replacement.endIndex - 1; // now, "next" beginIndex
      }
    }
    return merge(sourceCalls, replacements);
	}
	
	@SuppressWarnings("unchecked")
	private static IGroupingResult<MethodCall>[] merge(MethodCall[] sourceCalls,
	    Map<Integer, Replacement<MethodCall>> replacements) {
    List<IGroupingResult<MethodCall>> result = new ArrayList<IGroupingResult<MethodCall>>();
    for (int i = 0 ; i < sourceCalls.length ; i++) {
      Replacement<MethodCall> replacement = replacements.get(Integer.valueOf(i));
      if (replacement != null) {
        result.add(replacement.theGroup);
        // Skips the group's other members: a 3-node group at index 2 adds one result, sets i to 4,
        // and the loop continues at 5.
        i += replacement.theGroup.getGroupedNodes().length - 1;
      } else {
        result.add(new OriginalNodeImpl(sourceCalls[i]));
      }
    }
    // Java cannot create a generic array, so a raw IGroupingResult array is used, which is why the
    // cast is unchecked.
    IGroupingResult<MethodCall>[] aResult = result.toArray(new IGroupingResult[result.size()]);
    return aResult;
	}

  private static final class OriginalNodeImpl implements IOriginalNode<MethodCall> {
    private final MethodCall _call;
    public OriginalNodeImpl(MethodCall call) {
      _call = call;
    }
    @Override
    public MethodCall getNode() {
      return _call;
    }
  }

  protected static final class Replacement<N extends FlowTreeNode> {
    /** Array index where {@code theGroup} should begin */
    private final int startIndex;
    /** The "next" array index (where {@code theGroup} ends, exclusive) */
    private final int endIndex;
    private final INodesGroup<N> theGroup;

    public Replacement(int startIndex, INodesGroup<N> nodesGroup) {
      this.startIndex = startIndex;
      // endIndex is exclusive, so a group with no nodes gives endIndex == startIndex and is
      // rejected below.
      this.endIndex = startIndex + nodesGroup.getGroupedNodes().length;
      if (endIndex <= startIndex) {
        throw new IllegalArgumentException("Nodes group must not be empty.");
      }
      this.theGroup = nodesGroup;
    }
  }

}
