/*
 * Turns a JSON file holding an array of setup problem objects into SetupProblem records. parse
 * reads the file with JsonSlurper and hands the top-level list to parseSetupProblemList, which
 * converts each map through parseSetupProblem and its typed field readers. Those readers throw
 * ParseException at the first bad element, and parse catches it, logs a warning and returns null,
 * so a caller gets every problem or none. Null also comes back for a missing file or a top level
 * that is not an array.
 */
package com.ellelia.xtest.cpp.util.setupproblems;

import com.ellelia.xtest.cpp.util.Logger;

import groovy.json.JsonException;
import groovy.json.JsonSlurper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CwcSetupProblemsParser {
  /**
   * Mutable record with public fields; equals compares the errors arrays by content, and hashCode
   * uses Arrays.hashCode to stay consistent with that.
   */
  public static class SetupProblem {
    public String message;
    public Integer severity;
    public String type;
    public String[] errors;

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof SetupProblem))
        return false;
      SetupProblem that = (SetupProblem) o;
      return Objects.equals(message, that.message)
          && Objects.equals(severity, that.severity) && Objects.equals(type, that.type)
          && Objects.deepEquals(errors, that.errors);
    }

    @Override
    public int hashCode() {
      return Objects.hash(message, severity, type, Arrays.hashCode(errors));
    }
  }

  public static class ParseException extends Exception {
    public ParseException(String s) {
      super(s);
    }
  }

  private static final String MESSAGE_KEY = "message";
  private static final String SEVERITY_KEY = "severity";
  private static final String TYPE_KEY = "type";
  private static final String ERRORS_KEY = "errors";

  public static List<SetupProblem> parse(File jsonFile) {
    try {
      // A missing path or a directory returns null without any log entry.
      if (!jsonFile.isFile())
        return null;
      Logger.getLogger().debug("Reading setup problems from " + jsonFile);
      Object data = new JsonSlurper().parse(jsonFile);
      if (data instanceof List) {
        return parseSetupProblemList((List) data);
      } else {
        Logger.getLogger().warn(
            "Could not parse setup problems from " + jsonFile + ": not a list");
      }
    } catch (JsonException e) {
      Logger.getLogger().warn("Could not parse setup problems from " + jsonFile, e);
    } catch (Throwable e) {
      Logger.getLogger().warn("Could not read setup problems from " + jsonFile, e);
    }
    return null;
  }

  private static List<SetupProblem> parseSetupProblemList(List data) throws Exception {
    List<SetupProblem> problems = new ArrayList<>();
    for (int i = 0; i < data.size(); i++) {
      Object element = data.get(i);
      // JSON objects arrive as maps, and any Map is accepted even though the message names
      // LinkedHashMap.
      if (!(element instanceof Map)) {
        throw new ParseException(
            "Could not parse setup problem number " + i + ": not a LinkedHashMap");
      } else {
        SetupProblem sp = parseSetupProblem((Map) element, i);
        problems.add(sp);
      }
    }
    return problems;
  }

  private static SetupProblem parseSetupProblem(Map data, int elementNumber) throws Exception {
    SetupProblem problem = new SetupProblem();
    problem.message = parseString(data, MESSAGE_KEY, elementNumber);
    problem.severity = parseInt(data, SEVERITY_KEY, elementNumber);
    problem.type = parseString(data, TYPE_KEY, elementNumber);
    problem.errors = parseErrorList(data, ERRORS_KEY, elementNumber);
    return problem;
  }

  private static String[] parseErrorList(Map data, String key, int elementNumber) throws Exception {
    // The errors key is optional and gives null when absent, but a key that is present with a JSON
    // null fails the List check below.
    if (!data.containsKey(key))
      return null;
    Object maybeStringList = data.get(key);
    if (!(maybeStringList instanceof List)) {
      throw new ParseException("Could not parse setup problem number " + elementNumber + ": '" + key + "' property is not a List");
    }
    List stringList = (List) maybeStringList;
    List<String> result = new ArrayList<>();
    for (int i = 0; i < stringList.size(); i++) {
      Object element = stringList.get(i);
      if (!(element instanceof String)) {
        throw new ParseException(
            "Could not parse setup problem number " + elementNumber + ": '" + key + "' element number "
                + i + " is not a String");
      } else {
        result.add((String) element);
      }
    }
    return result.toArray(new String[0]);
  }

  private static String parseString(Map data, String key, int elementNumber) throws Exception {
    if (data.containsKey(key)) {
      Object message = data.get(key);
      // For example, a message of 5 rejects the whole file with "'message' property is not a
      // String".
      if (message instanceof String) {
        return (String) message;
      } else {
        throw new ParseException("Could not parse setup problem number " + elementNumber + ": '" + key + "' property is not a String");
      }
    }
    else {
      throw new ParseException(
          "Could not parse setup problem number " + elementNumber + ": '" + key + "' property does not exist");
    }
  }

  private static Integer parseInt(Map data, String key, int elementNumber) throws Exception {
    if (data.containsKey(key)) {
      Object message = data.get(key);
      // JsonSlurper yields Integer only for whole numbers that fit in an int; a larger value, or
      // one written as 3.0, arrives as another Number type and is rejected.
      if (message instanceof Integer) {
        return (Integer) message;
      } else {
        throw new ParseException(
            "Could not parse setup problem number " + elementNumber + ": '" + key + "' property is not an Integer");
      }
    }
    else {
      throw new ParseException(
          "Could not parse setup problem number " + elementNumber + ": '" + key + "' property is not an Integer");
    }
  }
}
