/*
 * Runs dm liststreams and turns each line written as a quoted name into a stream name. The parsed
 * list is cached in a static field, so later calls on any instance return it without running the
 * command again.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd.dm;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DMListStreams extends DMCommand {

  private static List<String> _streams = null;

  public DMListStreams(SDSourceControl scontrol) throws SourceControlException {
    super(scontrol, new String[]{ "liststreams" });
    // Sets the timeout to 20000 before any execution.
    setTimeout(20000);
  }

  public synchronized List<String> getStreams() throws SourceControlException {
    if (_streams != null) {
      return _streams;
    }

    // If executeCommand throws, _streams stays null and the next call runs the command again.
    executeCommand();
    String sOutput = getStdOut();
    _streams = parseOutput(sOutput);
    return _streams;
  }

  public static List<String> parseOutput(String sOutput) {
    List<String> result = new ArrayList<>();
    StringTokenizer tokenizer = new StringTokenizer(sOutput, "\r\n");
    while (tokenizer.hasMoreTokens()) {
      String sLine = tokenizer.nextToken().trim();
      // Length above 2 rejects '' and a lone quote; e.g. 'main' gives main, while unquoted lines
      // are skipped.
      if (sLine.length() > 2 && sLine.startsWith("'") && sLine.endsWith("'")) {
        String sStream = sLine.substring(1, sLine.length() - 1);
        result.add(sStream);
      }
    }
    return result;
  }

  @Override
  protected boolean addAreaParam() {
    return false;
  }
}
