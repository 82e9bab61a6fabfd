/*
 * Represents one test's directory, where each .json file other than test.json marks one recorded
 * action. Actions are sorted with ActionFileNameComparator and numbered from 1 in that order.
 * getAction and getActions use the same filter and sort, so an id from one matches the other.
 * test.json holds the test metadata, timing included, and a file named errorCausedBy holds an
 * Integer read as JSON.
 */
package com.ellelia.selenic.session.fs;

import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TimeMetaData;
import com.ellelia.selenic.util.CachingSupplier;
import com.ellelia.selenic.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileSystemTestInvocation implements ITestInvocation {
    
    private static final String DOT_JSON = ".json";
    protected static final String ERROR_CAUSED_BY = "errorCausedBy";
    protected static final String TEST_DOT_JSON = "test.json";
    /**
     * For example, "a.json" passes, while "test.json" and "a.html" are rejected.
     */
    protected static final Predicate<Path> PATH_FILTER = path -> {
        String name = path.getFileName().toString();
        return !name.equals(TEST_DOT_JSON) && name.endsWith(DOT_JSON);
    };

    private final Path testDir;
    private final FileSystemTestClassInvocation parent;
    private final CachingSupplier<TestMetaData> metaDataSupplier = new CachingSupplier<>(this::readMetaData);

    FileSystemTestInvocation(Path testDir, FileSystemTestClassInvocation parent) {
        super();
        this.testDir = testDir;
        this.parent = parent;
    }

    @Override
    public String getTestName() {
        TestMetaData metaData = metaDataSupplier.get();
        return metaData != null ? metaData.getName() : testDir.getFileName().toString();
    }

    @Override
    public FileSystemTestAction getAction(int id) throws IOException {
        // Ids are 1-based: skip(id - 1) then findFirst, so id 3 skips the first two sorted files;
        // an id past the end gives null.
        try (Stream<Path> paths = Files.list(testDir)) {
            return paths
                    .filter(PATH_FILTER)
                    .sorted(ActionFileNameComparator.getInstance())
                    .skip(id - 1)
                    .findFirst()
                    .map(path -> mapPath(id, path))
                    .orElse(null);
        }
    }
    
    @Override
    public List<ITestAction> getActions() throws IOException {
        try (Stream<Path> paths = Files.list(testDir)) {
            // A one-element array acts as a mutable counter inside the lambda; because sorting
            // comes before mapping, ids follow comparator order.
            int[] id = { 1 };
            return paths.filter(PATH_FILTER)
                .sorted(ActionFileNameComparator.getInstance())
                .map(path -> mapPath(id[0]++, path))
                .collect(Collectors.toList());
        }
    }
    
    private FileSystemTestAction mapPath(int id, Path path) {
        // Dropping the extension leaves the base name, from which the action resolves its sibling
        // .json, .html and .png files.
        return new FileSystemTestAction(id, testDir, FileUtil.getNoExtensionName(path.getFileName().toString()), this);
    }
    
    @Override
    public Integer errorCausedBy() throws IOException {
        // This file name has no .json extension; when it is absent or unparseable, the result is
        // null.
        return readJsonFile(ERROR_CAUSED_BY, Integer.class);
    }
    
    @Override
    public FileSystemTestClassInvocation getParent() {
        return parent;
    }

    @Override
    public TestMetaData getTestMetaData() {
        return metaDataSupplier.get();
    }

    @Override
    public TimeMetaData getTimeMetaData() {
        TestMetaData metadata = getTestMetaData();
        if (metadata != null) {
            // Null when test.json is missing or could not be parsed.
            return metadata.getTimeMetaData();
        } else {
            return null;
        }
    }
    
    private TestMetaData readMetaData() {
        return readJsonFile(TEST_DOT_JSON, TestMetaData.class);
    }
    
    private <T> T readJsonFile(String fileName, Class<T> clazz) {
        // Same lookup as the class-level reader, resolved against this test's directory.
        Path file = testDir.resolve(fileName);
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
