/*
 * Single shared instance that keeps each session as a subdirectory of a working directory and
 * creates, finds and lists sessions there. The listing methods open every subdirectory as a
 * FileSystemSession and drop those that fail to open. They order sessions by the creation time
 * stored in each session.json, not by directory name. setWorkingDirectory changes the directory
 * for all later lookups.
 */
package com.ellelia.selenic.session.fs;

import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ISessionStorage;
import com.ellelia.selenic.session.SessionLimitFilter;
import com.ellelia.selenic.util.ExceptionUtil;
import com.ellelia.selenic.util.SessionLimit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileSystemSessionStorage implements ISessionStorage {

    /**
     * The default location is two nested folders under the user's home directory.
     */
    private static final Path DEFAULT_WORKING_DIR = Paths.get(System.getProperty("user.home"), "parasoft",
            "recorded_data");

    private Path workingDirectory = DEFAULT_WORKING_DIR;

    /**
     * Holder idiom: the JVM creates the instance once, on the first getSessionStorage call.
     */
    private static class SessionStorageHolder {
        static final FileSystemSessionStorage SESSION_STORAGE = new FileSystemSessionStorage();
    }

    private FileSystemSessionStorage() {
    }

    public static FileSystemSessionStorage getSessionStorage() {
        return SessionStorageHolder.SESSION_STORAGE;
    }

    @Override
    public FileSystemSession createSession() throws IOException {
        return FileSystemSession.create(this);
    }

    @Override
    public FileSystemSession createIfAbsent(String sessionId) throws IOException {
        FileSystemSession session = getSession(sessionId);
        // Returns the existing session when its directory exists; otherwise creates one with this
        // id, stamped with the current time.
        return session != null ? session : FileSystemSession.create(this, sessionId);
    }

    @Override
    public FileSystemSession getSession(String sessionId) throws IOException {
        Path sessionDir = getWorkingDirectory().resolve(sessionId);
        // Only the directory is checked here. A directory without a readable session.json makes
        // the constructor throw IOException.
        return Files.isDirectory(sessionDir) ? new FileSystemSession(sessionDir, this) : null;
    }

    @Override
    public List<FileSystemSession> getSessions() throws IOException {
        try (Stream<Path> paths = Files.list(getWorkingDirectory())) {
            // Subdirectories that fail to open become null and are filtered out. The rest are
            // sorted oldest first.
            return paths.filter(directory -> Files.isDirectory(directory))
                    .map(ExceptionUtil.nullOnException(path -> new FileSystemSession(path, this)))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparingLong(FileSystemSession::getCreationTime))
                    .collect(Collectors.toList());
        }
    }

    @Override
    public FileSystemSession getLastSession() throws IOException {
        try (Stream<Path> paths = Files.list(getWorkingDirectory())) {
            // Newest by stored creation time, or null when no subdirectory opens as a session.
            return paths.filter(directory -> Files.isDirectory(directory))
                    .map(ExceptionUtil.nullOnException(path -> new FileSystemSession(path, this)))
                    .filter(Objects::nonNull)
                    .max(Comparator.comparingLong(FileSystemSession::getCreationTime))
                    .orElse(null);
        }
    }

    @Override
    public List<ISession> getPreviousSessions(String sessionId) throws IOException {
        FileSystemSession session = getSession(sessionId);
        if (session == null) {
            Logger.getLogger().warn("Failed to find any session with sessionId: {}", sessionId);
            return Collections.emptyList();
        }
        final long thisCreationTime = session.getCreationTime();
        try (Stream<Path> paths = Files.list(getWorkingDirectory())) {
            return paths.filter(directory -> Files.isDirectory(directory))
                    .map(ExceptionUtil.nullOnException(path -> new FileSystemSession(path, this)))
                    .filter(Objects::nonNull)
                    .filter(other -> thisCreationTime > other.getCreationTime())
                    .sorted(Comparator.comparingLong(FileSystemSession::getCreationTime).reversed())
                    .collect(Collectors.toList());
        }
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public static Path getDefaultWorkingDirectory() {
        return DEFAULT_WORKING_DIR;
    }

    public void setWorkingDirectory(String data) throws IOException {
        Path dataPath = Paths.get(data);
        // A missing path is created. If the path exists but is not a directory, the working
        // directory stays as it was and no error is raised.
        if (!Files.exists(dataPath)) {
            Files.createDirectories(dataPath);
        }
        if (Files.isDirectory(dataPath)) {
            workingDirectory = dataPath;
        }
    }

    @Override
    public long totalSessionCount() throws IOException {
        try (Stream<Path> paths = Files.list(getWorkingDirectory())) {
            // Counts every subdirectory, including ones that would not open as a session, so the
            // count can be larger than getSessions().size().
            return paths.filter(directory -> Files.isDirectory(directory)).count();
        }
    }

    @Override
    public List<ISession> getPreviousSessions(String sessionId, SessionLimit limit) throws IOException {
        SessionLimitFilter filter = new SessionLimitFilter(limit);
        // Keeps the newest-first order of getPreviousSessions and keeps only the sessions the
        // SessionLimitFilter accepts.
        return getPreviousSessions(sessionId).stream().filter(filter::isWithinLimit).collect(Collectors.toList());
    }
}
