package com.ellelia.findings.jenkins.coverage.api.metrics.steps;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

/**
 * {@link FileChangesProcessor} specific assertions.
 */
@SuppressWarnings({"rawtypes"})

public class FileChangesProcessorAssert extends AbstractObjectAssert<FileChangesProcessorAssert, FileChangesProcessor> {

  /**
   * Creates a new <code>{@link FileChangesProcessorAssert}</code> to make assertions on actual FileChangesProcessor.
   * @param actual the FileChangesProcessor we want to make assertions on.
   */
  public FileChangesProcessorAssert(FileChangesProcessor actual) {
    // Passing the concrete class lets inherited AbstractObjectAssert checks return this type. This
    // class declares no field-specific assertions of its own.
    super(actual, FileChangesProcessorAssert.class);
  }

  /**
   * An entry point for FileChangesProcessorAssert to follow AssertJ standard <code>assertThat()</code> statements.<br>
   * With a static import, one can write directly: <code>assertThat(myFileChangesProcessor)</code> and get specific assertion with code completion.
   * @param actual the FileChangesProcessor we want to make assertions on.
   * @return a new <code>{@link FileChangesProcessorAssert}</code>
   */
  @CheckReturnValue
  public static FileChangesProcessorAssert assertThat(FileChangesProcessor actual) {
    // Every call builds a fresh assertion on the given processor.
    return new FileChangesProcessorAssert(actual);
  }

}
