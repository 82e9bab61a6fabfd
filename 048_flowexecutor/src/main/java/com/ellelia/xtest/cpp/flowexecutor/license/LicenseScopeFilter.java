package com.ellelia.xtest.cpp.flowexecutor.license;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowexecutor.Logger;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Limits just testables without including dependant testables
 */
public class LicenseScopeFilter {
    private LicenseScopeFilter() {}

    /**
     * Caps accepted testables at the license's "Max-Testables-Value"; a negative limit means no
     * cap. The same collection is returned, with inputs removed or marked rejected in place.
     */
    public static Collection<ITestableInput> filter(Collection<ITestableInput> testables, IResultsServiceContext context,
            IProgressMonitor monitor) {
        IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
        ILicenseService licenseService = ULicense.getLicenseService(context);

        // Check if C++Test license has a limit on the number of tested files
        int testablesLimit;
        if (licenseService != null) {
            // Without a license service the cap falls back to 1000 rather than being lifted.
            testablesLimit = licenseService.getLimit("Max-Testables-Value");
        } else {
            Logger.getLogger().warn("Cannot acquire license service while applying max testables license limit, setting that limit to: 1000");
            testablesLimit = 1000;
        }

        // Apply the limit
        if (testablesLimit >= 0 && testables.size() > testablesLimit) {

            Logger.getLogger().info("Number of testables (" + testables.size() + ") exceeds the license limit (" + testablesLimit + ")");

            // Display a message about the license limit
            {
                console.writeln(Messages.getFormatted(Messages.LicenseScopeFilter_TESTED_FILES_LICENSE_LIMIT, testablesLimit));
            }

            // Create the set of accepted testables
            Collection<ITestableInput> acceptedTestables = new LinkedHashSet<ITestableInput>(testablesLimit);
            // Walks in input order, so the first accepted source files win. Only accepted
            // ISourceFileScope inputs seed the set; other kinds are counted through delta below.
            for (ITestableInput testable : testables) {
                // To underline: we are not checking the dependant testables!!!
                if (acceptedTestables.size() >= testablesLimit) {
                    break;
                }
                if (ScopeAttributes.isAccepted(testable) && testable instanceof ISourceFileScope) {
                    acceptedTestables.add(testable);

                    // to not break C++ try to add also header files - only header files
                    // directly included by currently accepted source file.
                    // selecting any other files would use too many memory
                    Collection<IHeaderFileScope> includedHeaderFiles = ((ISourceFileScope) testable).getHeaderFiles();
                    // Only headers that are also in the input and directly included are added, and
                    // they count toward the same cap.
                    for (IHeaderFileScope headerFile : includedHeaderFiles) {
                        if (acceptedTestables.size() >= testablesLimit) {
                            break;
                        }
                        if (ScopeAttributes.isAccepted(headerFile) && testables.contains(headerFile)) { // header file is source itself
                            acceptedTestables.add(headerFile);
                        }

                    }
                }
            }
            // Positive delta is unused quota left after non-source inputs were skipped. For
            // example, with a limit of 10 and 7 collected, delta is 3.
            int delta = testablesLimit - acceptedTestables.size();
            if (delta > 0) {
                Logger.getLogger().warn(delta + " testables that are not ISourceFileScope or included by them IHeaderFileScope found while applying license limit");
            } else if (delta < 0) {
                Logger.getLogger().error((-1 * delta) + " testables more than license limit are passed by LicenseScopeFilter!!!");
            }
            // Remove or reject non accepted testables
            for (Iterator<ITestableInput> iterator = testables.iterator(); iterator.hasNext();) {
                ITestableInput testable = iterator.next();
                // Inputs without attributes cannot be marked rejected, so they are removed from
                // the collection instead.
                if (!(testable instanceof IAttributedTestableInput)) {
                    Logger.getLogger().warn("NOT IAttributedTestableInput detected in LicenseScopeFilter (input rejected): " + testable);
                    iterator.remove();
                } else if (ScopeAttributes.isAccepted(testable) && !acceptedTestables.contains(testable) && delta-- <= 0) {
                    ScopeAttributes.setRejected((IAttributedTestableInput) testable, LicenseScopeFilter.class.getName());
                }
            }
        }

        return testables;
    }

}//end of LicenseScopeFilter
