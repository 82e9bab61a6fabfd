package com.ellelia.xtest.ai.assistant;

import com.ellelia.xtest.common.ULocale;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Utility class for replacing variables in AI prompts with dynamic values.
 *
 * This class provides a mechanism to substitute variables in text with values
 * that can be dynamically computed at the moment of wanting to use them.
 * Adding a substitution for an already registered variable replaces the
 * earlier one.
 *
 * By default it adds following information:
 *  - SYSTEM_LANGUAGE: System language.
 *  - USER_LANGUAGE: defaults to the system language, could be overridden
 */
public class Substitutions {

    private final Map<String, Supplier<String>> _substitutions = new HashMap<>();

    public Substitutions() {
        // The locale is read here, once; the display language is computed on each apply.
        _substitutions.put("SYSTEM_LANGUAGE", (Supplier<String>)ULocale.getLocale()::getDisplayLanguage);
        _substitutions.put("USER_LANGUAGE", (Supplier<String>)ULocale.getLocale()::getDisplayLanguage);
    }

    public Substitutions with(String variableName, Supplier<String> valueSupplier) {
        _substitutions.put(variableName, valueSupplier);
        return this;
    }

    /**
     * Each variable is matched as "$" plus its name; a supplier returning null leaves that
     * variable in the text. The map order is not fixed, so one name that is a prefix of another,
     * such as $A and $AB, can give different results.
     */
    public String apply(String s) {
        for (Map.Entry<String, Supplier<String>> entry : _substitutions.entrySet()) {
            String value = entry.getValue().get();
            if(value != null) {
                s = s.replace("$" + entry.getKey(), value);
            }
        }
        return s;
    }
}
