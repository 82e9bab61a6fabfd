/*
 * Parses Java stack-trace text into a chain of IThrowable objects. The constructor splits the
 * header (type and message) from the "\tat " frame lines and wraps each frame in a
 * SelenicPathElement. It then parses the text after a "Caused by: " line recursively into a nested
 * instance. The outermost instance records the innermost one as its root.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IThrowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelenicThrowable implements IThrowable {

    /**
     * Exception stack frame lines begin with this string.
     */
    private static final String AT_LINE_PREFIX = "\tat "; //$NON-NLS-1$

    /**
     * Exception cause lines begin with this string.
     */
    private static final String CAUSED_BY_LINE_PREFIX = "Caused by: "; //$NON-NLS-1$
    
    private final String type;
    private final String message;
    private final IPathElement[] elements;
    private final SelenicThrowable cause;
    /**
     * Not final because it starts as this and is reassigned when a "Caused by:" section is parsed.
     */
    private SelenicThrowable rootCause;

    public SelenicThrowable(String stacktrace, SelenicThrowable cause) {
        this.cause = cause;
        this.rootCause = this;
        
        String typeAndMessage;
        // Looks for a newline followed by "\tat ", so a message spanning several lines stays in
        // the header.
        int firstAtLine = stacktrace.indexOf("\n" + AT_LINE_PREFIX); //$NON-NLS-1$
        if (firstAtLine >= 0) {
            typeAndMessage = stacktrace.substring(0, firstAtLine);

            // The +1 skips the newline itself, and the pattern splits on both "\n" and "\r\n" line
            // ends; lines such as "\t... 5 more" match neither prefix and are ignored.
            String[] lines = stacktrace.substring(firstAtLine + 1).split("\\r?\\n"); //$NON-NLS-1$
            List<IPathElement> pathElements = new ArrayList<>(lines.length);
            for (String line : lines) {
                if (line.startsWith(AT_LINE_PREFIX)) {
                    pathElements.add(new SelenicPathElement(line.substring(AT_LINE_PREFIX.length())));
                } else if (line.startsWith(CAUSED_BY_LINE_PREFIX)) {
                    // The nested instance parses everything after the first "Caused by: " in the
                    // whole text and receives this as its cause. The break leaves the remaining
                    // lines to that nested parse. For example, "java.lang.RuntimeException:
                    // outer\n\tat A.run(A.java:1)\nCaused by: java.io.IOException: inner\n\tat
                    // B.read(B.java:2)" gives an outer instance with one frame and a nested
                    // IOException with message "inner" and one frame.
                    int firstCasuedBy = stacktrace.indexOf("\n" + CAUSED_BY_LINE_PREFIX); //$NON-NLS-1$
                    SelenicThrowable parent = new SelenicThrowable(stacktrace.substring(firstCasuedBy + 1 + CAUSED_BY_LINE_PREFIX.length()), this); 
                    rootCause = parent.getRoot();
                    break;
                }
            }

            elements = pathElements.toArray(new IPathElement[pathElements.size()]);
        } else {
            // With no frame line the whole text is the header, there are no elements, and no
            // "Caused by:" section is looked for.
            typeAndMessage = stacktrace;
            elements = IPathElement.EMPTY;
        }

        // Splits only at the first colon: "java.lang.IllegalStateException: bad: x" gives the type
        // "java.lang.IllegalStateException" and the message "bad: x". Text with no colon becomes
        // the type, with an empty message.
        int firstColon = typeAndMessage.indexOf(':');
        if (firstColon < 0) {
            type = typeAndMessage;
            message = ""; //$NON-NLS-1$
        } else {
            type = typeAndMessage.substring(0, firstColon);
            message = typeAndMessage.substring(firstColon + 1).trim();
        }
    }

    @Override
    public IPathElement[] getElements() {
        return elements;
    }

    @Override
    public IThrowable getCause() {
        return cause;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getMessage() {
        return message;
    }
    
    public SelenicThrowable getRoot() {
        return rootCause;
    }

    /**
     * Holds one frame line with the "\tat " prefix removed, such as "com.x.A.run(A.java:10)"; it
     * has no location, children or attributes.
     */
    static class SelenicPathElement implements IPathElement {

        private final String line;

        SelenicPathElement(String line) {
            this.line = line;
        }

        @Override
        public String getDescription() {
            return line;
        }

        @Override
        public IResultLocation getLocation() {
            return null;
        }

        @Override
        public IPathElement[] getChildren() {
            return null;
        }

        @Override
        public void addAttribute(String sName, String sValue) {
            // no-op
        }

        @Override
        public Map<String, String> getAttributes() {
            return null;
        }

        @Override
        public Set<String> getAttributeNames() {
            return null;
        }

        @Override
        public String getAttribute(String name) {
            return null;
        }
    }

}
