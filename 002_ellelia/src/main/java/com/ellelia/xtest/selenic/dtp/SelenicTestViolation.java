/*
 * Adapts one problem found in a test case into the results API's unit-test violation. The problem
 * comes either as raw stack-trace text, which SelenicThrowable parses, or as a ready-made
 * IThrowable. The reported location is a path built from the test case's parent suite name, and
 * the test id comes from the test case. The only attribute with a value is "auth", which is
 * resolved from the shared services context, and most other getters return null.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.path.PathInput;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.IUnitTestViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.testcases.api.ITestArtifact;

import java.util.Set;

public class SelenicTestViolation implements IUnitTestViolation {

    private final ITestArtifact testCase;
    private final IThrowable throwable;

    SelenicTestViolation(ITestArtifact testCase, String stacktrace) {
        this.testCase = testCase;
        // Parsing builds a chain of SelenicThrowable objects, and getRoot returns the innermost
        // "Caused by" entry, so the violation carries the deepest exception. From that entry,
        // getCause walks outward to the top-level exception, whose cause is null.
        SelenicThrowable selenicThrowable = new SelenicThrowable(stacktrace, null);
        this.throwable = selenicThrowable.getRoot();
    }

    SelenicTestViolation(ITestArtifact testCase, IThrowable throwable) {
        this.testCase = testCase;
        this.throwable = throwable;
    }

    @Override
    public String getAnalyzerId() {
        return "com.ellelia.selenic.analyzers.SelenicAnalyzer"; //$NON-NLS-1$
    }

    @Override
    public IResultLocation getResultLocation() {
        // The path is a slash plus the suite name, so a suite named "LoginTests" gives
        // "/LoginTests"; the second argument is left null.
        ITestableInput testableInput = new PathInput("/" + testCase.getParentSuite().getName()); //$NON-NLS-1$
        return new ResultLocation(testableInput, null);
    }

    @Override
    public void addAttribute(String name, String value) {
        // no-op
    }

    @Override
    public String getAttribute(String name) {
        // The "auth" value is the "user_name" variable, resolved against the context held by the
        // shared SelenicDtpServicesProvider; any other name yields null.
        if ("auth".equals(name)) { //$NON-NLS-1$
            return VariablesResolverUtil.getResolvedVariable(
                    "user_name", null, SelenicDtpServicesProvider.getInstance().getContext()); //$NON-NLS-1$
        }
        return null;
    }

    @Override
    public Set<String> getAttributeNames() {
        return null;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public String getCategoryId() {
        return null;
    }

    @Override
    public Set<String> getProperties() {
        return null;
    }

    @Override
    public String getTestCaseId() {
        return null;
    }

    @Override
    public String getTestId() {
        return testCase.getId();
    }

    @Override
    public IThrowable getThrowable() {
        return throwable;
    }

}
