/*
 * Holds the process-wide session storage in a static field, starting with the file-system storage.
 * set replaces it for all later callers, and get with data first points a file-system storage at a
 * working directory, then returns it.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.session.fs.FileSystemSessionStorage;
import com.ellelia.selenic.util.StringUtil;

import java.io.IOException;

public class SessionStorage {

    private static ISessionStorage storage = FileSystemSessionStorage.getSessionStorage();

    private SessionStorage() { }

    public static ISessionStorage get() {
        return storage;
    }

    /**
     * Only a file-system storage given non-empty data has its working directory changed; otherwise
     * data is ignored. The instance is shared, so the change applies to every later caller.
     */
    public static ISessionStorage get(String data) throws IOException {
        if (storage instanceof FileSystemSessionStorage && StringUtil.hasContent(data)) {
            FileSystemSessionStorage fs = (FileSystemSessionStorage)storage;
            fs.setWorkingDirectory(data);
        }
        return storage;
    }

    public static void set(ISessionStorage storage) {
        SessionStorage.storage = storage;
    }

}
