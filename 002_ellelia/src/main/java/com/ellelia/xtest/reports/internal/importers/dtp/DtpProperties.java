package com.ellelia.xtest.reports.internal.importers.dtp;

/**
 * JSON field names used when reading findings from DTP; values must match server responses
 * exactly, as they are used as lookup keys.
 */
public final class DtpProperties {

  ///////////////////////////////////
  // PROPERTIES OF VIOLATIONS

  /** analysis type */
  public static final String ANALYSIS_TYPE="analysisType"; //$NON-NLS-1$
  /** analyzer */
  public static final String ANALYZER="analyzer"; //$NON-NLS-1$
  /** assignee */
  public static final String ASSIGNEE="assignee"; //$NON-NLS-1$
  /** author */
  public static final String AUTHOR="author"; //$NON-NLS-1$
  /** branch */
  public static final String BRANCH="branch"; //$NON-NLS-1$
  /** category */
  public static final String CATEGORY="category"; //$NON-NLS-1$
  /** classification */
  public static final String CLASSIFICATION="classification"; //$NON-NLS-1$
  /** codeDuplicates */
  public static final String CODE_DUPLICATES="codeDuplicates"; //$NON-NLS-1$
  /** date */
  public static final String DATE="date"; //$NON-NLS-1$
  /** description */
  public static final String DESCRIPTION="description"; //$NON-NLS-1$
  /** details */
  public static final String DETAILS="details"; //$NON-NLS-1$
  /** dueDate */
  public static final String DUE_DATE="dueDate"; //$NON-NLS-1$
  /** endLine */
  public static final String END_LINE="endLine"; //$NON-NLS-1$
  /** endPos */
  public static final String END_POS="endPos"; //$NON-NLS-1$
  /** exceptions */
  public static final String EXCEPTIONS="exceptions"; //$NON-NLS-1$
  /** failures */
  public static final String FAILURES="failures"; //$NON-NLS-1$
  /** fields */
  public static final String FIELDS="fields"; //$NON-NLS-1$
  /** finding */
  public static final String FINDING="finding"; //$NON-NLS-1$
  /** finding - traffic */
  public static final String TRAFFIC="traffic"; //$NON-NLS-1$
  /** ID of finding - traffic */
  public static final String TRAFFIC_ID="id"; //$NON-NLS-1$
  /** flowAnalysisPathElements */
  public static final String FLOW_ANALYSIS_PATH_ELEMENTS="flowAnalysisPathElements"; //$NON-NLS-1$
  /** flowAnalysisAnnotations */
  public static final String FLOW_ANALYSIS_ANNOTATIONS="flowAnalysisAnnotations"; //$NON-NLS-1$
  /** kind */
  public static final String KIND="kind"; //$NON-NLS-1$
  /** hash */
  public static final String HASH="hash"; //$NON-NLS-1$
  /** id */
  public static final String ID="id"; //$NON-NLS-1$
  /** message */
  public static final String MESSAGE="message"; //$NON-NLS-1$
  /** metadata */
  public static final String METADATA="metadata"; //$NON-NLS-1$
  /** module */
  public static final String MODULE="module"; //$NON-NLS-1$
  /** moduleRelativePath */
  public static final String MODULE_RELATIVE_PATH="moduleRelativePath"; //$NON-NLS-1$
  /** name */
  public static final String NAME="name"; //$NON-NLS-1$
  /** originalId */
  public static final String ORIGINAL_ID="originalId"; //$NON-NLS-1$
  /** owner */
  public static final String OWNER="owner"; //$NON-NLS-1$
  /** path */
  public static final String PATH="path"; //$NON-NLS-1$
  /** priority */
  public static final String PRIORITY="priority"; //$NON-NLS-1$
  /** reason */
  public static final String REASON="reason"; //$NON-NLS-1$
  /** region */
  public static final String REGION="region"; //$NON-NLS-1$
  /** resource */
  public static final String RESOURCE="resource"; //$NON-NLS-1$
  /** rule */
  public static final String RULE="rule"; //$NON-NLS-1$
  /** rules */
  public static final String RULES="rules"; //$NON-NLS-1$
  /** severity */
  public static final String SEVERITY="severity"; //$NON-NLS-1$
  /** source control path */
  public static final String SOURCE_CONTROL_PATH="sourceControlPath"; //$NON-NLS-1$
  /** startLine */
  public static final String START_LINE="startLine"; //$NON-NLS-1$
  /** startPos */
  public static final String START_POS="startPos"; //$NON-NLS-1$
  /** status */
  public static final String STATUS="status"; //$NON-NLS-1$
  /** suppression */
  public static final String SUPPRESSION="suppression"; //$NON-NLS-1$
  /** test */
  public static final String TEST="test"; //$NON-NLS-1$
  /** testAction */
  public static final String TEST_ACTION="testAction"; //$NON-NLS-1$
  /** testSuite */
  public static final String TEST_SUITE="testSuite"; //$NON-NLS-1$
  /** traceElements */
  public static final String TRACE_ELEMENTS="traceElements"; //$NON-NLS-1$
  /** type */
  public static final String TYPE="type"; //$NON-NLS-1$
  /** uri */
  public static final String URI="uri"; //$NON-NLS-1$
  /** violation action */
  public static final String VIOLATION_ACTION="violationAction"; //$NON-NLS-1$

  /** FUNCTIONAL_TEST_FAILURE */
  public static final String FUNCTIONAL_TEST_FAILURE_DETAILS="functionalTestFailureDetails"; //$NON-NLS-1$
  /** FUNCTIONAL_TEST_FAILURE isFatal */
  public static final String IS_FATAL="isFatal"; //$NON-NLS-1$
  /** FUNCTIONAL_TEST_FAILURE details */
  public static final String FUNCTIONAL_TEST_FAILURE_DETAILS_DETAILS="details"; //$NON-NLS-1$

  /** file hash */
  public static final String FILE_HASH="fileHash"; //$NON-NLS-1$

  /** project id */
  public static final String PROJECT_ID="projectId"; //$NON-NLS-1$
  /** project name */
  public static final String PROJECT_NAME="projectName"; //$NON-NLS-1$
  /** project path */
  public static final String PROJECT_PATH="projectPath"; //$NON-NLS-1$
  /** project resource path */
  public static final String PROJECT_RESOURCE_PATH="projectResourcePath"; //$NON-NLS-1$

  /** source control path */
  public static final String SC_PATH="scPath"; //$NON-NLS-1$
  /** location */
  public static final String LOCATION="location"; //$NON-NLS-1$
  /** context */
  public static final String CONTEXT="context"; //$NON-NLS-1$
  /** resourceRegion */
  public static final String RESOURCE_REGION="resourceRegion"; //$NON-NLS-1$
  /** violationActionPrediction */
  public static final String VIOLATION_ACTION_PREDICTION="violationActionPrediction"; //$NON-NLS-1$
  /** assigneePrediction */
  public static final String ASSIGNEE_PREDICTION="assigneePrediction"; //$NON-NLS-1$
  /** vulnerabilityProbability */
  public static final String VULNERABILITY_PROBABILITY="vulnerabilityProbability"; //$NON-NLS-1$
  /** label field in JSON object */
  public static final String LABEL="label"; //$NON-NLS-1$
  /** probability field inside JSON object */
  public static final String PROBABILITY="probability"; //$NON-NLS-1$

  ///////////////////////////////////////

  private DtpProperties() {}
}
