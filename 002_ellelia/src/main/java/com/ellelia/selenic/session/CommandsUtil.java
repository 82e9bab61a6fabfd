/*
 * Sorts command name strings into groups by exact, case-sensitive comparison with fixed names.
 * Each check calls equals on the constant with the argument, so a null command is simply false.
 */
package com.ellelia.selenic.session;

import java.util.Arrays;
import java.util.List;

public final class CommandsUtil {

    public static final String PARASOFT_TEST_INIT = "testInit";

    private static final String FIND_ELEMENT = "findElement";
    private static final String FIND_ELEMENTS = "findElements";
    private static final String FIND_CHILD_ELEMENT = "findChildElement";
    private static final String FIND_CHILD_ELEMENTS = "findChildElements";
    private static final String CLEAR_ELEMENT = "clearElement";
    private static final String CLICK_ELEMENT = "clickElement";
    private static final String GET = "get";
    private static final String SEND_KEYS_TO_ELEMENT = "sendKeysToElement";
    private static final String QUIT = "quit";
    private static final String WAIT = "wait";

    /**
     * Includes findChildElement and findChildElements alongside the plain find commands.
     */
    private static final List<String> FIND_ELEMENT_COMMANDS = Arrays.asList(
        FIND_ELEMENT,
        FIND_ELEMENTS,
        FIND_CHILD_ELEMENT,
        FIND_CHILD_ELEMENTS
    );

    /**
     * The four find commands plus clear, click and send-keys. Get, quit and wait are not in it, so
     * they capture no metadata.
     */
    private static final List<String> META_DATA_CAPTURING_COMMANDS = Arrays.asList(
        FIND_ELEMENT,
        FIND_ELEMENTS,
        FIND_CHILD_ELEMENT,
        FIND_CHILD_ELEMENTS,
        CLEAR_ELEMENT,
        CLICK_ELEMENT,
        SEND_KEYS_TO_ELEMENT
    );

    private CommandsUtil() {
    }

    public static boolean isCommandForCapturingMetadata(final String command) {
        return META_DATA_CAPTURING_COMMANDS.stream().anyMatch(c -> c.equals(command));
    }

    public static boolean isGeneralFindElementCommand(final String command) {
        return FIND_ELEMENT_COMMANDS.stream().anyMatch(c -> c.equals(command));
    }

    public static boolean isClickCommand(final String command) {
        return CLICK_ELEMENT.equals(command);
    }

    /**
     * Both clearing a field and sending keys to it count as typing.
     */
    public static boolean isTypeCommand(final String command) {
        return CLEAR_ELEMENT.equals(command) || SEND_KEYS_TO_ELEMENT.equals(command);
    }

    public static boolean isQuitCommand(final String command) {
        return QUIT.equals(command);
    }

    public static boolean isWaitCommand(final String command) {
        return WAIT.equals(command);
    }

    public static boolean isGetCommand(final String command) {
        return GET.equals(command);
    }
}
