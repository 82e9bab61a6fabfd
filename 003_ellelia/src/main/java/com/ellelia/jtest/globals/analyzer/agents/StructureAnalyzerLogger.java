/*
 * Builds the debug text describing how one compilation file was collected by its owning
 * StructureAgent. The agent sets the project name, compilation name, parse flag and change-state
 * flags during collection; a relative path set afterwards names the file in the message. log
 * always returns the base summary, and only when the static switch is on does it also dump every
 * collection the agent holds plus any additional structures registered through addStructure.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.ellelia.jtest.database.entities.GType;
import com.ellelia.jtest.database.entities.IGEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class StructureAnalyzerLogger {

  /**
   * Static, so setEnabled switches detailed logging for every instance at once.
   */
  private static boolean _isEnabled = false;

  private static final String _TAB= "\t";
  private static final String _NEW_LINE = "\n";

  private StructureAgent _parent;

  private String compilationName = "";
  private String projectName = "";
  private boolean isParsed;
  /**
   * Insertion-ordered, so additional structures print in the order their kinds were first added.
   */
  private Map<String, Collection> _additionalStructures = new LinkedHashMap<String, Collection>();

  private boolean _isUntouched = false;
  private boolean _isTouchedButNoChange = false;
  private boolean _hasChanged = false;

  private String _relativePath = "";


  StructureAnalyzerLogger(StructureAgent agent) {
    this._parent = agent;
  }


  public void setParsed(boolean parsed) {
    this.isParsed = parsed;
  }

  void setProjectName(String pName) {
   this.projectName = pName;
  }

  void setCompilationName(String cName) {
    this.compilationName = cName;
  }

  /**
   * Example: with the switch off the result is one line plus the braced base block; with it on,
   * two more sections follow, separated by the platform line separator.
   */
  public String log() {
    String message = MessageFormat.format("Collecting global information for {0} compilation file. {1}", _relativePath, logBase() );
    if (!_isEnabled) return message;

    String collected = MessageFormat.format("Collected structures for {0} {1}", _relativePath, printCollectedStructure());
    String collectedAdd = MessageFormat.format("Collected additional structures for {0} {1}", _relativePath, printAdditionalStructures());
    return message + System.lineSeparator() + collected + System.lineSeparator() + collectedAdd;
  }

  private String logBase(){
    // Later checks overwrite earlier ones, so when several flags are set the last wins: if both
    // untouched and changed are true, the state reads as touched and collected again; with no flag
    // set it stays standard.
    String state = "Standard collecting";
    if (_isUntouched) state = "File seems to be untouched.";
    if (_isTouchedButNoChange) state = "File seems to be touched, but signature looks the same";
    if (_hasChanged) state = "File is touched, data collected again.";
    return new StringBuilder()
        .append(_NEW_LINE)
        .append("{").append(_NEW_LINE)
          .append(_TAB).append("Project Name: ").append(projectName).append(_NEW_LINE)
          .append(_TAB).append("Compilation Name: ").append(compilationName).append(_NEW_LINE)
          .append(_TAB).append("State: ").append(state).append(_NEW_LINE)
          .append(_TAB).append("Was parsed already: ").append(isParsed).append(_NEW_LINE)
          .append(_TAB).append("Total elements collected: ").append(_parent.getNumberOfCollectedElements()).append(_NEW_LINE)
        .append("}").append(_NEW_LINE)
       .toString();
  }

  /**
   * Does nothing while disabled, so nodes passed before enabling are never shown; nodes for a type
   * already present are appended to its list, with duplicates kept.
   */
  void addStructure(String type, Collection nodes) {
    if (!_isEnabled) return;
    Collection collection = _additionalStructures.get(type);
    if (collection == null) {
      collection = new ArrayList();
      _additionalStructures.put(type, collection);
    }
    collection.addAll(nodes);
  }

  /**
   * Null nodes are printed as the word null rather than dropped.
   */
  private String printAdditionalStructures() {
    return new StringBuilder()
      .append("\n").append("{")
      .append(_additionalStructures.keySet()
        .stream()
        .map(type -> new StringBuilder()
            .append("\n")
            .append("Node Type: ").append(type).append("\n")
            .append("Nodes: ").append("{").append(System.lineSeparator())
            .append(((Collection<Object>) _additionalStructures.get(type))
                    .stream()
                    .map(node -> node == null ? "null" : node.toString())
                    .collect(Collectors.joining(",\n"))).append("\n}")
            .toString())
        .collect(Collectors.joining()))
      .append("\n").append("}")
      .toString();
  }

  /**
   * The count is the collection's full size, while printChildren skips null entries, so the
   * printed list can be shorter than the number shown.
   */
  private String printInfo(String id, Collection collection){
    return new StringBuilder()
      .append("\n ").append(id).append(" collected : ").append(collection.size())
      .append("\n ").append(_TAB).append(id).append(" Nodes ").append(System.lineSeparator())
      .append(_TAB).append("{\n")
      .append(_TAB).append(_TAB).append(printChildren(collection)).append(System.lineSeparator())
      .append(_TAB).append("}").toString();
  }

  private String printCollectedStructure() {
    String compilationsId = "GCompilations";
    String fieldsId = "GFields";
    // Reads the agent's collections directly as package-private fields, so a rename there must be
    // mirrored here.
    Collection<GType> values = _parent._gTypes.values();
    String typesId = "GTypes";
    String inheritanceId = "GInheritance";
    String importsId = "GImports";
    String methodsId = "GMethods";
    String annotationId = "GAnnotationMarkers";
    String usagesId = "GUsages";
    // Besides the raw collections, the last four lines report sizes after StructureAgent's static
    // filter methods run over the types, methods, fields and annotations.
    return new StringBuilder()
        .append("\n").append("{")
        .append(printInfo(compilationsId, _parent._gCompilations))
        .append(printInfo(fieldsId, _parent._gFields))
        .append(printInfo(typesId, values))
        .append(printInfo(inheritanceId, _parent._gInheritances))
        .append(printInfo(importsId, _parent._gImports))
        .append(printInfo(methodsId, _parent._gMethods))
        .append(printInfo(annotationId, _parent._gAnnotationMarker))
        .append(printInfo(usagesId, _parent._gUsages))
        .append("\n").append(" Filtered outside types collected : ").append(StructureAgent.filterOutOutsideTypes(values).size())
        .append("\n").append(" Filtered outside methods collected : ").append(StructureAgent.filterOutMethods(_parent._gMethods).size())
        .append("\n").append(" Filtered outside fields collected : ").append(StructureAgent.filterOutFields(_parent._gFields).size())
        .append("\n").append(" Filtered outside annotations collected : ").append(StructureAgent.filterOutAnnotations(_parent._gAnnotationMarker).size())
        .append("\n").append("}").append("\n").toString();

  }

  /**
   * Entries are joined with a comma, a line separator and two tabs, matching the indent printInfo
   * places before the first entry.
   */
  private String printChildren(Collection<? extends IGEntity> items) {
    return items.stream().filter(Objects::nonNull)
            .map(Object::toString)
            .collect(Collectors.joining(new StringBuilder().append(",").append(System.lineSeparator()).append(_TAB).append(_TAB).toString()));
  }

  void isUntouched(boolean b) {
    this._isUntouched = b;
  }

  void isTouchedButNoChange(boolean b) {
    this._isTouchedButNoChange = b;
  }

  void hasChanged(boolean b) {
    this._hasChanged = b;
  }

  public void setRelativePath(String _relativePath) {
    this._relativePath = _relativePath;
  }

  public static void setEnabled(boolean b) {
    StructureAnalyzerLogger._isEnabled = b;
    // Only enabling is announced; disabling is silent.
    if (b) {
      Logger.getLogger().info("Global analysis verbose logger is enabled.");
    }
  }
}
