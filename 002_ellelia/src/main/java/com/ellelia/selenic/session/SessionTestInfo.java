/*
 * Names a test by package, enclosing containers, container and test name, and turns that into a
 * relative file-system path for storing its data. Each segment has any package prefix cut off and
 * is passed through FileUtil before use, and the package name is joined to the first segment with
 * a dot. createSessionTestInfo builds a container-level instance from a suite's chain of parents,
 * keeping this instance's package name.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.util.FileUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SessionTestInfo {
    private String testName;
    private String testContainer;
    private List<String> enclosingContainers;
    private String packageName;
    
    public SessionTestInfo() {
        this.testContainer = null;
        this.testName = null;
        this.packageName = null;
        this.enclosingContainers = Collections.emptyList();
    }
    
    /**
     * enclosingContainers and packageName stay null here; createPath treats a null container list
     * as empty.
     */
    public SessionTestInfo(String testContainer, String testName) {
        this.testContainer = testContainer;
        this.testName = testName;
    }

    public SessionTestInfo(String testContainer) {
        this.testContainer = testContainer;
    }
    
    public List<String> getEnclosingContainers() {
        return enclosingContainers;
    }

    public void setEnclosingContainers(List<String> enclosingContainers) {
        this.enclosingContainers = enclosingContainers;
    }

    public String getTestContainer() {
        return testContainer;
    }

    public void setTestContainer(String testContainer) {
        this.testContainer = testContainer;
    }
    
    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    /**
     * Example, for names that FileUtil leaves as they are: package "com.x", enclosing ["Outer"],
     * container "Inner" and test "t" give the segments Outer, Inner, t, a root of "com.x.Outer"
     * and the path com.x.Outer/Inner/t. Without a package, the root is just "Outer".
     */
    private Path createPath(boolean includeTestName) {
        List<String> segments = new ArrayList<>();
        if (enclosingContainers != null) {
            segments.addAll(enclosingContainers);
        }
        
        segments.add(testContainer);
        
        // A null test name is skipped, so toPath then returns the same path as toContainerPath.
        if (includeTestName) {
            if (testName != null) {
                segments.add(testName);
            }
        }
        
        List<String> sanitized = segments.stream().map(this::sanitize).collect(Collectors.toList());

        int size = sanitized.size();
        String root = (packageName == null || packageName.isEmpty()) ? sanitized.get(0) : packageName + "." + sanitized.get(0);
        // The first segment becomes the root, and the remaining ones become nested child names
        // beneath it.
        if (size > 1) {
            return Paths.get(root, sanitized.subList(1, size).toArray(new String[size - 1]));
        } else {
            return Paths.get(root);
        }
    }

    public Path toPath() {
        return createPath(true);
    }
    
    public Path toContainerPath() {
        return createPath(false);
    }

    public SessionTestInfo createSessionTestInfo(SuiteMetaData suiteMetaData) {
        SessionTestInfo info = new SessionTestInfo();
        info.setTestContainer(suiteMetaData.getName());
        
        List<String> containers = new ArrayList<>();
        // Each parent is inserted at index 0, so the list ends up outermost first: a suite C
        // inside B inside A gives [A, B].
        SuiteMetaData parent = suiteMetaData.getParent();
        while(parent != null) {
            containers.add(0, parent.getName());
            parent = parent.getParent();
        }
        info.setEnclosingContainers(containers);
        info.setPackageName(packageName);
        return info;
    }
    
    private String sanitize(String unsanitized) {
    	// Example: with package "com.x", "com.x.Outer" is cut from index 4 to "x.Outer", and the
    	// last dot-separated piece, "Outer", is kept.
    	if (packageName != null && !packageName.isEmpty() && unsanitized.startsWith(packageName)) {
			unsanitized = unsanitized.substring(packageName.length() - 1);
			String[] split = unsanitized.split("\\.");
			unsanitized = split[split.length - 1];
    	}
    	
        // The result is passed through FileUtil.sanitize, then FileUtil.trimFilename with "_" and
        // a limit of 255.
        return FileUtil.trimFilename(FileUtil.sanitize(unsanitized), "_", 255);
    }
    
}
