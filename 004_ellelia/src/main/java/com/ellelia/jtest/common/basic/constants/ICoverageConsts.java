package com.ellelia.jtest.common.basic.constants;

/**
 * Keys, ids and format versions for coverage data files.
 */
public interface ICoverageConsts
{
  /**
   * The name of the property file in the metadata file that will contain the tracefile extension
   */
  String COVERAGE_METADATA = "coverage.metadata";

  /**
   * The name of the property in the metadata xildia file that will contain the extension of the runtime data
   */
  String COVERAGE_RUNTIME_DATA  = "coverage.runtime";

  /**
   * The directory name for class dumps.
   */
  String JACOCO_CLASS_DUMP_DIR = "__dumped_classes__";

  /**
   * Same value as COVERAGE_RUNTIME_DATA, so lookups under either name hit the same property.
   */
  String COVERAGE_INSTRUMENTATION_DATA = "coverage.runtime";

  String COVERAGE_XML = "coverage.xml";

  // code coverage data id
  String KRYO_ID = "KRYO1";

  // code coverage data id
  String PARASOFT_ID = "PSJT";
  // runtime coverage data id
  String RUNTIME_ID = "CRD";
  // jacoco runtime data id
  String JACOCO_RUNTIME_ID = "JCRD";
  // instrumentation metadata data id
  String INSTRUMENTATION_ID = "CID";
  // static coverage data id
  String STATIC_ID = "CMD";

  /**
   * The JaCoCo counterpart of STATIC_ID.
   */
  String JACOCO_STATIC_ID = "JCMD";

  // current version of runtime coverage data
  // increase it when the new data is added
  int RUNTIME_COVERAGE_VERSION = 3;

  /**
   * The format version for instrumentation data; raise it when the data layout changes.
   */
  int INSTRUMENTATION_VERSION = 2;
  // current version of metadata
  // increase it when the new data is added
  int METADATA_VERSION = 2;

  /**
   * A parameter key passed to the agent.
   */
  String AGENT_BUILD_ID_PARAM = "parasoft.jtest.agent.build.id";
}
