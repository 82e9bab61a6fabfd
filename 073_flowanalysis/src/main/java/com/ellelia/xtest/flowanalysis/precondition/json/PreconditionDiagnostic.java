/*
 * Collects precondition diagnostics in one shared instance: for each entry-point file, the methods
 * reported as inputs with their comma-joined lines, a running count of those lines, and a list of
 * inputs marked invalid. The three recording methods are synchronized. save appends a statistics
 * block and then the invalid inputs to the file named by the global UTA diagnostic setting, and
 * creates that file if it is absent. Nothing is written when the setting is null or the file
 * cannot be created. Collected state is never cleared, so each save call writes everything
 * gathered so far.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreconditionDiagnostic {

  public static final PreconditionDiagnostic INSTANCE = new PreconditionDiagnostic();

  /**
   * Sum of line counts over the distinct (method, lines) pairs stored; a repeated pair adds
   * nothing.
   */
  private int _inputsCount = 0;

  /**
   * Keyed by entry-point file; each value holds pairs of method name and comma-joined line list.
   */
  private HashMap<String, Set<Pair<String, String>>> _mapOfInputs = new HashMap<>();

  private List<String> _listOfInvalidInputs = new ArrayList<>();

  private PreconditionDiagnostic() {

  }

  synchronized public void saveInput(String sEntryPointFile, String sEntryPointMethod, Set<Integer> lines) {
    // Empty line sets are dropped, so a file is recorded only once it has at least one line.
    if (lines.size() == 0) {
      return;
    }
    Set<Pair<String, String>> setOfMethods = _mapOfInputs.get(sEntryPointFile);
    if (setOfMethods == null) {
      setOfMethods = new HashSet<>();
    }
    // Joins lines in the set's iteration order with commas between them: {3, 7} becomes "3,7" and
    // {5} becomes "5".
    StringBuilder sbLines = new StringBuilder();
    int index = 0;
    for (Integer line : lines) {
      sbLines.append(line);
      if (index < lines.size() - 1) {
        sbLines.append(",");
      }
      index++;
    }

    Pair<String, String> sValue = new Pair<>(sEntryPointMethod, sbLines.toString());
    // Counting only when add succeeds keeps the total unchanged if the same method and line list
    // are reported again.
    if (setOfMethods.add(sValue)) {
      _inputsCount += lines.size();
    }
    // Put back every time, so a newly created set gets registered under its file.
    _mapOfInputs.put(sEntryPointFile, setOfMethods);
  }

  synchronized public void saveInvalidInputs(List<PreconditionInput> inputs) {
    for (PreconditionInput input : inputs) {
      saveInvalidInputs(input);
    }
  }

  synchronized private void saveInvalidInputs(PreconditionInput input) {
    StringBuilder sb = new StringBuilder();
    // Each invalid entry is the method name, then a line break, then the file.
    sb.append(input.getEntryPointMethod()).append(System.lineSeparator());
    sb.append(input.getEntryPointFile());
    _listOfInvalidInputs.add(sb.toString());
  }

  private String dumpStatistics() {
    // Returns nothing when no inputs were recorded, so save then writes only the invalid inputs.
    if (_mapOfInputs.size() == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append("======= Statistics ==========").append(System.lineSeparator());
    sb.append("All: ").append(_inputsCount).append(System.lineSeparator()).append(System.lineSeparator());
    for (Map.Entry<String, Set<Pair<String, String>>> entry : _mapOfInputs.entrySet()) {
      sb.append("file: ").append(entry.getKey()).append(System.lineSeparator());
      for (Pair<String, String> pair : entry.getValue()) {
        sb.append("method: ").append(pair.getFirst()).append(System.lineSeparator());
        sb.append("lines: ").append(pair.getSecond()).append(System.lineSeparator());
      }
      sb.append(System.lineSeparator());
    }
    sb.append("=============================").append(System.lineSeparator());
    return sb.toString();
  }

  private String dumpInvalidInputs() {
    StringBuilder sb = new StringBuilder();
    for (String sTxt : _listOfInvalidInputs) {
      sb.append("----------------------------------------------------").append(System.lineSeparator());
      sb.append(sTxt).append(System.lineSeparator());
    }
    return sb.toString();
  }

  public void save() {
    File file = getFile();
    if (file != null) {
      // The writer opens in append mode, so earlier output is kept; a write failure is only logged
      // as a warning.
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(file.getAbsoluteFile(), true))) {
        writer.write(dumpStatistics());
        writer.write(dumpInvalidInputs());
      } catch (IOException e) {
        Logger.getParasoftLogger().warn("Exception during writing to file " + file.getAbsoluteFile());
      }
    }
  }

  private File getFile() {
    String sPath = FAGlobalProperties.INSTANCE.getUtaDiagnosticFile();
    if (sPath == null) {
      return null;
    }
    File file = new File(sPath);
    try {
      // createNewFile leaves an existing file untouched and only creates the file when it is
      // absent.
      file.createNewFile();
    } catch (IOException e) {
      Logger.INSTANCE.warn("Cannot store UTA diagnostic file: " + sPath);
      return null;
    }
    return file;
  }
}
