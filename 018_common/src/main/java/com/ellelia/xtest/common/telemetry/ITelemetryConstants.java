/*
 * Declares string constants and two small enums in one interface, with no methods and no state
 * that changes. The constants fall into three kinds: event names, most ending in ".pressed",
 * ".canceled", ".data" or ".event"; property keys; and keys for counts, times and similar numbers.
 * Most values start with "xtest.", and one group starts with "jtest.uta.". Each enum constant
 * carries a readable string in a public final field. Any class can reach these values by
 * referencing the interface or by implementing it.
 */
package com.ellelia.xtest.common.telemetry;

/**
 * Fields declared in an interface are public, static and final even without the modifiers. Each
 * one here is a String initialised from a literal, so it is a compile-time constant. The compiler
 * copies the value into every class that uses it. After changing a value, recompile every class
 * that uses it, or those classes keep the old string.
 */
public interface ITelemetryConstants {
    /**
     * The string value is the identifier, not the Java field name. Renaming a field leaves the
     * recorded string as it is, but editing a literal changes the key. Any use that compares or
     * groups by the old string will then no longer match. Keys for button clicks end in
     * ".pressed", and keys that carry a result end in ".data".
     */
    public static final String LICENSE_CONNECTION_TEST_DATA_EVENT_NAME = "xtest.license.connection.test.data";
    public static final String LICENSE_ACTIVATE_PRESSED_EVENT_NAME = "xtest.license.activate.pressed";
    public static final String LICENSE_DEACTIVATE_PRESSED_EVENT_NAME = "xtest.license.deactivate.pressed";

    /**
     * Import comes as a pair: a ".pressed" key when the import starts and a ".canceled" key when
     * it is abandoned. The other violation keys here exist only in the ".pressed" form.
     */
    public static final String VIOLATION_IMPORT_PRESSED_EVENT_NAME = "xtest.violation.import.pressed";
    public static final String VIOLATION_IMPORT_CANCELED_EVENT_NAME = "xtest.violation.import.canceled";
    public static final String VIOLATION_SUPPRESS_PRESSED_EVENT_NAME = "xtest.violation.suppress.pressed";
    public static final String VIOLATION_REMOVE_ALL_PRESSED_EVENT_NAME = "xtest.violation.remove.all.pressed";
    public static final String VIOLATION_REMOVE_PRESSED_EVENT_NAME = "xtest.violation.remove.pressed";
    public static final String VIOLATION_GOTO_PRESSED_EVENT_NAME = "xtest.violation.goto.pressed";
    public static final String VIOLATION_SHOW_IN_EDITOR_PRESSED_EVENT_NAME = "xtest.violation.show.in.editor.pressed";
    public static final String VIOLATION_PROFILE_CHANGE_PRESSED_EVENT_NAME = "xtest.violation.profile.change.pressed";
    public static final String VIOLATION_LINK_WITH_EDITOR_PRESSED_EVENT_NAME = "xtest.violation.link.with.editor.pressed";
    public static final String VIOLATION_CONTENTS_CONFIGURE_PRESSED_EVENT_NAME = "xtest.violation.contents.configure.pressed";

    /**
     * The per-rule and all-rules keys differ only by the ".all" segment. RULE_DOC_ID_PROPERTY
     * further down can carry which rule was shown.
     */
    public static final String RULE_DOC_SHOW_PRESSED_EVENT_NAME = "xtest.rule.doc.show.pressed";
    public static final String RULE_DOC_ALL_SHOW_PRESSED_EVENT_NAME = "xtest.rule.doc.all.show.pressed";

    /**
     * The value for the import-from-DTP key reads "xtest.coverage.import.dtp.pressed", without a
     * "from" segment. Search for the literal string, not a guess built from the field name.
     */
    public static final String COVERAGE_MERGE_DEACTIVATE_PRESSED_EVENT_NAME = "xtest.coverage.merge.deactivate.pressed";
    public static final String COVERAGE_MERGE_ACTIVATE_PRESSED_EVENT_NAME = "xtest.coverage.merge.activate.pressed";
    public static final String COVERAGE_IMPORT_FROM_DTP_PRESSED_EVENT_NAME = "xtest.coverage.import.dtp.pressed";
    public static final String COVERAGE_IMPORT_FROM_FILE_PRESSED_EVENT_NAME = "xtest.coverage.import.file.pressed";
    public static final String COVERAGE_SORT_PRESSED_EVENT_NAME = "xtest.coverage.sort.pressed";

    /**
     * Finished and canceled form a pair for one coverage load. COVERAGE_LOAD_RESULTS_TIME below is
     * a separate key for the time the load took.
     */
    public static final String COVERAGE_LOAD_FINISHED_EVENT_NAME = "xtest.coverage.load.finished";
    public static final String COVERAGE_LOAD_CANCELED_EVENT_NAME = "xtest.coverage.load.canceled";
    public static final String COVERAGE_TYPE_CHANGE_PRESSED_EVENT_NAME = "xtest.coverage.type.change.pressed";

    /**
     * The settings group has four button keys: open dialog, change, export and import.
     * LOCAL_SETTINGS_ADDITIONAL_COUNT below is a related numeric key.
     */
    public static final String LOCAL_SETTINGS_DIALOG_OPEN_PRESSED_EVENT_NAME = "xtest.local.settings.dialog.open.pressed";
    public static final String LOCAL_SETTINGS_CHANGE_PRESSED_EVENT_NAME = "xtest.local.settings.change.pressed";
    public static final String LOCAL_SETTINGS_EXPORT_PRESSED_EVENT_NAME = "xtest.local.settings.export.pressed";
    public static final String LOCAL_SETTINGS_IMPORT_PRESSED_EVENT_NAME = "xtest.local.settings.import.pressed";

    /**
     * A configuration run has three keys: ".pressed" for the start, ".canceled" for an abandoned
     * run and ".data" for the run's results. Selecting a configuration is a separate ".pressed"
     * key.
     */
    public static final String TEST_CONFIGURATION_RUN_PRESSED_EVENT_NAME = "xtest.test.configuration.run.pressed";
    public static final String TEST_CONFIGURATION_RUN_CANCELED_EVENT_NAME = "xtest.test.configuration.run.canceled";
    public static final String TEST_CONFIGURATION_RUN_DATA_EVENT_NAME = "xtest.test.configuration.run.data";
    public static final String TEST_CONFIGURATION_SELECT_PRESSED_EVENT_NAME = "xtest.test.configuration.select.pressed";

    /**
     * Like the license connection test above, the DTP connection test uses a ".data" key.
     * CONNECTION_TEST_IS_FAILED_PROPERTY and CONNECTION_TEST_FAIL_REASON_PROPERTY below are named
     * for the connection-test outcome.
     */
    public static final String DTP_SETTINGS_UPDATE_PRESSED_EVENT_NAME = "xtest.dtp.settings.update.pressed";
    public static final String DTP_CONNECTION_TEST_DATA_EVENT_NAME = "xtest.dtp.connection.test.data";
    public static final String DTP_PROJECT_CONFIGURE_PRESSED_EVENT_NAME = "xtest.dtp.project.configure.pressed";

    public static final String ONLINE_HELP_SHOW_PRESSED_EVENT_NAME = "xtest.online.help.show.pressed";
    public static final String ONLINE_FORUM_SHOW_PRESSED_EVENT_NAME = "xtest.online.forum.show.pressed";
    /**
     * The field for configuring a model lacks the PRESSED word, but its value still ends in
     * ".pressed", like the other button keys.
     */
    public static final String LLM_TEST_CONNECTION_PRESSED_EVENT_NAME = "xtest.llm.test.connection.pressed";
    public static final String LLM_CONFIGURE_MODEL_EVENT_NAME = "xtest.llm.configure.model.pressed";
    public static final String LLM_SETTINGS_UPDATE_PRESSED_EVENT_NAME = "xtest.llm.settings.update.pressed";
    /**
     * Chat and embeddings each have a ".data" key. The numeric keys for tokens, chunks, errors and
     * embedding counts or dimensions appear further down under "xtest.llm.".
     */
    public static final String LLM_CHAT_DATA_EVENT_NAME = "xtest.llm.chat.data";
    public static final String LLM_EMBEDDINGS_DATA_EVENT_NAME = "xtest.llm.embeddings.data";

    public static final String TECHNICAL_SUPPORT_CONTACT_PRESSED_EVENT_NAME = "xtest.technical.support.contact.pressed";
    public static final String TECHNICAL_SUPPORT_ARCHIVE_CREATE_PRESSED_EVENT_NAME = "xtest.technical.support.archive.create.pressed";

    /**
     * The publish key's field name has no EVENT_NAME suffix, but its value has the same
     * "xtest.<area>.<action>.data" shape as the event keys around it.
     */
    public static final String REPORT_GENERATE_DATA_EVENT_NAME = "xtest.report.generate.data";
    public static final String REPORT_DTP_PUBLISH_DATA = "xtest.report.dtp.publish.data";

    public static final String PREFERENCES_OPEN_PRESSED_EVENT_NAME = "xtest.preferences.open.pressed";
    public static final String VIEW_SHOW_PRESSED_EVENT_NAME = "xtest.view.show.pressed";

    /**
     * The license check key is a ".data" key. The LICENSE_*_PROPERTY keys further down are all
     * named after the license.
     */
    public static final String LICENSE_CHECK_DATA_EVENT_NAME = "xtest.license.check.data";
    /**
     * The assistant group uses its own suffixes. Event fields end in _EVENT and their values in
     * ".event". Property fields end in _PROP and metric fields in _METRIC, and neither kind has
     * ".event" in its value. For example, the failed-run event is
     * "xtest.ai.assistant.run.failed.event" and its reason key is
     * "xtest.ai.assistant.run.failed.reason".
     */
    public static final String AI_ASSISTANT_RUN_EVENT = "xtest.ai.assistant.run.event";
    public static final String AI_ASSISTANT_RUN_FAILED_EVENT = "xtest.ai.assistant.run.failed.event";
    public static final String AI_ASSISTANT_RUN_FAILED_REASON_PROP = "xtest.ai.assistant.run.failed.reason";
    public static final String AI_ASSISTANT_CLEAR_EVENT = "xtest.ai.assistant.clear.event";
    public static final String AI_ASSISTANT_STOP_EVENT = "xtest.ai.assistant.stop.event";
    public static final String AI_ASSISTANT_FUNCTION_CALL_EVENT = "xtest.ai.assistant.function.call.event";
    public static final String AI_ASSISTANT_FUNCTION_NAME_PROP = "xtest.ai.assistant.function.name";
    /**
     * The agent-used event and its name key differ: ".agent.used.event" against ".agent.name". Do
     * not build one key from the other by string editing.
     */
    public static final String AI_ASSISTANT_AGENT_USED_EVENT = "xtest.ai.assistant.agent.used.event";
    public static final String AI_ASSISTANT_AGENT_USED_NAME_PROP = "xtest.ai.assistant.agent.name";
    public static final String AI_ASSISTANT_FUNCTION_CALL_COUNT_METRIC = "xtest.ai.assistant.function.call.count";
    public static final String AI_ASSISTANT_PROMPT_LENGTH_METRIC = "xtest.ai.assistant.prompt.length";
    /**
     * The doc-file event is paired with a file-name key in the same way as the function-call and
     * agent-used pairs above.
     */
    public static final String AI_ASSISTANT_DOC_FILE_EVENT = "xtest.ai.assistant.doc.file.event";
    public static final String AI_ASSISTANT_DOC_FILE_NAME_PROP = "xtest.ai.assistant.doc.file.name";

    /**
     * This group starts with "jtest.uta." instead of "xtest.". Any code that filters keys by the
     * "xtest." prefix will not match these.
     */
    public static final String JTEST_UTA_RUN_TEST_ACTION_PRESSED_EVENT_NAME = "jtest.uta.run.test.action.pressed";
    public static final String JTEST_UTA_TRACK_ACTION_PRESSED_EVENT_NAME = "jtest.uta.track.action.pressed";
    /**
     * The field is named EVENT_NAME, but its value ends in ".data". The mass-creation key a few
     * lines down has the same shape, and each is paired with a ".canceled" key.
     */
    public static final String JTEST_UTA_TRACK_AND_MAKE_ASSERTIONS_EVENT_NAME = "jtest.uta.track.and.make.assertions.data";
    public static final String JTEST_UTA_TRACK_AND_MAKE_ASSERTIONS_CANCELED_EVENT_NAME = "jtest.uta.track.and.make.assertions.canceled";
    public static final String JTEST_UTA_ADD_UTA_LIBRARY_EVENT_NAME = "jtest.uta.add.library.pressed";
    public static final String JTEST_UTA_TEST_CASE_MASS_CREATION_EVENT_NAME = "jtest.uta.test.case.mass.creation.data";
    public static final String JTEST_UTA_TEST_CASES_MASS_CREATION_CANCELED_EVENT_NAME = "jtest.uta.test.cases.mass.creation.canceled";
    public static final String JTEST_UTA_ADD_TEST_CASE_EVENT_NAME = "jtest.uta.add.test.case.pressed";
    public static final String JTEST_UTA_ADD_TEST_CASE_FOR_LINE_EVENT_NAME = "jtest.uta.add.test.case.for.line.pressed";
    public static final String JTEST_UTA_CLONE_TEST_EVENT_NAME = "jtest.uta.clone.test.pressed";
    /**
     * The plain clone key and the parameterized clone key differ only by the ".parameterized"
     * segment.
     */
    public static final String JTEST_UTA_CLONE_TEST_AS_PARAMETERIZED_EVENT_NAME = "jtest.uta.clone.test.parameterized.pressed";
    public static final String JTEST_UTA_MAKE_ASSERTIONS_EVENT_NAME = "jtest.uta.make.assertions.pressed";
    public static final String JTEST_UTA_MAKE_ASSERTION_TEMPLATES_EVENT_NAME = "jtest.uta.make.assertion.templates.pressed";
    public static final String JTEST_UTA_ADD_MOCK_EVENT_NAME = "jtest.uta.add.mock.pressed";
    public static final String JTEST_UTA_ADD_SPRING_MOCK_EVENT_NAME = "jtest.uta.add.spring.mock.pressed";
    public static final String JTEST_UTA_ADD_STATIC_MOCK_EVENT_NAME = "jtest.uta.add.static.mock.pressed";
    public static final String JTEST_UTA_MOCK_NULL_LITERAL_EVENT_NAME = "jtest.uta.mock.null.literal.pressed";
    public static final String JTEST_UTA_INSTANTIATE_NULL_LITERAL_EVENT_NAME = "jtest.uta.instantiate.null.literal.pressed";
    public static final String JTEST_UTA_GENERATE_STUB_EVENT_NAME = "jtest.uta.generate.stub.pressed";
    public static final String JTEST_UTA_MODIFY_ASSERTION_EVENT_NAME = "jtest.uta.modify.assertion.pressed";
    public static final String JTEST_UTA_REMOVE_EXPECTED_EXCEPTION_EVENT_NAME = "jtest.uta.remove.expected.exception.pressed";
    public static final String JTEST_UTA_ADD_EXPECTED_EXCEPTION_EVENT_NAME = "jtest.uta.add.expected.exception.pressed";
    public static final String JTEST_UTA_REMOVE_TIMEOUT_EVENT_NAME = "jtest.uta.remove.timeout.pressed";
    public static final String JTEST_UTA_SHOW_NULL_SOURCE_EVENT_NAME = "jtest.uta.show.null.source.pressed";
    public static final String JTEST_UTA_UNCOMMENT_ASSERTION_EVENT_NAME = "jtest.uta.uncomment.assertion.pressed";
    public static final String JTEST_UTA_VERIFICATION_ERROR_COPY_OPTION_EVENT_NAME = "jtest.uta.verification.error.copy.option.pressed";

    /**
     * Keys under "xtest.common." are named for the session, user, version, Java runtime, company,
     * IDE and tool.
     */
    public static final String SESSION_ID_PROPERTY = "xtest.common.session.id";
    public static final String USER_ID_PROPERTY = "xtest.common.user.id";
    public static final String XTEST_VERSION_PROPERTY = "xtest.common.version";
    public static final String JAVA_VERSION_PROPERTY = "xtest.common.java.version";
    public static final String JAVA_VENDOR_PROPERTY = "xtest.common.java.vendor";
    public static final String COMPANY_NAME_PROPERTY = "xtest.common.company";
    public static final String IDE_ID_PROPERTY = "xtest.common.ide.id";
    public static final String IDE_VERSION_PROPERTY = "xtest.common.ide.version";
    public static final String TOOL_NAME_PROPERTY = "xtest.common.tool.name";
    public static final String TOOL_VERSION_PROPERTY = "xtest.common.tool.version";
    public static final String RUN_FROM_IDE_PROPERTY = "xtest.common.run.from.ide";

    /**
     * Keys from here to the next blank line are named after single features, such as reports,
     * coverage, violations, licenses and connection tests. They are grouped by the first segment
     * after "xtest.".
     */
    public static final String TEST_CONFIGURATION_SELECTION_METHOD_PROPERTY = "xtest.test.configuration.selection.method";
    public static final String REPORT_FORMAT_PROPERTY = "xtest.report.format";
    public static final String REPORT_TYPE_PROPERTY = "xtest.report.type";
    public static final String RULE_DOC_ID_PROPERTY = "xtest.rule.doc.id";
    public static final String COVERAGE_SORT_TYPE_PROPERTY = "xtest.coverage.sort.type";
    public static final String COVERAGE_TYPE_ID_PROPERTY = "xtest.coverage.type";
    /**
     * This pair is named for a connection test's outcome: a failed flag and the reason for the
     * failure.
     */
    public static final String CONNECTION_TEST_IS_FAILED_PROPERTY = "xtest.connection.test.is.failed";
    public static final String CONNECTION_TEST_FAIL_REASON_PROPERTY = "xtest.connection.test.fail.reason";
    public static final String VIOLATION_PROFILE_CHANGE_ID_PROPERTY = "xtest.violation.profile.change.id";
    public static final String VIOLATION_IMPORT_TYPE_PROPERTY = "xtest.violation.import.type";
    public static final String VIOLATION_IMPORT_SUPPRESSED_PROPERTY = "xtest.violation.import.suppressed";
    public static final String VIOLATION_SUPPRESS_TYPE_PROPERTY = "xtest.violation.suppress.type";
    public static final String VIEW_SHOW_NAME_PROPERTY = "xtest.view.show.name";
    public static final String TEST_CONFIG_NAME_PROPERTY = "xtest.test.config.name";
    public static final String TEST_CONFIG_PROTOCOL_PROPERTY = "xtest.test.config.protocol";
    public static final String SETUP_PROBLEM_DETAILS_PROPERTY = "xtest.setup.problem.details";
    public static final String STATIC_ANALYSIS_ENABLED_PROPERTY = "xtest.static.analysis.enabled";
    /**
     * VIOLATION_SUPPRESS_TYPES_PROPERTY ends in "types". It is a separate key from
     * VIOLATION_SUPPRESS_TYPE_PROPERTY ("xtest.violation.suppress.type") a few lines up, so keep
     * the two apart.
     */
    public static final String VIOLATION_SUPPRESS_TYPES_PROPERTY = "xtest.violation.suppress.types";
    public static final String RULE_VIOLATIONS_PROPERTY = "xtest.rule.violations";
    public static final String RULE_SUPPRESSIONS_PROPERTY = "xtest.rule.suppressions";
    /**
     * The value is "xtest.rule.all", not a string built from the field name.
     */
    public static final String RULE_IDS_PROPERTY = "xtest.rule.all";
    public static final String EXECUTION_ANALYSIS_ENABLED_PROPERTY = "xtest.execution.analysis.enabled";
    public static final String LICENSE_CHECK_FIRED_BY_PROPERTY = "xtest.license.check.fired.by";
    public static final String LICENSE_IS_BORROWED_PROPERTY = "xtest.license.is.borrowed";
    public static final String LICENSE_TYPE_PROPERTY = "xtest.license.type";
    public static final String LICENSE_SERVER_VERSION_PROPERTY = "xtest.license.server.version";
    public static final String LICENSE_TOOL_PROPERTY = "xtest.license.tool";
    public static final String LICENSE_FEATURES_PROPERTY = "xtest.license.features";
    /**
     * These four values have no "xtest." prefix, unlike the keys around them. Their field names
     * tie them to SETUP_PROBLEM_DETAILS_PROPERTY. "total.errors" is the only one with a dot.
     */
    public static final String SETUP_PROBLEM_DETAILS_TYPE_NESTED_PROPERTY = "type";
    public static final String SETUP_PROBLEM_DETAILS_MESSAGE_NESTED_PROPERTY = "message";
    public static final String SETUP_PROBLEM_DETAILS_SEVERITY_NESTED_PROPERTY = "severity";
    public static final String SETUP_PROBLEM_DETAILS_TOTAL_ERRORS_NESTED_PROPERTY = "total.errors";
    /**
     * The LLM property keys cover provider, streaming and the chat and embeddings models.
     */
    public static final String LLM_PROVIDER_PROPERTY = "xtest.llm.provider";
    public static final String LLM_STREAMING_PROPERTY = "xtest.llm.streaming";
    public static final String LLM_CHAT_MODEL_PROPERTY = "xtest.llm.chat.model";
    public static final String LLM_EMBEDDINGS_MODEL_PROPERTY = "xtest.llm.embeddings.model";

    /**
     * The "jtest.uta." setting keys do not share one pattern. Some have a ".config." segment, such
     * as ".config.mocking.framework", and others do not, such as ".assertions.framework". Copy
     * values exactly when adding or matching keys.
     */
    public static final String JTEST_UTA_ACTION_TYPE = "jtest.uta.action.type";
    public static final String JTEST_UTA_TRACK_ACTION_TYPE = "jtest.uta.track.action.type";
    public static final String JTEST_UTA_CASES_PER_METHOD = "jtest.uta.cases.per.method";
    public static final String JTEST_UTA_COVERAGE_THRESHOLD = "jtest.uta.coverage.threshold";
    /**
     * The framework-id value contains a comma rather than a dot after "config". A match must use
     * this exact literal.
     */
    public static final String JTEST_UTA_FRAMEWORK_ID = "jtest.uta.config,test.framework.id";
    public static final String JTEST_UTA_NUMBER_OF_DESIRED_TESTS = "jtest.uta.desired.tests.number";
    public static final String JTEST_UTA_PARAMETERIZATION_FRAMEWORK = "jtest.uta.parameterization.framework";
    public static final String JTEST_UTA_PARAMETERIZATION_TYPE = "jtest.uta.config.parameterization.type";
    public static final String JTEST_UTA_TEST_CREATION_GOAL = "jtest.uta.test.creation.goal";
    public static final String JTEST_UTA_TEST_CREATION_MODE = "jtest.uta.test.creation.mode";
    public static final String JTEST_UTA_TEST_TIMEOUT_TIME = "jtest.uta.test.timeout.time";
    public static final String JTEST_UTA_MOCKING_FRAMEWORK = "jtest.uta.config.mocking.framework";
    public static final String JTEST_UTA_TEST_CASE_PARAMETERIZED = "jtest.uta.parameterized.test.case";
    public static final String JTEST_UTA_CREATE_TESTS_FOR_PRIVATE_METHODS = "jtest.uta.config.create.tests.for.private.methods";
    public static final String JTEST_UTA_GENERATE_HELPER_METHODS = "jtest.uta.config.generate.helper.methods";
    public static final String JTEST_UTA_MOCKING_ENABLED = "jtest.uta.config.mocking.enabled";
    public static final String JTEST_UTA_ASSERTIONS_FRAMEWORK = "jtest.uta.assertions.framework";
    public static final String JTEST_UTA_ACTION_RESULT = "jtest.uta.action.result";
    public static final String JTEST_UTA_ACTION_FAIL_REASON = "jtest.uta.action.fail.reason";
    public static final String JTEST_UTA_TEST_CONTEXT_FRAMEWORK_ID = "jtest.uta.test.context.framework.id";
    public static final String JTEST_UTA_ENABLED_RECOMMENDATION_IDS = "jtest.uta.enabled.recommendation.ids";

    /**
     * Keys from here on name counts, times, flags and similar values. Most count keys end in
     * ".count", and the time keys end in ".time".
     */
    public static final String VIOLATION_SUPPRESS_COUNT = "xtest.violation.suppress.count";
    public static final String VIOLATION_REMOVE_COUNT = "xtest.violation.remove.count";
    public static final String COVERAGE_LOAD_RESULTS_TIME = "xtest.coverage.results.load.time";
    public static final String LOCAL_SETTINGS_ADDITIONAL_COUNT = "xtest.local.settings.additional.count";
    public static final String REPORT_GENERATE_TIME = "xtest.report.generate.time";
    public static final String AUTHOR_COUNT = "xtest.author.count";
    public static final String REPOSITORY_COUNT = "xtest.repository.count";
    public static final String METRIC_COUNT = "xtest.metric.count";
    public static final String FILE_COUNT = "xtest.file.count";
    public static final String PROJECT_COUNT = "xtest.project.count";
    public static final String SOURCE_LINE_COUNT = "xtest.source.line.count";
    public static final String SETUP_PROBLEM_COUNT = "xtest.setup.problem.count";
    public static final String STATIC_ANALYSIS_TIME = "xtest.static.analysis.time";
    public static final String VIOLATION_COUNT = "xtest.violation.count";
    /**
     * VIOLATION_SUPPRESSION_COUNT ("xtest.violation.suppression.count") is a separate key from
     * VIOLATION_SUPPRESS_COUNT ("xtest.violation.suppress.count") above.
     */
    public static final String VIOLATION_SUPPRESSION_COUNT = "xtest.violation.suppression.count";
    public static final String RULE_COUNT = "xtest.rule.count";
    public static final String EXECUTION_ANALYSIS_TIME = "xtest.execution.analysis.time";
    public static final String EXECUTION_TEST_CASES_COUNT = "xtest.execution.test.cases.count";
    /**
     * The token keys are separate total, completion and prompt counts, each ending in
     * ".tokens.count".
     */
    public static final String LLM_TOTAL_TOKENS = "xtest.llm.total.tokens.count";
    public static final String LLM_COMPLETION_TOKENS = "xtest.llm.completion.tokens.count";
    public static final String LLM_PROMPT_TOKENS = "xtest.llm.prompt.tokens.count";
    public static final String LLM_CHAT_ERROR_OCCURRED = "xtest.llm.chat.error";
    public static final String LLM_STREAM_CHUNKS_COUNT = "xtest.llm.stream.chunks.count";
    public static final String LLM_EMBEDDINGS_ERROR_OCCURRED = "xtest.llm.embeddings.error";
    public static final String LLM_EMBEDDINGS_COUNT = "xtest.llm.embeddings.count";
    public static final String LLM_EMBEDDINGS_DIMENSIONS = "xtest.llm.embeddings.dimensions";
    public static final String JTEST_UTA_TESTS_UPDATED_COUNT = "jtest.uta.tests.updated.count";
    public static final String JTEST_UTA_CLASSES_UPDATED_COUNT = "jtest.uta.classes.updated.count";
    public static final String JTEST_UTA_TEST_CASES_WITH_ASSERTIONS_COUNT = "jtest.uta.test.cases.with.assertions.count";
    public static final String JTEST_UTA_PARAMETERIZED_TESTS_COUNT = "jtest.uta.parameterized.tests.count";
    public static final String JTEST_UTA_FAILING_TESTS_COUNT = "jtest.uta.failing.tests.count";
    public static final String JTEST_UTA_COULD_NOT_EXECUTE_TESTS_COUNT = "jtest.uta.could.not.execute.tests.count";
    /**
     * This field ends in CREATED_FILES_COUNT, but its value reads
     * ".creation.creation.files.count". Match by the literal.
     */
    public static final String JTEST_UTA_MASS_CREATION_CREATED_FILES_COUNT = "jtest.uta.mass.creation.creation.files.count";
    public static final String JTEST_UTA_MASS_CREATION_CREATED_TEST_CASES_COUNT = "jtest.uta.mass.creation.created.test.cases.count";
    public static final String JTEST_UTA_MASS_CREATION_ADDED_DEFAULT_TEST_CASES_COUNT = "jtest.uta.mass.creation.added.default.test.cases.count";
    public static final String JTEST_UTA_MASS_CREATION_REMOVED_DEFAULT_TEST_CASES_COUNT = "jtest.uta.mass.creation.removed.default.test.cases.count";
    public static final String JTEST_UTA_MASS_CREATION_REMOVED_USELESS_TEST_CASES_COUNT = "jtest.uta.mass.creation.removed.useless.test.cases.count";
    public static final String JTEST_UTA_MASS_CREATION_FAILING_TEST_CASES_COUNT = "jtest.uta.mass.creation.failing.test.cases.count";
    public static final String JTEST_UTA_MASS_CREATION_ALREADY_TESTED_METHODS_COUNT = "jtest.uta.mass.creation.already.tested.methods.count";
    public static final String JTEST_UTA_MASS_CREATION_NON_TESTABLE_CLASSES_COUNT = "jtest.uta.mass.creation.non.testable.classes.count";
    public static final String JTEST_UTA_MASS_CREATION_SKIPPED_TEST_FILES_COUNT = "jtest.uta.mass.creation.skipped.test.files.count";
    /**
     * The three fixed-with-AI keys share the prefix ".fixed.with.ai" and differ only by a
     * ".failed" or ".reverted" suffix. None of them ends in ".count", unlike the renamed-with-AI
     * count key after them.
     */
    public static final String JTEST_UTA_MASS_CREATION_FIXED_WITH_AI = "jtest.uta.mass.creation.fixed.with.ai";
    public static final String JTEST_UTA_MASS_CREATION_FIXED_WITH_AI_FAILED = "jtest.uta.mass.creation.fixed.with.ai.failed";
    public static final String JTEST_UTA_MASS_CREATION_FIXED_WITH_AI_REVERTED = "jtest.uta.mass.creation.fixed.with.ai.reverted";
    public static final String JTEST_UTA_MASS_CREATION_RENAMED_WITH_AI = "jtest.uta.mass.creation.renamed.with.ai.count";
    public static final String JTEST_UTA_MASS_CREATION_RENAMED_REQUESTS = "jtest.uta.mass.creation.renamed.with.ai.requests";
    public static final String JTEST_UTA_MASS_CREATION_LLM_DEFAULT_VALUES_ENABLED = "jtest.uta.mass.creation.llm.default.values.enabled";
    public static final String JTEST_UTA_MASS_CREATION_LLM_DEFAULT_VALUES_QUERY_COUNT = "jtest.uta.mass.creation.llm.default.values.query.count";
    public static final String JTEST_UTA_MASS_CREATION_LLM_DEFAULT_VALUES_CACHE_FAIL_COUNT = "jtest.uta.mass.creation.llm.default.values.cache.fail.count";
    /**
     * These JTEST_UTA_TEST_* fields hold values under "jtest.uta.mass.creation.". The
     * timeout-enabled key is separate from JTEST_UTA_TEST_TIMEOUT_TIME
     * ("jtest.uta.test.timeout.time") above. The deep-initialization value has a capital "I".
     */
    public static final String JTEST_UTA_TEST_TIMEOUT_ENABLED = "jtest.uta.mass.creation.timeout.enabled";
    public static final String JTEST_UTA_TEST_DEEP_INITIALIZATION = "jtest.uta.mass.creation.deep.Initialization.enabled";
    public static final String JTEST_UTA_TEST_USE_FA_STRATEGY = "jtest.uta.mass.creation.fa.strategy.enabled";
    public static final String JTEST_UTA_TEST_USE_INJECT_MOCKS = "jtest.uta.mass.creation.inject.mocks.enabled";
    public static final String JTEST_UTA_TEST_KEEP_INVALID = "jtest.uta.mass.creation.keep.invalid.enabled";
    public static final String JTEST_UTA_TEST_METHOD_TEST_CASES_NUMBER = "jtest.uta.mass.creation.test.cases.per.method.number";
    public static final String JTEST_UTA_ASSERTIONS_CREATED_COUNT = "jtest.uta.assertions.created.count";
    public static final String JTEST_UTA_IMPROVE_TEST_PROMPT_NAME = "jtest.uta.improve.test.prompt.name";
    public static final String JTEST_UTA_IMPROVE_TEST_COPY_CODE = "jtest.uta.improve.test.copy.code";
    public static final String JTEST_UTA_FIX_WITH_AI_DIALOG = "jtest.uta.fix.with.ai.dialog";

    /**
     * Each constant keeps a readable label in typeName, separate from the constant's Java name.
     * For example, MLEARNING.name() returns "MLEARNING", while MLEARNING.typeName is "machine
     * learning".
     */
    public enum ReportType {
        /**
         * Labels can contain a slash or a space, as in "static/unit" and "static coverage".
         * ReportType.valueOf("static/unit") throws IllegalArgumentException, because valueOf
         * matches only the Java constant names.
         */
        STATIC_UNIT("static/unit"), METRICS("metrics"), COVERAGE("coverage"), STATIC_COVERAGE("static coverage"), MLEARNING(
                "machine learning"), TESTS_MAPPING("tests mapping");

        /**
         * The field is public and final, so callers read it directly, and it cannot change after
         * construction.
         */
        public final String typeName;

        /**
         * Enum constructors are always private, so the six constants listed above are the only
         * instances.
         */
        ReportType(String typeName) {
            this.typeName = typeName;
        }
    }

    /**
     * Each constant pairs a sort choice with the readable string in sortType.
     */
    public enum CoverageSortType {
        /**
         * values() returns the constants in the order declared here, so NAME_ASCENDING has ordinal
         * 0 and COVERAGE_DESCENDING has ordinal 3. Reordering the lines changes every ordinal.
         */
        NAME_ASCENDING("name ascending"),
        NAME_DESCENDING("name descending"),
        COVERAGE_ASCENDING("coverage ascending"),
        COVERAGE_DESCENDING("coverage descending");

        /**
         * The label can be read directly, for example COVERAGE_ASCENDING.sortType is "coverage
         * ascending". Lookups by this label need their own search, because valueOf accepts only
         * names such as "COVERAGE_ASCENDING".
         */
        public final String sortType;

        /**
         * Each constant passes its label to this constructor once, when the enum class is
         * initialised.
         */
        CoverageSortType(String sortType) {
            this.sortType = sortType;
        }
    }
}
