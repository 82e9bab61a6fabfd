package com.ellelia.jtest.tia.ci.gradle.action;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.tasks.testing.Test;

/**
 * Action applied to every {@link Test} task of a project. Execution is synchronized so that only a
 * single project is configured at a time.
 */
public abstract class AbstractTestAction implements Action<Project> {

    /** {@inheritDoc} */
    @Override
    public synchronized void execute(Project project) {
        // Only tasks already registered at this point are visited; Test tasks added later are not
        // configured by this loop.
        for (Test test : project.getTasks().withType(Test.class)) {
            configure(test);
        }
    }

    /**
     * Configures task
     * @param test
     *            which will be configured
     */
    public abstract void configure(final Test test);

}
