package com.ellelia.xtest.results.api.suppressions.file;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Class gathering some utils to help process failed suppressions during suppression file importing.
 */
public final class FileSuppressionFailureUtil {

  private final static String _FAILURE_PREFIX = " "; //$NON-NLS-1$

  /**
   * Write all import failures to the given console.
   * Failures are grouped by type to separate sections, each headed by the type description.
   */
  public static void writeFailuresOnConsole( IConsole console, Collection<IFileSuppressionFailure> suppressionFailures ) {
    // Groups come from a HashMap, so the order of sections on the console is not fixed, while
    // failures inside each section keep their input order. Empty input writes nothing.
    Map<IFileSuppressionFailureType,Collection<IFileSuppressionFailure>> failuresByType = groupFailuresByType( suppressionFailures );
    for( Map.Entry<IFileSuppressionFailureType,Collection<IFileSuppressionFailure>> failureType : failuresByType.entrySet() ) {
      // A group is never empty when built by groupFailuresByType, so this check only matters for
      // maps built some other way.
      if( failureType.getValue().isEmpty() ) {
        continue;
      }
      console.writeln( failureType.getKey().getDescription(), MessageSeverity.HIGH );
      for( IFileSuppressionFailure failure : failureType.getValue() ) {
        // Each failure is indented by the prefix so it reads as belonging to the type heading
        // written just above it.
        console.writeln( _FAILURE_PREFIX + failure.getMessage(), MessageSeverity.HIGH );
      }
    }
  }

  /**
   * Group failures based on their type.
   * Order of failures in group is preserved.
   */
  public static Map<IFileSuppressionFailureType,Collection<IFileSuppressionFailure>> groupFailuresByType( Collection<IFileSuppressionFailure> suppFailures ) {
    Map<IFileSuppressionFailureType,Collection<IFileSuppressionFailure>> result = new HashMap<IFileSuppressionFailureType,Collection<IFileSuppressionFailure>>();
    for( IFileSuppressionFailure suppressionFailure : suppFailures ) {
      Collection<IFileSuppressionFailure> failures = result.get( suppressionFailure.getType() );
      if( failures == null ) {
        // A LinkedHashSet keeps insertion order and drops a failure that equals one already in the
        // group, so duplicates are printed once.
        result.put( suppressionFailure.getType(), new LinkedHashSet<IFileSuppressionFailure>( Collections.singleton( suppressionFailure ) ) );
      } else {
        failures.add( suppressionFailure );
        // Putting the same collection back under its key changes nothing, because the set was
        // already updated in place.
        result.put( suppressionFailure.getType(), failures );
      }
    }
    return result;
  }

  private FileSuppressionFailureUtil() {
    //no-op
  }

}
