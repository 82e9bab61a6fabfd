package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.scope.api.IScopeResult;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Grouping iterator used by postprocessors to distribute groups. Results on the same input are
 * put into one group, while scope results are grouped by the parent directory of their input.
 * 
 */
public class PostProcessorGroupingIterator extends GroupingIterator<IResult> {

  private static final String EOF_ATTR = "EOF";

  /**
   * Creates a grouping iterator.
   * 
   * @param source The source iterator which will be used to retrieve elements.
   */
  public PostProcessorGroupingIterator(Iterator<IResult> source) {
    super(source);
  }

  @Override
  protected boolean isReady(List<IResult> group) {
    // The group is assumed non-empty; its last element decides.
    int size = group.size();
    IResult last = group.get(size - 1);
    // first step - check if found EOF marker
    if (last instanceof IAttributedResult) {
      // The marker is set by isAccepted when the following result belongs elsewhere. Its presence
      // alone closes the group, whatever its value, and it stays on the result.
      String isEOF = ((IAttributedResult) last).getAttribute(EOF_ATTR);
      if (isEOF != null) {
        return true;
      }
    }
    // second step check by group results
    return super.isReady(group);
  }

  @Override
  protected boolean isAccepted(List<IResult> group, IResult next) {
    int size = group.size();
    IResult last = group.get(size - 1);
    boolean bSameFile = isSameGroup(last, next);
    // the next result starts a new group, mark the end of the current one
    if (!bSameFile && last instanceof IAttributedResult) {
      ((IAttributedResult) last).addAttribute(EOF_ATTR, Boolean.TRUE.toString());
    }
    return bSameFile;
  }

  /**
   * Check is both results belong to the same group for postprocessing.
   * 
   * @param result1 The first processed result.
   * @param result2 The second processed result.
   * @return <code>true</code> if both results belong to the same group.
   */
  private static boolean isSameGroup(IResult result1, IResult result2) {
    if (!isClassCompatible(result1, result2)) {
      return false;
    }
    String key1, key2;
    // isClassCompatible has already ensured both are scope results when result2 is one, so the
    // casts cannot fail.
    if (result2 instanceof IScopeResult) {
      key1 = getParentDir((IScopeResult) result1);
      key2 = getParentDir((IScopeResult) result2);
    } else {
      key1 = getInputName(result1);
      key2 = getInputName(result2);
    }
    // Null keys compare equal, so results without an input group together.
    return UObject.equals(key1, key2);
  }

  /**
   * Gets the name of the input.
   */
  private static String getInputName(IResult result) {
    ITestableInput input = ResultLocationUtil.getTestableInput(result);
    return input != null ? input.getName() : null;
  }

  /**
   * Gets the parent directory of the file of the result's input, or the input name if the input
   * has no file.
   */
  private static String getParentDir(IScopeResult result) {
    ITestableInput input = result.getInput();
    File file = TestableInputUtil.getFile(input);
    // Scope results are grouped by directory; an input with no file falls back to its name.
    return file != null ? file.getParent() : input.getName();
  }

  /**
   * Check is both results can be in the same group. Violations are only grouped with violations,
   * scope results with scope results, and any other results only with results of the same class,
   * so that every type of result will be in separate group.
   */
  private static boolean isClassCompatible(IResult result1, IResult result2) {
    if (result1 instanceof IViolation) {
      return result2 instanceof IViolation;
    }
    if (result1 instanceof IScopeResult) {
      return result2 instanceof IScopeResult;
    }
    // Other results need the exact same runtime class; subclasses are not grouped with their
    // parent class.
    return result1.getClass().equals(result2.getClass());
  }
}
