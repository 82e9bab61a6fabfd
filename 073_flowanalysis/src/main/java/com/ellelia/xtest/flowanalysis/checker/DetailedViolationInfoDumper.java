package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects details of the violations found in a run and writes them to the file set by the
 * detailed violations option; does nothing when the option is not set.
 */
public final class DetailedViolationInfoDumper {

  /**
   * One instance serves the whole run; both methods synchronize on it, so adding and dumping never
   * interleave.
   */
  private static final DetailedViolationInfoDumper _INSTANCE = new DetailedViolationInfoDumper();

  private final List<String> _entries = new ArrayList<String>();

  private DetailedViolationInfoDumper() {}

  public static DetailedViolationInfoDumper getInstance() {
    return _INSTANCE;
  }

  public synchronized void addViolation( IViolation violation, FAViolation resultViolation ) {
    // With the option unset nothing is collected, so entries never pile up.
    if( FAGlobalProperties.INSTANCE.getDetailedViolFile() == null ) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    sb.append( resultViolation.getRuleId() ).append( ": " ).append( resultViolation.getMessage() ); //$NON-NLS-1$
    sb.append( IStringConstants.LINE_SEPARATOR ).append( "  path length: " ) //$NON-NLS-1$
      .append( violation.getPath().getFlowPath().getSize() );
    _entries.add( sb.toString() );
  }

  /**
   * Writes the collected details and forgets them.
   */
  public synchronized void dumpViolations() {
    String sFile = FAGlobalProperties.INSTANCE.getDetailedViolFile();
    // Entries are dropped even when the option was unset after they were added, so none carry into
    // a later dump.
    if( sFile == null || _entries.isEmpty() ) {
      _entries.clear();
      return;
    }
    // Append mode adds each dump to the end of the file instead of replacing it; UTF-8 is used
    // whatever the platform encoding.
    try( Writer writer = new OutputStreamWriter( new FileOutputStream( sFile, true ), StandardCharsets.UTF_8 ) ) {
      for( String sEntry : _entries ) {
        writer.write( sEntry );
        writer.write( IStringConstants.LINE_SEPARATOR );
      }
    } catch( IOException e ) {
      // A write failure is only logged; the entries are still cleared below and are lost.
      Logger.INSTANCE.warn( e );
    }
    _entries.clear();
  }
}
