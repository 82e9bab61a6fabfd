/*
 * Links a recorded element lookup back to the page-object field that declares it. From the
 * metadata's parameters it takes the locator kind ("using") and the value. It walks the stack
 * trace, loads each non-framework class and its superclasses through the given class loader, and
 * scans their declared WebElement fields for a FindBy annotation whose locator matches. The first
 * match yields a CodeMetaData with the declaring class name and field name, which is stored on the
 * metadata; with no match the metadata is left unchanged.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.util.LocatorUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class CodeMetaDataFinderUtil {

    /**
     * Selenium types are named as strings and loaded through the caller's class loader, so
     * annotations are compared against the classes that loader sees.
     */
    private static final String FIND_BY = "org.openqa.selenium.support.FindBy";
    private static final String WEB_ELEMENT = "org.openqa.selenium.WebElement";
    private static final String HOW = "how";
    private static final String USING = "using";
    private static final String ID_OR_NAME_ENUM = "ID_OR_NAME";
    private static final String ID_ENUM = "ID";
    private static final String NAME_ENUM = "NAME";
    private static final String UNSET_ENUM = "UNSET";

    //This filter explicitly states which class types should not be considered when scanning the stack trace for code metadata
    private static final String[] CLASSES_TO_FILTER = {
        "java.",
        "sun.",
        "org.junit.",
        "org.eclipse.",
        "org.openqa.selenium."
    };

    private CodeMetaDataFinderUtil() {
    }

    /**
     * Returns without change when any input is missing. getParameters is called before that check,
     * so metaData itself must not be null.
     */
    public static void updateMetaData(final MetaData metaData, final StackTraceElement[] stackTrace, final ClassLoader classLoader) {
        Parameters parameters = metaData.getParameters();
        if (stackTrace == null || classLoader == null || parameters == null) {
            return;
        }
        CodeMetaData codeMetaData = findCodeMetaDataInStackTrace(parameters.getUsing(), parameters.getValue(), stackTrace, classLoader);
        if (codeMetaData != null) {
            metaData.setCodeMetaData(codeMetaData);
        }
    }

    @SuppressWarnings("unchecked")
    private static CodeMetaData findCodeMetaDataInStackTrace(final String using, final String value, final StackTraceElement[] stackTrace, final ClassLoader classLoader) {
        if (using == null || value == null) {
            return null;
        }

        // If either type cannot be loaded from the supplied loader, the search ends with null.
        Class<? extends Annotation> findByClass = (Class<? extends Annotation>) loadClass(classLoader, FIND_BY);
        Class<?> webElementClass = loadClass(classLoader, WEB_ELEMENT);
        if (findByClass == null || webElementClass == null) {
            return null;
        }

        // Frames are checked in stack order, so the innermost matching frame wins over its
        // callers.
        for (StackTraceElement stackTraceElement : stackTrace) {
            String className = stackTraceElement.getClassName();
            if (!shouldProcessClass(className)) {
                continue;
            }
            final Class<?> clazz;
            try {
                // Classes the loader cannot find are skipped with a debug log rather than ending
                // the search.
                clazz = classLoader.loadClass(className);
            } catch (ClassNotFoundException e) {
                Logger.getLogger().debug("skipping type: {}", className, e);
                continue;
            }

            // The superclass walk finds fields declared in a base page class. Filtered ancestors
            // are skipped, but the walk still continues past them.
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                if (!shouldProcessClass(c.getName())) {
                    continue;
                }

                CodeMetaData ret = find(value, using, c, findByClass, webElementClass);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    private static CodeMetaData find(final String value, final String using, final Class<?> clazz, final Class<? extends Annotation> findByClass, final Class<?> webElementClass) {
        for (Field field : clazz.getDeclaredFields()) {
            if (webElementClass.isAssignableFrom(field.getType())) {
                Annotation annotation = field.getDeclaredAnnotation(findByClass);
                if (annotation != null) {
                    // Tries two ways to match. First it calls the annotation method whose name
                    // LocatorUtil.convertToMethodName derives from using. If that value differs,
                    // it tries the how/using pair.
                    String actualValue = getAnnotationValueFromAttributeName(findByClass, annotation, using);
                    if (!value.equals(actualValue)) {
                        actualValue = getAnnotationValueFromHow(findByClass, annotation, using);
                    }
                    if (value.equals(actualValue)) {
                        // The returned class is the one declaring the field, which may be a
                        // superclass of the frame's class.
                        return new CodeMetaData(clazz.getName(), field.getName());
                    }
                }
            }
        }
        return null;
    }

    private static Class<?> loadClass(final ClassLoader classLoader, final String className) {
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            // Logged and turned into null, so the caller ends the search instead of failing.
            ULogger.logThrowable(Logger.getLogger(), "Could not load the class", className, e);
        }
        return null;
    }

    private static String getAnnotationValueFromAttributeName(final Class<?> clazz, final Object obj, final String key) {
        final String value;
        try {
            final Method method = clazz.getDeclaredMethod(LocatorUtil.convertToMethodName(key));
            final Object result = method.invoke(obj);
            // Non-String results and reflection failures both yield null, which never equals the
            // non-null value.
            value = result instanceof String ? (String) result : null;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Logger.getLogger().debug(e.getLocalizedMessage());
            return null;
        }

        return value;
    }

    private static String getAnnotationValueFromHow(final Class<?> clazz, final Object annotation, final String key) {
        final String value;
        try {
            final Method howMethod = clazz.getDeclaredMethod(HOW);
            final Object how = howMethod.invoke(annotation);
            // A how value that is not an enum counts as no match.
            if (how instanceof Enum) {
                Enum<?> howEnum = (Enum<?>)how;
                String converted = LocatorUtil.convertToEnumName(key);

                if (isMatchingEnumName(converted, howEnum.name())) {
                    final Method usingMethod = clazz.getDeclaredMethod(USING);
                    value = (String)usingMethod.invoke(annotation);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Logger.getLogger().debug(e.getLocalizedMessage());
            return null;
        }

        return value;
    }

    /**
     * Matches exact names, plus two widenings: ID_OR_NAME on the annotation accepts ID or NAME,
     * and UNSET accepts ID. Example: ID against ID_OR_NAME is true, NAME against UNSET is false,
     * and XPATH against ID_OR_NAME is false.
     */
    private static boolean isMatchingEnumName(final String fromFindElement, final String fromFindBy) {
        boolean isMatching = fromFindElement.equals(fromFindBy);
        if (!isMatching && ID_OR_NAME_ENUM.equals(fromFindBy)) {
            isMatching = ID_ENUM.equals(fromFindElement) || NAME_ENUM.equals(fromFindElement);
        }

        return isMatching || (UNSET_ENUM.equals(fromFindBy) && ID_ENUM.equals(fromFindElement));
    }

    /**
     * A plain prefix test: "org.openqa.selenium.support.PageFactory" is skipped, while
     * "com.example.LoginPage" is processed.
     */
    private static boolean shouldProcessClass(final String className) {
        for (String prefix : CLASSES_TO_FILTER) {
            if (className.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

}
