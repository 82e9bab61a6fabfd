/*
 * Represents one recorded session as a directory under the storage's working directory, holding
 * session.json plus nested test class directories. A session is created with a given or
 * timestamp-based id, or reopened by reading session.json. The log methods wrap each write in a
 * FileWriterTask or SaveCoverageTask job, submit it to a shared thread pool and return its future.
 * The pool logs task failures, and a shutdown hook waits for pending writes before the JVM exits.
 */
package com.ellelia.selenic.session.fs;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.session.CoverageSessionData;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.Screenshot;
import com.ellelia.selenic.session.SessionMetaData;
import com.ellelia.selenic.session.SessionTestInfo;
import com.ellelia.selenic.session.SuiteMetaData;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.xtest.ai.assistant.documents.ConfigurableThreadFactory;
import com.ellelia.selenic.util.FileUtil;
import com.ellelia.selenic.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileSystemSession implements ISession {

    /**
     * Format for timestamps used as session ids, like ISO 8601 but with dashes instead of colons.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH-mm-ss.SSSZZZZ";

    /**
     * Metadata file in every session directory. It is read when a session is reopened and
     * rewritten by create and setSessionMetaData.
     */
    protected static final String METADATA_JSON = "session.json";

    /**
     * A directory holding this file, with at least one subdirectory holding test.json, counts as a
     * test class directory in findClassPaths.
     */
    protected static final String SUITE_DOT_JSON = "suite.json";

    protected static final String TEST_DOT_JSON = "test.json";

    /**
     * The directory's last name component is also the session id.
     */
    private final Path sessionDir;

    private final FileSystemSessionStorage parent;

    /**
     * Not final, because setSessionMetaData replaces it and rewrites the file.
     */
    private SessionMetaData metaData;

    FileSystemSession(Path sessionDir, FileSystemSessionStorage parent) throws IOException {
        // Reopens an existing session. If session.json is missing or unreadable, the IOException
        // propagates to the caller.
        this(sessionDir, parent, FileWriterTask.OBJECT_MAPPER.readValue(getMetaDataFile(sessionDir), SessionMetaData.class));
    }

    private FileSystemSession(Path sessionDir, FileSystemSessionStorage parent, SessionMetaData metaData) {
        this.sessionDir = sessionDir;
        this.parent = parent;
        this.metaData = metaData;
    }

    Path getSessionDir() {
        return sessionDir;
    }

    static FileSystemSession create(FileSystemSessionStorage storage) throws IOException {
        return create(storage, null);
    }

    static FileSystemSession create(FileSystemSessionStorage storage, String sessionId) throws IOException {
        return create(storage, sessionId, System.currentTimeMillis());
    }

    public static FileSystemSession create(FileSystemSessionStorage storage, String sessionId, long sessionTimeStampMs) throws IOException {
        if (sessionId == null) {
            // The default id is the formatted start time, and the format contains no colons, so it
            // works as a directory name.
            sessionId = new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date(sessionTimeStampMs));
        }

        Path sessionDir = storage.getWorkingDirectory().resolve(sessionId);
        // createDirectories does not fail when the directory already exists, so a reused id keeps
        // the existing contents but gets a new session.json.
        Files.createDirectories(sessionDir);

        SessionMetaData metaData = new SessionMetaData(sessionTimeStampMs);
        // The metadata is written before the object is returned, so a later reopen through the
        // reading constructor finds it.
        FileWriterTask.OBJECT_MAPPER.writeValue(getMetaDataFile(sessionDir), metaData);
        return new FileSystemSession(sessionDir, storage, metaData);
    }

    private static File getMetaDataFile(Path sessionDir) {
        return sessionDir.resolve(METADATA_JSON).toFile();
    }

    @Override
    public String getSessionId() {
        return sessionDir.getFileName().toString();
    }

    @Override
    public FileSystemTestClassInvocation createTestClassInvocationIfAbsent(SessionTestInfo testInfo) throws IOException {
        return getTestClassInvocation(testInfo, true);
    }

    @Override
    public FileSystemTestClassInvocation getTestClassInvocation(SessionTestInfo testInfo) throws IOException {
        return getTestClassInvocation(testInfo, false);
    }

    /**
     * A null testInfo returns null. With create false, a missing class directory also returns
     * null; with create true, the directory is made.
     */
    private FileSystemTestClassInvocation getTestClassInvocation(SessionTestInfo testInfo, boolean create)
            throws IOException {
        if (testInfo == null) {
            return null;
        }

        Path testClassDir = sessionDir.resolve(testInfo.toContainerPath());
        if (!Files.isDirectory(testClassDir)) {
            if (!create) {
                return null;
            }
            Files.createDirectories(testClassDir);
        }

        return new FileSystemTestClassInvocation(testClassDir, this);
    }

    @Override
    public List<FileSystemTestClassInvocation> getTestClassInvocations() throws IOException {

        List<Path> classPaths = new ArrayList<>();
        findClassPaths(sessionDir, classPaths);

        // Sorting with PathComparator puts each class directory before any class directory nested
        // inside it.
        return classPaths.stream()
                .sorted(new PathComparator())
                .map(path ->  new FileSystemTestClassInvocation(path, this))
                .collect(Collectors.toList());

    }

    /**
     * Recursive search. currentDir is recorded when it has suite.json and a child directory has
     * test.json; every other child is searched further down. The contains check keeps a directory
     * from being added twice when several children hold test.json.
     */
    private void findClassPaths(Path currentDir, List<Path> classPaths) throws IOException {

        try (Stream<Path> paths = Files.list(currentDir)) {
            paths.filter(path -> !path.startsWith(".") && Files.isDirectory(path))
                    .forEach(path -> {
                        try {
                            if(Files.exists(Paths.get(currentDir.toString(), SUITE_DOT_JSON)) && Files.exists(Paths.get(path.toString(), TEST_DOT_JSON))) {
                                if(!classPaths.contains(currentDir)) {
                                    classPaths.add(currentDir);
                                }
                            } else {
                                findClassPaths(path, classPaths);
                            }
                        } catch (IOException e) {
                            // The error is logged for each child, so one unreadable subtree does
                            // not stop the rest of the scan.
                            ULogger.logThrowable(Logger.getLogger(), "Problem getting test invocations", e);
                        }
                    });

        }
    }

    @Override
    public Future<Boolean> logActionMetaData(SessionTestInfo testInfo, int actionNumber, MetaData metaData,
            ClassLoader classLoader) {
        FileWriterTask.SaveActionMetaDataTask task = new FileWriterTask.SaveActionMetaDataTask(
                sessionDir, testInfo, actionNumber, metaData, classLoader);
        // Runs on the shared pool. Any exception appears through the returned future and is also
        // logged by afterExecute.
        return ExecutorServiceHolder.EXECUTOR.submit(task);
    }

    @Override
    public Future<Boolean> logTestMetaData(SessionTestInfo testInfo,
            TestMetaData metadata) {
        FileWriterTask.SaveTestMetaDataTask task = new FileWriterTask.SaveTestMetaDataTask(sessionDir,
                testInfo,
                metadata);
        return ExecutorServiceHolder.EXECUTOR.submit(task);
    }

    @Override
    public Future<Boolean> logSuiteMetaData(SessionTestInfo testInfo, SuiteMetaData metadata) {
        FileWriterTask.SaveSuiteMetaDataTask task = new FileWriterTask.SaveSuiteMetaDataTask(sessionDir, testInfo,
                metadata);
        return ExecutorServiceHolder.EXECUTOR.submit(task);
    }

    @Override
    public void setSessionMetaData(SessionMetaData metaData) {
        this.metaData = metaData;
        try {
            FileWriterTask.OBJECT_MAPPER.writeValue(getMetaDataFile(sessionDir), metaData);
        } catch (IOException e) {
            // A write failure is only logged, and the in-memory metadata keeps the new value
            // anyway.
            Logger.getLogger().error("unable to write session metadata", e);
        }
    }

    @Override
    public Future<Boolean> logActionFailedTest(SessionTestInfo testInfo, int actionNumber) {
        FileWriterTask.ActionFailedTestTask task = new FileWriterTask.ActionFailedTestTask(sessionDir, testInfo,
                actionNumber);
        return ExecutorServiceHolder.EXECUTOR.submit(task);
    }

    @Override
    public Future<Boolean> logActionDom(SessionTestInfo testInfo, int actionNumber, MetaData metaData, String dom) {
        FileWriterTask.SaveActionDomTask task = new FileWriterTask.SaveActionDomTask(sessionDir, testInfo,
                actionNumber, metaData, dom);
        return ExecutorServiceHolder.EXECUTOR.submit(task);
    }

    @Override
    public Future<Boolean> logActionScreenshot(SessionTestInfo testInfo, int actionNumber, MetaData metaData,
            Screenshot imageFile) {
        // Returns null rather than a future when the screenshot has no file, so callers must check
        // for null.
        if (!imageFile.hasFile()) {
            return null;
        }
        FileWriterTask.SaveActionScreenshotTask task = new FileWriterTask.SaveActionScreenshotTask(sessionDir, testInfo,
                actionNumber, metaData, imageFile.getFile());
        return ExecutorServiceHolder.EXECUTOR.submit(task);
    }

    @Override
    public Future<Boolean> logActionStackTrace(SessionTestInfo testInfo, int actionNumber, MetaData metaData,
            Throwable throwable) {
        FileWriterTask.SaveActionStackTraceTask task = new FileWriterTask.SaveActionStackTraceTask(sessionDir,
                testInfo, actionNumber, metaData, throwable);
        return ExecutorServiceHolder.EXECUTOR.submit(task);
    }

    @Override
    public Future<Boolean> logCoverageData(String coverageDir,
            String testClassName,
            String coverageAgentSessionId, boolean lastSession,
            Function<CoverageSessionData, Boolean> sessionWriter) {
        SaveCoverageTask task = new SaveCoverageTask(coverageDir, testClassName, coverageAgentSessionId, sessionWriter);
        // The last coverage session runs on the calling thread through a FutureTask, so it is
        // written before this method returns. An exception from the task is held in the future,
        // not thrown.
        if(lastSession) {// the last session is written synchronously
            FutureTask<Boolean> result=new FutureTask<>(task);
            result.run();
            return result;
        }
        else {
            return ExecutorServiceHolder.EXECUTOR.submit(task);
        }
    }

    @Override
    public void delete() throws IOException {
        try {
            FileUtil.deleteDir(sessionDir);
        } catch (IOException e) {
            // Rethrows with the session id and storage path added, keeping the original exception
            // as the cause.
            String storagePath = parent.getWorkingDirectory().toFile().getAbsolutePath();
            throw new IOException("Failed to delete session " + getSessionId() + " from storage in " + storagePath + '.', e);
        }
    }

    @Override
    public long getNumberOfActions() throws IOException {
        // Walks the whole session tree and counts the entries accepted by PATH_FILTER. The try
        // block closes the walk stream.
        try(Stream<Path> paths = Files.walk(sessionDir)) {
            return paths.filter(FileSystemTestInvocation.PATH_FILTER).count();
        }
    }

    /**
     * Holder class: the pool and its shutdown hook are created only when the first task is
     * submitted.
     */
    private static class ExecutorServiceHolder {
        private static final ThreadFactory THREAD_FACTORY = new ConfigurableThreadFactory(
                ExecutorServiceHolder.class.getName(),
                false);

        /**
         * A SynchronousQueue stores no tasks, so each submission goes to an idle thread or starts
         * a new one, up to 10000. Extra threads end after 60 idle seconds. Past the limit, the
         * default policy rejects the task with RejectedExecutionException.
         */
        private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(1, 10000,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                THREAD_FACTORY) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);

                // submit wraps each task in a FutureTask that captures its exception, so t arrives
                // as null. Reading the finished future recovers the cause so it can be logged.
                if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
                    try {
                        ((Future<?>) r).get();
                    } catch (CancellationException ce) {
                        t = ce;
                    } catch (ExecutionException ee) {
                        t = ee.getCause();
                    } catch (InterruptedException ie) {
                        // Sets the interrupt flag again so the worker thread's owner can still see
                        // it.
                        Thread.currentThread().interrupt();
                    }
                }

                if (t != null) {
                    ULogger.logThrowable(Logger.getLogger(),
                            "data recording failure",
                            t);
                }
            }
        };

        static {
            // At JVM exit, the hook stops new submissions and waits in one-second steps for
            // pending writes. If interrupted, it forces shutdownNow.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                EXECUTOR.shutdown();
                if (!EXECUTOR.isTerminated()) {
                    Logger.getLogger().debug("waiting for logging to finish");
                    try {
                        while (!EXECUTOR.awaitTermination(1, TimeUnit.SECONDS)) {
                            Logger.getLogger().debug("still waiting");
                        }
                    } catch (InterruptedException e) {
                        ULogger.logThrowable(Logger.getLogger(), "logging interrupted", e);
                        EXECUTOR.shutdownNow();
                    }
                }
            }));
        }
    }

    @Override
    public long getCreationTime() {
        return metaData.getCreationTime();
    }

    @Override
    public String getLicenseError() {
        // Returns the machine-id message and the error message joined by a newline only when both
        // have content; otherwise returns null.
        if (metaData != null && StringUtil.hasContent(metaData.getErrorMessage()) && StringUtil
                .hasContent(metaData.getMachineIdMessage())) {
            return metaData.getMachineIdMessage() + "\n" + metaData.getErrorMessage();
        } else {
            return null;
        }
    }

    @Override
    public FileSystemSessionStorage getParent() {
        return parent;
    }

    @Override
    public SessionMetaData getSessionMetaData() {
        return metaData;
    }

    /**
     * A path whose string starts with the other path's string sorts after it. Example: "/s/a/b"
     * sorts after "/s/a". Otherwise paths are ordered by file name.
     */
    private static class PathComparator implements Comparator<Path> {

            @Override
            public int compare(Path o1, Path o2) {
                if (o1.toString().startsWith(o2.toString())) {
                    return  1;
                } else if (o2.toString().startsWith(o1.toString()))  {
                    return -1;
                }
                return o1.getFileName().compareTo(o2.getFileName());
            }

        }
}
