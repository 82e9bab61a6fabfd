/*
 * Holds one test action's data in memory: a fixed id, metadata and parent invocation, plus a DOM
 * snapshot and a stack trace that can be set after construction. getDomWithDigest pairs the DOM
 * with a hex SHA-256 digest, which it recomputes on every call.
 */
package com.ellelia.selenic.session.inmemory;

import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.util.Pair;
import com.ellelia.selenic.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InMemoryTestAction implements ITestAction {
    
    private final MetaData metaData;
    private final int id;
    private final ITestInvocation parent;
    /**
     * Null until setDom is called; hasDom and getDomWithDigest both depend on this null check.
     */
    private String dom;
    private String stackTrace;
    
    public InMemoryTestAction(int id, MetaData metaData, ITestInvocation parent) {
        this.id = id;
        this.metaData = metaData;
        this.parent = parent;
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public MetaData getMetaData() {
        return metaData;
    }
    
    @Override
    public boolean hasDom() {
        return dom != null;
    }
    
    @Override
    public String getDom() {
        return dom;
    }
    
    @Override
    public Pair<String, String> getDomWithDigest() throws IOException {
        // With no DOM the result is a null pair, not a digest of empty text, so callers must check
        // for null.
        if (dom == null) {
            return null;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped because the interface method declares only IOException; every standard Java
            // platform must provide SHA-256, so this is not expected in practice.
            throw new IOException(e);
        }
        // The digest covers the UTF-8 bytes, so equal DOM strings always give equal first
        // elements; the pair is (digest, dom).
        return Pair.create(StringUtil.getHexString(md.digest(dom.getBytes(StandardCharsets.UTF_8))), dom);
    }
    
    public void setDom(String dom) {
        this.dom = dom;
    }
    
    @Override
    public String getStackTrace() throws IOException {
        return stackTrace;
    }
    
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
    
    @Override
    public ITestInvocation getParent() {
        return parent;
    }
    
    @Override
    public File getScreenshotFile() {
        return null;
    }
    
}
