/*
 * Gradle plugin for the root project that adds an affectedTests task and an ignoreFailures task.
 * Both are ordered after whichever of compileTestJava, processResources and compileJava exist in
 * the root project. affectedTests gets a static CommonTaskContainer that holds the test filtering
 * action, and a buildFinished listener clears it. Once the task graph is ready and contains
 * :affectedTests, every Test task in every project is made to depend on affectedTests.
 */
package com.ellelia.jtest.tia.ci.gradle;

import com.ellelia.jtest.tia.ci.gradle.task.AffectedTestsTask;
import com.ellelia.jtest.tia.ci.gradle.task.IgnoreFailuresTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.execution.TaskExecutionGraph;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.TaskCollection;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.testing.Test;

/**
 * Main gradle plugin which create all necessary tasks and provide necessary environment for other tasks.
 */
public class TIAPlugin implements Plugin<Project> {
    private static final Logger BUILD_LOGGER = Logging.getLogger(TIAPlugin.class);

    /**
     * Candidate predecessor tasks. Only names found in the root project are passed to the new
     * tasks.
     */
    private static final List<String> MUST_RUN_AFTER = Arrays.asList(new String[]{
            "compileTestJava",
            "processResources",
            "compileJava"
    });

    /**
     * Static, so it lives longer than one build within the same class loader. Resetting it in
     * buildFinished keeps one build's filtering action from carrying over into the next.
     */
    private static final CommonTaskContainer COMMON_TASK_CONTAINER = new CommonTaskContainer();

    /**
     * Creates the 'affectedTests' and 'ignoreFailures' tasks in the root project.
     * When 'affectedTests' is scheduled, test tasks of all projects are made dependent on it.
     * The shared test filtering action is cleared when the build finishes.
     *
     * @param rootProject gradle root project
     */
    @Override
    public void apply(Project rootProject) {
        BUILD_LOGGER.debug("TIA-GRADLE: TIA plugin is applied for '" + rootProject.getName() + "' project!");

        // Sized for the case where all three candidates exist.
        List<String> mustRunAfter = new ArrayList<String>(MUST_RUN_AFTER.size());
        TaskContainer taskContainer = rootProject.getTasks();
        for (String sTaskName : MUST_RUN_AFTER) {
            Task task = null;
            try {
                // Gradle's getByName throws UnknownTaskException rather than returning null.
                // Missing names therefore reach the catch block, where they are logged and left
                // out.
                task = taskContainer.getByName(sTaskName);
                if (task != null) {
                    mustRunAfter.add(sTaskName);
                }
            }
            catch (UnknownTaskException e) {
                BUILD_LOGGER.debug("TIA-GRADLE: Task with name " + sTaskName + " not found in root project '" + rootProject.getName() + "'. It is removed from dependent projects list.");
            }
        }

        // Gradle's create fails if a task of that name already exists, so this plugin can be
        // applied only once per root project.
        AffectedTestsTask affectedTask = rootProject.getTasks().create("affectedTests", AffectedTestsTask.class);
        affectedTask.setMustRunAfter(mustRunAfter);
        // Only affectedTests receives the shared container. ignoreFailures gets just the ordering
        // list.
        affectedTask.setCommonContainer(COMMON_TASK_CONTAINER);

        IgnoreFailuresTask ignoreFailuresTask = rootProject.getTasks().create("ignoreFailures", IgnoreFailuresTask.class);
        ignoreFailuresTask.setMustRunAfter(mustRunAfter);

        // Runs after every build, whether it succeeds or fails, and empties the container.
        rootProject.getGradle().buildFinished(new Action<BuildResult>() {
            @Override
            public void execute(BuildResult buildResult) {
                COMMON_TASK_CONTAINER.reset();
                BUILD_LOGGER.debug("TIA-GRADLE: Filtering action container is cleared!");
            }
        });

        rootProject.getGradle().getTaskGraph().whenReady(new Action<TaskExecutionGraph>() {
            @Override
            public void execute(TaskExecutionGraph taskExecutionGraph) {
                // Path of the task created above in the root project. Builds that do not request
                // it leave test tasks unchanged.
                if (taskExecutionGraph.hasTask(":affectedTests")) {
                    // allprojects visits the root project as well as every subproject.
                    rootProject.allprojects(new Action<Project>() {
                        @Override
                        public void execute(Project subProject) {
                            TaskCollection<Test> tests = subProject.getTasks().withType(Test.class);
                            tests.forEach(testTask -> {
                                testTask.dependsOn(affectedTask);
                            });
                        }
                    });
                }
            }
        });
    }
}
