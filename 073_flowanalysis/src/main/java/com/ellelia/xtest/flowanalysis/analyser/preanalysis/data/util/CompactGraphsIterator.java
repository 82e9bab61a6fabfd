/*
 * Sorts every graph identifier in the repository into a fixed order, then passes each one's
 * compact CFG to the builder in that order. The order is by method identifier, then by source
 * path, start line and method unique id of the retrieved CFG; an identifier whose CFG cannot be
 * retrieved sorts after one that has a CFG. While the graphs are analysed, progress is reported
 * through the monitor only when a message template was given. A cancelled monitor stops the loop
 * before the next graph.
 */
package com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.util;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.ICompactPreanalysisBuilder;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Compact data model analysis collection creator.
 */
public class CompactGraphsIterator {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final ICompactPreanalysisBuilder _builder;
  private final String _sProgressMessageTemplate;

  public CompactGraphsIterator(IAggregatedGraphsRepository graphsRepository, ICompactPreanalysisBuilder builder,
      String sProgressMessageTemplate) {
    _graphsRepository = graphsRepository;
    _builder = builder;
    _sProgressMessageTemplate = sProgressMessageTemplate;
  }

  /**
   * Orders identifiers so that analysis runs in a stable sequence; CFGs are fetched from the
   * repository only when two method identifiers are equal.
   */
  static final class GraphIdentifierComparator implements Comparator<ICfgIdentifier> {

    private final IAggregatedGraphsRepository _graphsRepository;

    private GraphIdentifierComparator(IAggregatedGraphsRepository graphsRepository) {
      _graphsRepository = graphsRepository;
    }

    @Override
    public int compare(ICfgIdentifier cfg0, ICfgIdentifier cfg1) {
      String sIdentifier0 = cfg0.getMethodIdentifier();
      String sIdentifier1 = cfg1.getMethodIdentifier();

      int compIdentifiers = sIdentifier0.compareTo(sIdentifier1);
      if (compIdentifiers != 0) {
        return compIdentifiers;
      }

      ICompactCfg methodCfg0 = _graphsRepository.retrieveCompactCfg(cfg0);
      ICompactCfg methodCfg1 = _graphsRepository.retrieveCompactCfg(cfg1);

      // The first side is checked first, so a missing CFG on it decides the result before the
      // second side is looked at.
      if (methodCfg0 == null) {
        Logger.INSTANCE.debug("Retrieved compact cfg is null for CfgIdentifier " + cfg0);
        return 1;
      }
      if (methodCfg1 == null) {
        Logger.INSTANCE.debug("Retrieved compact cfg is null for CfgIdentifier " + cfg1);
        return -1;
      }

      if (methodCfg0.getAbsolutePath().compareTo(methodCfg1.getAbsolutePath()) != 0) {
        return methodCfg0.getAbsolutePath().compareTo(methodCfg1.getAbsolutePath());
      }

      // Start lines are compared by sign, giving -1, 0 or 1.
      int sr0 = methodCfg0.getStartLine();
      int sr1 = methodCfg1.getStartLine();
      int startLineCompare;
      if (sr0 == sr1) {
        startLineCompare = 0;
      } else {
        startLineCompare = sr0 > sr1 ? 1 : -1;
      }

      if (startLineCompare != 0) {
        return startLineCompare;
      }

      return methodCfg0.getMethodUniqueId().compareTo(methodCfg1.getMethodUniqueId());
    }
  }

  public void iterateGraphs(IProgressMonitor monitor) {
    ICfgIdentifier[] graphIdentifiers = _graphsRepository.retrieveAllIdentifiers();

    PerformanceMeter sortIdentifiersMeter = UProfiler.getMeter("Preanalysis cfg sort");
    sortIdentifiersMeter.start();
    // The comparator may retrieve CFGs during the sort; those lookups are not kept, so each CFG is
    // retrieved again in the loop below.
    Arrays.sort(graphIdentifiers, new GraphIdentifierComparator(_graphsRepository));
    sortIdentifiersMeter.stop();

    int totalGraphs = graphIdentifiers.length;
    // Starting at -10 makes the check at i = 0 report 0%. With 1000 graphs, percent is checked at
    // i = 0, 100, 200 and so on, and reported at 0, 10, 20 and onward, because each step gains at
    // least 10.
    int prevPercent = -10;

    if (totalGraphs > 0) {
      for (int i = 0; i < totalGraphs; ++i) {
        // Returning here also skips the final 100% report.
        if (monitor.isCanceled()) {
          return;
        }

        if (_sProgressMessageTemplate != null && ((i % 100) == 0)) {
          int percent = (100 * i / totalGraphs);
          if (percent >= prevPercent + 10) {
            updateProgress(percent, monitor);
            prevPercent = percent;
          }
        }
        _builder.analyzeGraph(_graphsRepository.retrieveCompactCfg(graphIdentifiers[i]));
      }

      // Sent after the loop even when the last checked step was below 100, for example with 50
      // graphs only 0% is reported inside the loop.
      if (_sProgressMessageTemplate != null) {
        updateProgress(100, monitor);
      }
    }
  }

  /**
   * The percent is given to the template as its single argument, as a string.
   */
  private void updateProgress(int percent, IProgressMonitor monitor) {
    monitor.currentDetail(UFormat.format(_sProgressMessageTemplate, new Object[] {Integer.toString(percent)}),
        MessageSeverity.NORMAL);
  }
}
