/*
 * Orders action file paths by the integer before the first dash in each file name. When a name has
 * no such prefix, it logs a warning and falls back to plain file-name order. One shared instance
 * is handed out through getInstance.
 */
package com.ellelia.selenic.session.fs;

import java.nio.file.Path;
import java.util.Comparator;

public class ActionFileNameComparator implements Comparator<Path> {

    private ActionFileNameComparator() {
    }

    @Override
    public int compare(Path o1, Path o2) {
        try {
            // Example: "2-a" against "10-b" gives 2 − 10 = −8, so "2-a" sorts first, whereas text
            // order would put "10-b" first.
            return getIndex(o1) - getIndex(o2);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            Logger.getLogger().warn(e.getLocalizedMessage(), e);

            return o1.getFileName().compareTo(o2.getFileName());
        }
    }

    private static int getIndex(Path file) {
        String name = file.getFileName().toString();
        // A name with no dash makes indexOf return -1, so substring throws
        // StringIndexOutOfBoundsException, which compare handles like an unparsable prefix.
        return Integer.parseInt(name.substring(0, name.indexOf('-')));
    }

    public static ActionFileNameComparator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static ActionFileNameComparator INSTANCE = new ActionFileNameComparator();
    }

}
