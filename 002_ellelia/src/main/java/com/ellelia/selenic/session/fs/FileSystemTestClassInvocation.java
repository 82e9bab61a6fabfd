/*
 * Represents one test class directory inside a file-system session. It reads suite.json for the
 * class metadata and finds or creates per-test subdirectories, wrapping each as a
 * FileSystemTestInvocation. The class's place in the tree comes from its path relative to the
 * session directory: each directory between the session root and this one counts as an enclosing
 * container. getEnclosingTestClassInvocations asks the parent session to turn each of those
 * prefixes back into a class invocation.
 */
package com.ellelia.selenic.session.fs;

import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.SessionTestInfo;
import com.ellelia.selenic.session.SuiteMetaData;
import com.ellelia.selenic.util.CachingSupplier;
import com.ellelia.selenic.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileSystemTestClassInvocation implements ITestClassInvocation {
    
    protected static final String SUITE_DOT_JSON = "suite.json";
    protected static final String TEST_DOT_JSON = "test.json";

    private final Path testClassDir;
    private final FileSystemSession parent;
    /**
     * Backed by readMetaData; the value is null when suite.json is absent or unreadable, so every
     * caller checks for null.
     */
    private final CachingSupplier<SuiteMetaData> metaDataSupplier = new CachingSupplier<>(this::readMetaData);

    FileSystemTestClassInvocation(Path testClassDir, FileSystemSession parent) {
        super();
        this.testClassDir = testClassDir;
        this.parent = parent;
    }

    @Override
    public String getClassName() {
        SuiteMetaData metaData = metaDataSupplier.get();
        // Without suite metadata the directory name serves as the class name.
        return metaData != null ? metaData.getName() : testClassDir.getFileName().toString();
    }

    @Override
    public FileSystemTestInvocation createTestInvocationIfAbsent(String testName) throws IOException {
        return getTestInvocation(testName, true);
    }
    
    @Override
    public FileSystemTestInvocation getTestInvocation(String testName) throws IOException {
        return getTestInvocation(testName, false);
    }
    
    private FileSystemTestInvocation getTestInvocation(String testName, boolean create) throws IOException {
        // Lookup and creation both pass the name through FileUtil.sanitize, so the same test name
        // always resolves to the same directory.
        Path testDir = testClassDir.resolve(FileUtil.sanitize(testName));
        if (!Files.isDirectory(testDir)) {
            if (!create) {
                return null;
            }
            // The new directory has no test.json yet, so getTestInvocations will not list it until
            // that file is written.
            Files.createDirectories(testDir);
        }
        return new FileSystemTestInvocation(testDir, this);
    }
    
    @Override
    public List<FileSystemTestInvocation> getTestInvocations() throws IOException {
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> paths = Files.list(testClassDir)) {
            // Only subdirectories that contain test.json count as tests; sorting by directory name
            // keeps the order stable between calls.
            return paths.filter(path -> Files.isDirectory(path) && Files.exists(Paths.get(path.toString(), TEST_DOT_JSON)))
                    .sorted(Comparator.comparing(Path::getFileName))
                    .map(path -> new FileSystemTestInvocation(path, this))
                    .collect(Collectors.toList());
        }
    }
    
    @Override
    public FileSystemSession getParent() {
        return parent;
    }

    @Override
    public SuiteMetaData getSuiteMetaData() {
        return metaDataSupplier.get();
    }

    @Override
    public SessionTestInfo getSessionTestInfo() {
        Path sessionDir = parent.getSessionDir();
        // For example, session /s and class directory /s/a/b/C give the subpath a/b/C, so the
        // enclosing containers are [a, b] and the test container is C.
        Path subpath = testClassDir.subpath(sessionDir.getNameCount(), testClassDir.getNameCount());

        List<String> enclosingContainers = new ArrayList<>();
        // The last name is skipped because it is this class directory itself.
        for (int i = 0; i < subpath.getNameCount() - 1; i++) {
            enclosingContainers.add(subpath.getName(i).toString());
        }

        SessionTestInfo info = new SessionTestInfo();
        info.setEnclosingContainers(enclosingContainers);
        info.setTestContainer(testClassDir.getFileName().toString());
        return info;
    }
    
    @Override
    public List<ITestClassInvocation> getEnclosingTestClassInvocations() throws IOException {
        SessionTestInfo testInfo = getSessionTestInfo();
        List<String> enclosingContainers = testInfo.getEnclosingContainers();
        if (enclosingContainers == null) {
            return null;
        }
        List<ITestClassInvocation> enclosingTestClassInvocations = new ArrayList<>();
        // Collects the container names in order, so each lookup is given the containers that come
        // before the current one at the time of the call.
        List<String> prevEnclosingContainer = new ArrayList<>();
        SessionTestInfo enclosingTestInfo;
        ITestClassInvocation testClassInvocation;
        for (String container : enclosingContainers) {
            enclosingTestInfo = new SessionTestInfo(container);
            enclosingTestInfo.setEnclosingContainers(prevEnclosingContainer);
            // The parent session resolves each prefix of the path back into a class invocation.
            testClassInvocation = getParent().getTestClassInvocation(enclosingTestInfo);
            enclosingTestClassInvocations.add(testClassInvocation);
            prevEnclosingContainer.add(container);
        }
        return enclosingTestClassInvocations;
    }
    
    private SuiteMetaData readMetaData() {
        return readJsonFile(SUITE_DOT_JSON, SuiteMetaData.class);
    }
    
    /**
     * A missing file returns null quietly, while unreadable JSON is logged and also returns null,
     * so callers see both cases as absent metadata.
     */
    private <T> T readJsonFile(String fileName, Class<T> clazz) {
        Path file = testClassDir.resolve(fileName);
        if (Files.isRegularFile(file)) {
            try {
                return FileWriterTask.OBJECT_MAPPER.readValue(file.toFile(), clazz);
            } catch (IOException e) {
                Logger.getLogger().error(String.format("Unable to process: %s", file.toString()), e);
                return null;
            }
        }
        return null;
    }

}
