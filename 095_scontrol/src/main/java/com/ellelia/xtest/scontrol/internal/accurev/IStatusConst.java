/*
 * Fixed status strings, each wrapped in parentheses; as interface fields they are implicitly
 * public, static and final.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

public interface IStatusConst {

    final String EXTERNAL = "(external)";

    final String KEPT = "(kept)";

    final String MEMBER = "(member)";

    final String MODIFIED = "(modified)";

    final String BACKED = "(backed)";

    final String DEFUNCT = "(defunct)";

    final String DEFUNCT_TARGET = "(defunct-target)";

    final String NONEXIST_TARGET = "(nonexistent-target)";
    
    final String NO_SUCH_ELEMENT = "(no such elem)";

    final String EXCLUDED = "(excluded)";

}
