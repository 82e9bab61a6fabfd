/*
 * Reads the files recorded for one test action. They sit in one directory under a shared base
 * name, each with its own extension: JSON metadata, an HTML DOM snapshot, a stack trace and a PNG
 * screenshot. Every accessor builds its path through getPath, so the base name given by the
 * creating invocation is what ties these files together. A missing text file yields null rather
 * than an error, while metadata that cannot be parsed is rethrown as an IOException that names the
 * file.
 */
package com.ellelia.selenic.session.fs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.util.Pair;
import org.apache.commons.io.output.StringBuilderWriter;
import com.ellelia.selenic.util.StringUtil;
import org.apache.commons.io.output.WriterOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileSystemTestAction implements ITestAction {
    
    private final int id;
    private final Path parentDir;
    private final String fileName;
    private final FileSystemTestInvocation parent;
    
    FileSystemTestAction(int id, Path parentDir, String fileName, FileSystemTestInvocation parent) {
        this.id = id;
        this.parentDir = parentDir;
        this.fileName = fileName;
        this.parent = parent;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public MetaData getMetaData() throws IOException {
        // The invocation creates actions from their .json files, so this metadata file is expected
        // to exist for any listed action.
        Path jsonFile = getPath(".json");
        try {
            return FileWriterTask.OBJECT_MAPPER.readValue(jsonFile.toFile(), MetaData.class);
        } catch (JsonProcessingException e) {
            // Parse failures are wrapped so callers only handle IOException; a missing file
            // surfaces as the mapper's own IOException.
            throw new IOException(String.format("Unable to process: %s", jsonFile.toString()), e);
        }
    }
    
    @Override
    public boolean hasDom() {
        return Files.isRegularFile(getPath(".html"));
    }

    @Override
    public String getDom() throws IOException {
        return readFile(".html");
    }
    
    @Override
    public Pair<String, String> getDomWithDigest() throws IOException {
        return readFileWithDigest(".html");
    }

    @Override
    public String getStackTrace() throws IOException {
        return readFile(".stacktrace.txt");
    }

    @Override
    public String toString() {
        try {
            // Rebuilds the display name from the id and the metadata using FileWriterTask's
            // naming; if the metadata can't be read, the error is logged and Object's default
            // string is returned instead.
            return FileWriterTask.createFileName(id, getMetaData());
        } catch (IOException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to read meta data", e);
            return super.toString();
        }
    }

    @Override
    public File getScreenshotFile() {
        Path path = getPath(".png");
        if (Files.exists(path)) {
            return path.toFile();
        } else {
            // Null tells callers that no screenshot was recorded for this action.
            return null;
        }
    }
    
    @Override
    public FileSystemTestInvocation getParent() {
        return parent;
    }
    
    private String readFile(String extension) throws IOException {
        Path file = getPath(extension);
        if (Files.isRegularFile(file)) {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        }
        // Null when the file is absent or is not a regular file, for example a directory.
        return null;
    }
    
    private Pair<String, String> readFileWithDigest(String extension) throws IOException {
        Path file = getPath(".html");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // Bytes flow from the file through DigestOutputStream, which hashes the raw bytes, into
        // WriterOutputStream, which decodes them as UTF-8 into the builder, so one read yields
        // both the hash and the text.
        try (StringBuilderWriter sbw = new StringBuilderWriter()) {
            // the streams are closed first so all decoded text reaches the writer
            try (WriterOutputStream wos = new WriterOutputStream(sbw, StandardCharsets.UTF_8);
                    DigestOutputStream dos = new DigestOutputStream(wos, md)) {
                Files.copy(file, dos);
            }
            // First element is the hex SHA-256 of the file's bytes, second is the decoded text.
            return Pair.create(StringUtil.getHexString(md.digest()), sbw.toString());
        }
    }
    
    private Path getPath(String extension) {
        // For example, base name "step" with ".stacktrace.txt" resolves to
        // parentDir/step.stacktrace.txt.
        return parentDir.resolve(fileName + extension);
    }

}
