/*
 * Sorts a list of testable inputs in place so that inputs with more control-flow graphs come
 * first. For each input, an adapter routes graph lookups to the repository and is wrapped in a
 * RealGraphsProvider. The number of identifiers that wrapper reports becomes the input's count.
 * Counts are gathered in a map before sorting, and the comparator only reads that map.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IGraphsProvider;
import com.ellelia.xtest.flowanalysis.analyser.RealGraphsProvider;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GraphNumberInputSorter {

  /**
   * The comparator based on number of graphs per input.
   *
   */
  static final class GraphNumerComparator implements Comparator<ITestableInput> {

    /**
     * Inputs missing from this map count as zero graphs.
     */
    Map<ITestableInput, Integer> _inputsToGraphNumberMap;

    /**
     * Constructor.
     *
     * @param inputsToGraphNumberMap map from input to graph number
     */
    GraphNumerComparator(Map<ITestableInput, Integer> inputsToGraphNumberMap) {
      _inputsToGraphNumberMap = inputsToGraphNumberMap;
    }

    @Override
    public int compare(ITestableInput input0, ITestableInput input1) {
      int count0 = getGraphNumber(input0);
      int count1 = getGraphNumber(input1);
      if (count0 == count1) {
        // Equal counts fall back to ascending name order.
        return input0.getName().compareTo(input1.getName());
      } else {
        // Reversed subtraction gives descending order; counts 5 and 2 yield -3, so input0 sorts
        // first. Counts from sortInputs are array lengths or zero, so the difference cannot
        // overflow.
        return count1 - count0;
      }
    }

    private int getGraphNumber(ITestableInput input) {
      Integer count = _inputsToGraphNumberMap.get(input);
      return count != null ? count.intValue() : 0;
    }
  }

  /**
   * Sorts the inputs in place by descending number of graphs, then by name.
   *
   *
   * @param graphsRepository to get graphs of inputs
   * @param inputs inputs to sort (in place)
   */
  public static void sortInputs(final IAggregatedGraphsRepository graphsRepository, List<ITestableInput> inputs) {
    Map<ITestableInput, Integer> inputsToGraphNumberMap = new HashMap<ITestableInput, Integer>();
    for (final ITestableInput input : inputs) {

      // The adapter captures the loop's input, so identifier lookups are scoped to that input.
      IGraphsProvider provider = new IGraphsProvider() {

        @Override
        public ICfgIdentifier[] getGraphIdentifiers() {
          return graphsRepository.retrieveIdentifiers(input);
        }


        @Override
        public IMethodCfg getGraph(ICfgIdentifier identifier) {
          return graphsRepository.retrieve(identifier);
        }
      };
      // Each input gets its own new set, so no state is carried between counts.
      RealGraphsProvider realProvider = new RealGraphsProvider(provider, Collections
          .synchronizedSet(new HashSet<>()));

      int num;
      try {
        num = realProvider.getGraphIdentifiers().length;
      } catch (Exception e) {
        // Any failure while counting is treated as zero graphs, moving that input toward the end.
        num = 0;
      }
      inputsToGraphNumberMap.put(input, num);
    }
    Collections.sort(inputs, new GraphNumerComparator(inputsToGraphNumberMap));
  }

}
