/*
 * Collects two views of type outcomes, each in its own nested collector: type to namespace, and
 * type to source location. Namespace data arrives through processTypesOutcome and location data
 * through collectTypesLocation, and both parse the same message format. Each nested collector
 * skips a message identical to the one it handled just before, so only consecutive repeats are
 * skipped and non-adjacent repeats are parsed again. cleanup drops both maps.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.HashMap;
import java.util.Map;

public class TypeDataCollector implements GlobalCollectorsManager.IDataCollector {
    private final TypeNamespaceDataCollector _typeNamespaceDataCollector = new TypeNamespaceDataCollector();
    private final TypeLocationDataCollector _typeLocationDataCollector = new TypeLocationDataCollector();

    public void processTypesOutcome(String sMessage) {
        _typeNamespaceDataCollector.processTypesOutcome(sMessage);
    }

    public void collectTypesLocation(ITestableInput input, SourceRange sourceRange, String sMessage) {
        _typeLocationDataCollector.processTypesOutcome(input, sourceRange, sMessage);
    }

    /**
     * Returns the live map rather than a copy, so callers see later updates.
     */
    protected Map<String, ResultLocation> getTypesAndLocations() {
        return _typeLocationDataCollector.getTypesAndLocations();
    }

    public String getNamespace(String sType) {
        return _typeNamespaceDataCollector.getNamespace(sType);
    }

    public void cleanup() {
        _typeLocationDataCollector.cleanup();
        _typeNamespaceDataCollector.cleanup();
    }

    /**
     * Maps the class name, and also a non-blank template type, to the namespace so that lookups
     * work by either name.
     */
    private static class TypeNamespaceDataCollector {
        private Map<String, String> _type2namespace = new HashMap<String, String>();
        private String _sLastMessage = null;

        public void processTypesOutcome(String sMessage) {
            // Only the immediately preceding message is remembered for this check.
            if (sMessage.equals(_sLastMessage)) {
                return;
            }
            _sLastMessage = sMessage;

            final Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
            final String sClass = CWDataUtil.getRequiredParameter("CLASS", cwData, sMessage);
            final String sTemplateType = CWDataUtil.getRequiredParameter("TEMPLATE_TYPE", cwData, sMessage);
            // Without a class or a namespace the outcome changes nothing, not even the template
            // entry.
            if (sClass != null) {
                final String sNamespace = CWDataUtil.getRequiredParameter("NAMESPACE", cwData, sMessage);
                if (sNamespace != null) {
                    if (!UString.isEmptyStringTrimmed(sTemplateType)) {
                        _type2namespace.put(sTemplateType, sNamespace);
                    }

                    // When two namespaces conflict for one class, an error is logged and the newer
                    // namespace is kept.
                    String sOldValue = _type2namespace.put(sClass, sNamespace);
                    if (sOldValue != null && !sNamespace.equals(sOldValue)) {
                        Logger.getLogger().error("Found two different namespace values for type " + sClass
                                + " (" + sOldValue + '/' + sNamespace + ')');
                    }
                }
            }
        }

        public String getNamespace(String sType) {
            String sNamespace = _type2namespace.get(sType);
            // An unknown type gets a warning and a null namespace, and callers store that null as
            // it is.
            if (sNamespace == null) {
                Logger.getLogger().warn("Namespace not found for type: " + sType);
            }
            return sNamespace;
        }

        private void cleanup() {
            _type2namespace = null;
        }
    }

    /**
     * Remembers where each type was reported, keyed by the name found through CLASS or
     * TEMPLATE_TYPE.
     */
    private static class TypeLocationDataCollector {
        private Map<String, ResultLocation> _type2location = new HashMap<String, ResultLocation>();
        private String _sLastMessage = null;
        private ITestableInput _lastTestableInput = null;
        private SourceRange _lastSourceRange = null;

        public void processTypesOutcome(ITestableInput input, SourceRange sourceRange, String sMessage) {
            // All three values, message, input and range, must equal the previous call's for the
            // outcome to be skipped. The same message at a different range is processed again.
            if (sMessage.equals(_sLastMessage)
                    && input.equals(_lastTestableInput)
                    && sourceRange.equals(_lastSourceRange)) {
                return;
            }
            _sLastMessage = sMessage;
            _lastSourceRange = sourceRange;
            _lastTestableInput = input;

            final Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);
            final String sClass = CWDataUtil.getRequiredParameter("CLASS", "TEMPLATE_TYPE", cwData, sMessage);
            // A null name drops the outcome, although it has already become the last-seen message.
            if (sClass != null) {
                final ResultLocation newResultLocation = new ResultLocation(input, sourceRange);
                // The latest location replaces the earlier one, and a warning is logged only when
                // the two differ.
                final ResultLocation oldResultLocation = _type2location.put(sClass, newResultLocation);
                if (oldResultLocation != null && !oldResultLocation.equals(newResultLocation)) {
                    Logger.getLogger().warn("Override existing type location with different one. Type: " + sClass);
                }
            }
        }

        /**
         * Returns the live map, which later outcomes keep changing.
         */
        public Map<String, ResultLocation> getTypesAndLocations() {
            return _type2location;
        }

        private void cleanup() {
            _type2location = null;
        }
    }
}
