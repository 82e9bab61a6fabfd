/*
 * Chainable AssertJ checks on a SourceViewModel, one for each property it exposes: display name,
 * file node, owning run, source availability, source content and table id. Each check fails fast
 * on a null model, compares the getter's result with the expected value and returns this for
 * further checks.
 */
package com.ellelia.findings.jenkins.coverage.api.metrics.source;

import com.ellelia.findings.jenkins.coverage.model.FileNode;

import hudson.model.Run;

import java.util.Objects;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.util.CheckReturnValue;

public class SourceViewModelAssert extends AbstractObjectAssert<SourceViewModelAssert, SourceViewModel> {

  public SourceViewModelAssert(SourceViewModel actual) {
    super(actual, SourceViewModelAssert.class);
  }

  @CheckReturnValue
  public static SourceViewModelAssert assertThat(SourceViewModel actual) {
    return new SourceViewModelAssert(actual);
  }

  public SourceViewModelAssert hasDisplayName(String displayName) {
    isNotNull();
    String assertjErrorMessage = "\nExpecting displayName of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    String actualDisplayName = actual.getDisplayName();
    // Objects.deepEquals treats two nulls as equal, so passing null asserts that the display name
    // is null; a failure message lists the model, the expected value and the actual value.
    if (!Objects.deepEquals(actualDisplayName, displayName)) {
      failWithMessage(assertjErrorMessage, actual, displayName, actualDisplayName);
    }
    return this;
  }

  public SourceViewModelAssert hasNode(FileNode node) {
    isNotNull();
    String assertjErrorMessage = "\nExpecting node of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    FileNode actualNode = actual.getNode();
    // FileNode values are compared with their equals method, so the result depends on how FileNode
    // defines equality rather than on identity.
    if (!Objects.deepEquals(actualNode, node)) {
      failWithMessage(assertjErrorMessage, actual, node, actualNode);
    }
    return this;
  }

  public SourceViewModelAssert hasOwner(Run owner) {
    isNotNull();
    String assertjErrorMessage = "\nExpecting owner of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    // Run is used as a raw type; the owner is compared by equals, with the same null handling as
    // the other property checks.
    Run actualOwner = actual.getOwner();
    if (!Objects.deepEquals(actualOwner, owner)) {
      failWithMessage(assertjErrorMessage, actual, owner, actualOwner);
    }
    return this;
  }

  /**
   * Exact opposite of isNotSourceFileAvailable; each reads actual.isSourceFileAvailable once and
   * fails on the other outcome.
   */
  public SourceViewModelAssert isSourceFileAvailable() {
    isNotNull();
    if (!actual.isSourceFileAvailable()) {
      failWithMessage("\nExpecting that actual SourceViewModel is source file available but is not.");
    }
    return this;
  }

  public SourceViewModelAssert isNotSourceFileAvailable() {
    isNotNull();
    if (actual.isSourceFileAvailable()) {
      failWithMessage("\nExpecting that actual SourceViewModel is not source file available but is.");
    }
    return this;
  }

  public SourceViewModelAssert hasSourceFileContent(String sourceFileContent) {
    isNotNull();
    String assertjErrorMessage = "\nExpecting sourceFileContent of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    String actualSourceFileContent = actual.getSourceFileContent();
    // The whole content string is compared, so any difference, even a single character, fails, and
    // the message prints both full texts.
    if (!Objects.deepEquals(actualSourceFileContent, sourceFileContent)) {
      failWithMessage(assertjErrorMessage, actual, sourceFileContent, actualSourceFileContent);
    }
    return this;
  }

  public SourceViewModelAssert hasTableId(String tableId) {
    isNotNull();
    String assertjErrorMessage = "\nExpecting tableId of:\n  <%s>\nto be:\n  <%s>\nbut was:\n  <%s>";
    String actualTableId = actual.getTableId();
    if (!Objects.deepEquals(actualTableId, tableId)) {
      failWithMessage(assertjErrorMessage, actual, tableId, actualTableId);
    }
    return this;
  }

}
