/*
 * Configures the C++ uninitialized-usage check from four boolean parameters that are read once at
 * construction and returned by protected query methods. It reports only on non-atomic types. It
 * can swap the default violation message creator for one that formats a different entry of the
 * rule's message pattern array. The choice depends on the legacy-message setting, the element's
 * initialization status and whether the element is copied. A separate creator handles
 * const-parameter cases and puts both the expression and the method name into the message.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.NotInitializedUsageRuleEnforcerNew;
import com.ellelia.xtest.flowanalysis.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;

public class CppNotInitializedUsageRuleEnforcer extends CppAbstractNotInitializedUsageRuleEnforcer {

    /**
     * Each flag is fixed at construction from the parameter map, and the keys differ from the
     * field names; this one comes from "reportIfConstParam".
     */
    private final boolean _bReportOnConstParam;
    private final boolean _bReportIfPartialNonInitIsCopied;
    private final boolean _bReportOnPotentiallyNonInitArrayElement;
    private final boolean _bReportWhenNonInitStructureIsCopied;
    /**
     * Kept so that changeMsgCreatorIfNecessary can look up the rule id each time it runs.
     */
    private final IRuleDescriptor _descriptor;

    public CppNotInitializedUsageRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor,
            InputStream storeAtomicModelStream ) {
        super( parameters, descriptor, storeAtomicModelStream );
        _descriptor = descriptor;
        _bReportOnConstParam = parameters.getBooleanValue( "reportIfConstParam" );
        _bReportIfPartialNonInitIsCopied = parameters.getBooleanValue( "reportIfPartialNoninitializedCopied" );
        _bReportOnPotentiallyNonInitArrayElement = parameters.getBooleanValue( "reportOnPotentiallyNonInitArrayElement" );
        _bReportWhenNonInitStructureIsCopied = parameters.getBooleanValue( "reportWhenNonInitStructureIsCopied" );
    }

    protected boolean reportWhenNonInitStructureIsCopied() {
        return _bReportWhenNonInitStructureIsCopied;
    }

    protected boolean reportOnConstParam() {
        return _bReportOnConstParam;
    }

    protected boolean reportOnPartialNotInitCopied() {
        return _bReportIfPartialNonInitIsCopied;
    }

    protected boolean reportOnPotentiallyNonInitArrayElement() {
        return _bReportOnPotentiallyNonInitArrayElement;
    }

    /**
     * This answer and the one below are constants: false for atomic types, true for non-atomic
     * types, whatever the parameters say.
     */
    @Override
    protected boolean shouldReportOnAtomicType() {
        return false;
    }

    @Override
    protected boolean shouldReportOnNonAtomicType() {
        return true;
    }

    /**
     * Each call builds a new creator that uses pattern index 1 and carries the given method name.
     */
    protected RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator getViolationMessageCreatorForReportingOnConstParam( String sMethodName ) {
        return new NotInitAsConstParamMessageCreator( sMethodName );
    }

    /**
     * @param status - initialization status of element
     * @param bIsCopied - true if element is copied, false on other case
     * @param currentMsgCreator - default message creator with rule default messages
     */
    protected RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator changeMsgCreatorIfNecessary( NotInitializedUsageRuleEnforcerNew.InitializationStatus status,
            boolean bIsCopied, RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator currentMsgCreator ) {
        // The rule id and the global legacy flag are read again on every call, not cached.
        String sRuleId = _descriptor.getRuleDescription().getRuleId();

        // The legacy check comes first, so when it is enabled every element uses pattern index 4,
        // including partially initialized copied ones.
        if( FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( sRuleId ) ) {
            return ( ( sExprName, desc ) -> UFormat.format( desc.getErrorMessagePatterns()[4], new Object[] { sExprName } ) );
        }

        // A partially initialized element that is copied selects pattern index 2. This test uses
        // only the bIsCopied argument, not reportOnPartialNotInitCopied.
        if( status == NotInitializedUsageRuleEnforcerNew.InitializationStatus.PARTIALY_INITIALIZED && bIsCopied ) {
            return ( ( sExprName, desc ) -> UFormat.format( desc.getErrorMessagePatterns()[2], new Object[] { sExprName } ) );
        }

        // An array element with unknown status switches to index 3 only when that parameter is
        // set; otherwise it falls through to the default creator.
        if( status == NotInitializedUsageRuleEnforcerNew.InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS && this.reportOnPotentiallyNonInitArrayElement() ) {
            return ( ( sExprName, desc ) -> UFormat.format( desc.getErrorMessagePatterns()[3], new Object[] { sExprName } ) );

        }

        // Any other combination, such as an element that is not copied and not an array element,
        // keeps the caller's creator unchanged.
        return currentMsgCreator;
    }

    /**
     * Formats pattern index 1 with the expression name as the first argument and the stored method
     * name as the second.
     */
    private static class NotInitAsConstParamMessageCreator implements RegionPropagationTraverseAllRuleEnforcer.IViolationMessageCreator {

        private String _sMethodName;

        public NotInitAsConstParamMessageCreator( String sMethodName ) {
            _sMethodName = sMethodName;
        }

        @Override
        public String createViolationMessage( String sExprName, IRuleDescriptor descriptor ) {
            return UFormat.format( descriptor.getErrorMessagePatterns()[1], new Object[] { sExprName, _sMethodName } );
        }
    }
}
