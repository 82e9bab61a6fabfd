/*
 * Keeps the lines of a bounded number of files in memory and evicts the least recently used file
 * when a new one must be read. A bounded deque orders the files with the most recent at its head,
 * and a map holds each file's lines. getLines keeps the two in step: it moves a hit to the head,
 * drops the tail before a read when full, and adds an entry only after a successful read.
 */
package com.ellelia.xtest.cpp.filter.linesuppressions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Simple LRU-based cache of file lines. The lines can be used
 * for identifying suppressed violations.
 */
public class LRUFileCache {

    private int capacity;
    private Deque<File> files;
    private Map<File, List<String>> cache;

    public LRUFileCache(int capacity) {
        this.capacity = capacity;
        // The deque's bound equals capacity, so a capacity below one makes this constructor throw.
        this.files = new LinkedBlockingDeque<>(capacity);
        this.cache = new HashMap<>();
    }

    public int size() {
        return this.files.size();
    }

    File getTop() {
        return this.files.peek();
    }

    public List<String> getLines(File file) {
        return getLines(file, Charset.defaultCharset());
    }

    public List<String> getLines(File file, Charset cs) {
        if (this.files.contains(file)) {
            if (!this.files.peek().equals(file)) {
                this.files.remove(file);
                this.files.push(file);
            }
            Logger.getLogger().info("Retrieving cached contents of: " + file.getAbsolutePath());
            return this.cache.get(file);
        }
        // Evicting before the push keeps the full bounded deque from rejecting it; the tail is the
        // file touched longest ago.
        if (this.files.size() == this.capacity) {
            File old = this.files.removeLast();
            Logger.getLogger().info("Purging cached contents of: " + old.getAbsolutePath());
            this.cache.remove(old);
        }
        
        try (
            Stream<String> stream = Files.lines(file.toPath(), cs)
        ) {
            List<String> lines = stream.collect(Collectors.toList());
            
            this.files.push(file);
            this.cache.put(file, lines);
            
            Logger.getLogger().info("Caching contents of: " + file.getAbsolutePath());
            
            return lines;
        } catch (IOException ex) {
            Logger.getLogger().error("Unable to extract source lines for: " + file.getAbsolutePath(), ex);
            return Collections.<String>emptyList();
        }
    }
    
}
