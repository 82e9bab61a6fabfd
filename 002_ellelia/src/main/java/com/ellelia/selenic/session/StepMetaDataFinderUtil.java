/*
 * Looks through a stack trace for the Cucumber step definition that led to a webdriver command,
 * and stores it on the MetaData as step data. Frames are scanned from the outermost caller inward.
 * Once a TestStep.run frame from either Cucumber package appears, the first frame at or inside it
 * whose class is outside the filtered platform and library prefixes is taken as the step.
 */
package com.ellelia.selenic.session;

public final class StepMetaDataFinderUtil {
	
	private static final String CUCUMBER_RUN_CLASS = "cucumber.runner.TestStep";
	private static final String IO_CUCUMBER_RUN_CLASS = "io.cucumber.core.runner.TestStep";
	private static final String CUCUMBER_RUN_METHOD = "run";
	private static final String LAMBDA_FUNCTION = "lambda";
	private static final String[] CLASSES_TO_FILTER = { "java.", "jdk.", "sun.", "io.cucumber.", "cucumber.", "org.junit.", "org.eclipse.", "org.openqa.selenium." };

	private StepMetaDataFinderUtil() {
	}

	public static void updateMetaData(MetaData metaData, StackTraceElement[] stackTrace) {
		if (stackTrace == null)
			return;
		StepMetaData stepMetaData = findStepMetaDataInStackTrace(stackTrace);
		// If the trace has no Cucumber run frame, nothing is found and any existing step data is
		// kept.
		if (stepMetaData != null) {
			metaData.setStepMetaData(stepMetaData);
		}		
	}
	
	private static StepMetaData findStepMetaDataInStackTrace(StackTraceElement[] stackTrace) {
		
		boolean isCucumberTest = false;
		
		for (int i = stackTrace.length - 1; i >= 0; i--) {
			StackTraceElement stackTraceElement = stackTrace[i];
			String className = stackTraceElement.getClassName();
			String methodName = stackTraceElement.getMethodName();
			
			if ((CUCUMBER_RUN_CLASS.equals(className) || IO_CUCUMBER_RUN_CLASS.equals(className))
					&& CUCUMBER_RUN_METHOD.equals(methodName) ) {
				isCucumberTest = true;
			}
			
			if (shouldProcessClass(className) && isCucumberTest) {
				// Method names containing "lambda" are recorded as the class plus line number
				// instead of the method name.
				return methodName != null && methodName.contains(LAMBDA_FUNCTION)
						? new StepMetaData(className, null, stackTraceElement.getLineNumber())
						: new StepMetaData(className, methodName, null);	
			}
		}

		return null;
	}

	private static boolean shouldProcessClass(String className) {
		for (String prefix : CLASSES_TO_FILTER) {
			if (className.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}
}
