/*
 * Writes coverage results for one session to a console. write reads the total metric from the
 * session's metrics provider and prints a summary line. The format depends on whether a plain
 * total exists, only runtime lines were counted, or nothing was. At LOW verbosity it then walks
 * the coverable tree, alternating between two printTreeOnConsole overloads: the list form groups
 * sibling coverables into label-sorted maps, and the map form prints each entry and recurses into
 * its children with a deeper indent. A stopper predicate decides which coverables are printed and
 * descended into.
 */
package com.ellelia.xtest.reports.txt;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.console.IConsolePreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ICoverageMetricsProvider;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.IProjectMemberCoverable;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiPredicate;

public class CoverageConsoleWriter {

  private static final String _COVERAGE_SUMMARY_HEADER = "=== {0} ==="; //$NON-NLS-1$
  private static final String _COVERAGE_SUMMARY = "{0}:  {1}% {2}/{3}"; //$NON-NLS-1$
  /**
   * Same as the plain summary but marks the percent with an asterisk, which write pairs with a
   * note printed below the summary.
   */
  private static final String _COVERAGE_HAS_RUNTIME_SUMMARY = "{0}:  {1}%* {2}/{3}"; //$NON-NLS-1$
  /**
   * Used when only runtime lines were counted: shows the covered count and a label instead of a
   * percent and a total.
   */
  private static final String _COVERAGE_ONLY_RUNTIME_SUMMARY = "{0}:  {1} {2}"; //$NON-NLS-1$
  private static final String _COVERAGE_SUMMARY_NA = "{0}:  N/A"; //$NON-NLS-1$

  private static final String _COVERAGE_REPORT_HEADER = "=== {0} ==="; //$NON-NLS-1$
  private static final String _COVERAGE_INFO = "{0}{1}  {2}% {3}/{4}"; //$NON-NLS-1$
  private static final String _COVERAGE_RUNTIME_INFO = "{0}{1}  {2} {3}"; //$NON-NLS-1$

  /**
   * The indent grows by prepending this step: the first child level gets "- ", the next "  - ",
   * then "    - ".
   */
  private static final String _STEP_INDENT = "  "; //$NON-NLS-1$
  private static final String _LAST_INDENT = "- "; //$NON-NLS-1$

  /**
   * Sort key for sibling coverables. Ordering and equality use only the label, so siblings with
   * the same label share one map entry and its list; the runtime flag matters only to the root
   * comparator.
   */
  static class CoverableKey implements Comparable<CoverableKey> {

    final String _label;
    final boolean _isRuntime;

    CoverableKey( String label, boolean isRuntime ) {
      _label = label;
      _isRuntime = isRuntime;
    }

    @Override
    public int hashCode() {
      return 31 + Objects.hash( _label );
    }

    @Override
    public boolean equals( Object obj ) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      CoverableKey other = (CoverableKey)obj;
      return Objects.equals( _label, other._label );
    }

    @Override
    public int compareTo( CoverableKey o ) {
      return _label.compareTo( o._label );
    }
  }

  /**
   * Orders root coverables: non-runtime before runtime, then the runtime and binaries
   * labels last, the rest alphabetically.
   */
  private static enum RootCoverablesComparator implements Comparator<CoverableKey> {
    INSTANCE;

    @Override
    public int compare( CoverableKey o1, CoverableKey o2 ) {
      int result = Comparator.<Boolean> naturalOrder().compare( o1._isRuntime, o2._isRuntime );
      if (0 != result) {
        return result;
      }
      // Example: "<runtime>" against "src" returns 1, so "<runtime>" follows every other label,
      // and "<binaries>" follows all labels but "<runtime>".
      if ("<runtime>".equals( o1._label )) { //$NON-NLS-1$
        return "<runtime>".equals( o2._label ) ? 0 : 1; //$NON-NLS-1$
      }
      else if ("<runtime>".equals( o2._label )) { //$NON-NLS-1$
        return -1;
      }
      else if ("<binaries>".equals( o1._label )) { //$NON-NLS-1$
        return "<binaries>".equals( o2._label ) ? 0 : 1; //$NON-NLS-1$
      }
      else if ("<binaries>".equals( o2._label )) { //$NON-NLS-1$
        return -1;
      }
      return Comparator.<String> naturalOrder().compare( o1._label, o2._label );
    }

  }

  public static void write( IParasoftServiceContext context,
                            ICoverageSessionManager manager,
                            IConsole console ) {
    // Every metric, total and tree structure below comes from this single provider.
    ICoverageMetricsProvider metrics = manager.getMetricsProvider( "LC" ); //$NON-NLS-1$
    ICoverableStructureHandler tree = metrics.getCoverableStructureHandler();

    List<ICoverable> roots = tree.getRootCoverables();

    // A null root list means no coverage tree exists, and only the HIGH-severity message is
    // written; an empty list still prints the summary.
    if (roots != null) {
      // print coverage summary
      CoverageMetric totalMetric = metrics.getTotalMetric( false );
      int total = totalMetric.getTotal();
      console.writeln( NLS.getFormatted( _COVERAGE_SUMMARY_HEADER, Messages.COVERAGE_SUMMARY_HEADER ) );
      console.writeln( "" );
      // A zero plain total falls back to the runtime metric, so a session that only gathered
      // runtime lines still reports a count.
      if (total != 0) {
        int covered = totalMetric.getNum();
        // Rounded to the nearest whole percent: 2 covered of 3 gives 66.67, printed as 67.
        long percent = Math.round( covered * 100d / total );
        if (metrics.hasRuntime()) {
          console.writeln( NLS.getFormatted( _COVERAGE_HAS_RUNTIME_SUMMARY,
                                             Messages.LINE_COVERAGE_LABEL,
                                             Long.valueOf( percent ),
                                             covered,
                                             total ) );
        }
        else {
          console.writeln( NLS.getFormatted( _COVERAGE_SUMMARY,
                                             Messages.LINE_COVERAGE_LABEL,
                                             Long.valueOf( percent ),
                                             covered,
                                             total ) );
        }
      }
      else {
        CoverageMetric runtimeMetric = metrics.getTotalMetric( true );
        int runtimeTotal = runtimeMetric.getTotal();
        if (runtimeTotal != 0) {
          int runtimeCovered = runtimeMetric.getNum();
          console.writeln( NLS.getFormatted( _COVERAGE_ONLY_RUNTIME_SUMMARY,
                                             Messages.LINE_COVERAGE_LABEL,
                                             runtimeCovered,
                                             Messages.COVERED_LINES ) );
        }
        else {
          console.writeln( NLS.getFormatted( _COVERAGE_SUMMARY_NA, Messages.LINE_COVERAGE_LABEL ) );
        }
      }
      // The notice goes out only alongside the asterisk summary, when runtime data exists and a
      // plain total was printed.
      if (metrics.hasRuntime() && total != 0) {
        console.writeln( com.ellelia.xtest.reports.internal.Messages.RES_PARAMETER_UNKNOWN_TOTAL_COVERAGE );
      }
      console.writeln( "" );
      // The tree is printed only at LOW verbosity, and its lines carry LOW severity themselves.
      if (isHighVerbosity( context )) {
        console.writeln( NLS.getFormatted( _COVERAGE_REPORT_HEADER, Messages.COVERAGE_REPORT_HEADER ), MessageSeverity.LOW );
        // The stopper passed below accepts only coverables that are not ILocationCoverable, so
        // location entries are never printed or descended into; the walk starts with no parent, an
        // empty indent and root ordering.
        console.writeln( "", MessageSeverity.LOW );
        // print coverage tree
        printTreeOnConsole( console, null, roots, metrics, tree, "", ( p, c ) -> !( c instanceof ILocationCoverable ), true );
      }
    }
    else {
      console.writeln( Messages.MISSING_COVERAGE_TREE, MessageSeverity.HIGH );
    }
  }

  private static void printTreeOnConsole( IConsole console,
                                          ICoverable parent,
                                          List<ICoverable> coverables,
                                          ICoverageMetricsProvider metrics,
                                          ICoverableStructureHandler tree,
                                          String indent,
                                          BiPredicate<ICoverable, ICoverable> stopper,
                                          boolean roots ) {

    // Roots sort with RootCoverablesComparator, and deeper levels use the label order of
    // CoverableKey. Location coverables go into a separate map that is printed after all others.
    Map<CoverableKey, List<ICoverable>> top = roots ? new TreeMap<>( RootCoverablesComparator.INSTANCE )
                                                    : new TreeMap<>();
    Map<CoverableKey, List<ICoverable>> bottom = new TreeMap<>();

    for (ICoverable coverable : coverables) {
      String label = getDefaultLabel( coverable );
      // The runtime flag is queried only for roots, since only the root comparator reads it;
      // children all get false.
      boolean isRuntime = roots ? metrics.hasRuntime( coverable ) : false;
      CoverableKey key = new CoverableKey( label, isRuntime );
      Map<CoverableKey, List<ICoverable>> map = coverable instanceof ILocationCoverable ? bottom : top;
      // Coverables with equal labels are collected into one list and printed in their original
      // order under that label.
      List<ICoverable> list = map.get( key );
      if (list == null) {
        list = new ArrayList<>( 1 );
        map.put( key, list );
      }
      list.add( coverable );
    }

    // Top is printed first, then bottom, so at each level non-location coverables come before
    // location ones.
    printTreeOnConsole( console, parent, top, metrics, tree, indent, stopper );
    printTreeOnConsole( console, parent, bottom, metrics, tree, indent, stopper );
  }

  private static void printTreeOnConsole( IConsole console,
                                          ICoverable parent,
                                          Map<CoverableKey, List<ICoverable>> coverables,
                                          ICoverageMetricsProvider metrics,
                                          ICoverableStructureHandler tree,
                                          String indent,
                                          BiPredicate<ICoverable, ICoverable> stopper ) {
    for (Map.Entry<CoverableKey, List<ICoverable>> entry : coverables.entrySet()) {
      String label = entry.getKey()._label;
      for (ICoverable coverable : entry.getValue()) {
        // A rejected coverable is skipped together with its whole subtree.
        if (stopper.test( parent, coverable )) {
          CoverageMetric metric = metrics.getMetric( coverable );
          List<ICoverable> children = tree.getCoverableChildren( coverable );
          // A coverable with no lines counts as 100 percent; otherwise 3 covered of 8 gives 37.5,
          // which Math.round makes 38.
          long percent = metric.getTotal() == 0 ? 100 : Math.round( metric.getNum() * 100d / metric.getTotal() );
          // Runtime metrics with children print just the covered count and label, without a
          // percent or total; a runtime leaf still uses the percent format.
          if (metric.isRuntime() && children != null) {
            console.writeln( NLS.getFormatted( _COVERAGE_RUNTIME_INFO,
                                               indent,
                                               label,
                                               metric.getNum(),
                                               Messages.COVERED_LINES ),
                             MessageSeverity.LOW );
          }
          else {
            console.writeln( NLS.getFormatted( _COVERAGE_INFO,
                                               indent,
                                               label,
                                               Long.valueOf( percent ),
                                               metric.getNum(),
                                               metric.getTotal() ),
                             MessageSeverity.LOW );
          }
          // Null children ends the branch; the child call uses non-root ordering and passes the
          // current coverable as parent.
          if (children != null) {
            printTreeOnConsole( console,
                                coverable,
                                tree.getCoverableChildren( coverable ),
                                metrics,
                                tree,
                                "".equals( indent ) ? _LAST_INDENT : new StringBuilder().append( _STEP_INDENT ).append( indent ).toString(),
                                stopper,
                                false );
          }
        }
      }
    }
  }

  private static String getDefaultLabel( ICoverable coverable ) {
    // Location coverables are labelled by their item name, or by the location name when no item is
    // attached.
    if (coverable instanceof ILocationCoverable) {
      ILocationCoverable locationCoverable = (ILocationCoverable)coverable;
      CoverableItem item = locationCoverable.getItem();
      if (item == null) {
        return locationCoverable.getLocationName();
      }
      else {
        return item.getName();
      }
    }
    else if (coverable instanceof IProjectMemberCoverable) {
      IProjectMemberCoverable projMemberCoverable = (IProjectMemberCoverable)coverable;
      // Project members show only the last path segment, so "src/a/B.java" becomes "B.java"; a
      // path with no slash is returned whole, and without a path the project name is used.
      String sPath = projMemberCoverable.getProjectRelativePath();
      if (sPath != null) {
        int idx = sPath.lastIndexOf( "/" ); //$NON-NLS-1$
        if (idx < 0) {
          return sPath;
        }
        else {
          return sPath.substring( idx + 1 );
        }
      }
      else {
        return projMemberCoverable.getProjectName();
      }
    }
    // Any other coverable type is logged and labelled null.
    Logger.getLogger().error( "Coverable of unrecognized type received." );
    return null;
  }

  /**
   * Missing console preferences or an unset level count as LOW, so the tree is printed by default.
   */
  private static boolean isHighVerbosity( IParasoftServiceContext context ) {
    MessageSeverity verbosity = null;
    IConsolePreferences preferences = PreferencesServiceUtil.getPreferences( IConsolePreferences.class, context );
    if (preferences != null) {
      verbosity = preferences.getVerbosityLevel();
    }
    if (verbosity == null) {
      verbosity = MessageSeverity.LOW;
    }
    // Ordinals are compared, so only exactly LOW qualifies; any other level suppresses the tree.
    if (verbosity.ordinal() == MessageSeverity.LOW.ordinal()) {
      return true;
    }
    return false;
  }
}
