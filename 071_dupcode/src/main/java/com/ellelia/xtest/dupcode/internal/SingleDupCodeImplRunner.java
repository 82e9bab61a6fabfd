/*
 * Finds tokens that share a lookup ID and turns each group into duplicate-code errors for one
 * rule. run splits its progress into two equal halves. In the first half,
 * collectSingleTokenPattern scans the token stream and maps each lookup ID that occurs at least
 * twice to its token indices. In the second half, getSinglePatternDuplicatedCodeErrors splits each
 * group, filters out tokens that are invalid or have no token object or input, and keeps an error
 * only when it ends up with two or more entries. Interruption is rethrown from both halves; any
 * other exception is logged, and run then returns an empty array.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.dupcode.ITestableInputProvider;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.ISingleDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.util.FlagsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SingleDupCodeImplRunner {

  private final IDupCodeRule _rule;
  private final ITokenProvider _tokens;
  private final ITestableInputProvider _inputs;
  private final IParasoftServiceContext _context;

  public SingleDupCodeImplRunner(IDupCodeRule rule, ITokenProvider tokens, ITestableInputProvider inputs,
      IParasoftServiceContext context) {
    _rule = rule;
    _tokens = tokens;
    _inputs = inputs;
    _context = context;
  }

  /**
   * Returns the errors for one implementation, using the rule, token provider and inputs given to
   * the constructor.
   */
  public DupCodeError[] run(ISingleDupCodeImpl impl, IProgressMonitor progress) throws InterruptedException {

    // The task has 100 units, and each of the two phases below gets a 50-unit subtask.
    progress.startTask(100L);
    try {
      Map<Integer, List<Integer>> considerGroup = collectSingleTokenPattern(impl, progress.subTask(50L));
      // The resolved sorting mode goes into a comparator that every created error uses to order
      // its entries.
      String sSortingMode = VariablesResolverUtil.getResolvedProperty("dupcode.sorting.mode", _context); //$NON-NLS-1$
      DupCodeElementComparator elementComparator = new DupCodeElementComparator(sSortingMode, _context);
      List<DupCodeError> errors = getSinglePatternDuplicatedCodeErrors(impl, considerGroup, progress.subTask(50L), elementComparator);
      return errors.toArray(new DupCodeError[errors.size()]);
    } catch (InterruptedException ie) {
      throw ie;
    } catch (Exception exc) {
      Logger.getLogger().error(exc);
    } finally {
      progress.endTask();
    }
    // Reached only after a non-interrupt exception has been logged, so callers get a shared empty
    // array rather than null.
    return EMPTY_ERROR;
  }

  /**
   * Collects patterns whose duplication can be reported.
   * @param impl - implementation of DupCode
   * @param progress - progress monitor
   * @return map of lookup IDs to indices of tokens that share them
   */
  public Map<Integer, List<Integer>> collectSingleTokenPattern(ISingleDupCodeImpl impl, IProgressMonitor progress) {
    int originalFilesStartIndex = 0;
    Map<Integer, List<Integer>> singlePatternGroup = new HashMap<Integer, List<Integer>>();

    int size = _tokens.size();
    // Values are either an Integer, the only index seen so far for a key, or a List once a second
    // index appears, so keys that occur once never allocate a list.
    Map<Integer, Object> singleGroup = UCollection.createHashMap(size);
    String sMsg = NLS.bind(Messages.ANALYZING_CODE_PATTERNS, _rule.getId());
    // One tick per 100 tokens. For example, 250 tokens give 2 units, and ticks happen at indices
    // 200, 100 and 0.
    progress.startTask(sMsg, size / 100);
    try {
      // The scan runs backwards and inserts at the head, so each list ends up in ascending index
      // order. For key K at indices 3, 7 and 12: at 12 the value is Integer 12, at 7 it becomes
      // [7, 12], and at 3 it becomes [3, 7, 12].
      for (int tokenIndex = size - 1; tokenIndex >= 0; tokenIndex--) {
        if (tokenIndex % 100 == 0) {
          progress.tick();
        }

        long token = _tokens.getLightToken(tokenIndex);
        // End-of-file marker tokens are never grouped.
        if (!FlagsUtil.LightTokenFlags.isFlagSet(token, FlagsUtil.LightTokenFlags.END_OF_FILE)) {
          if (impl.considerDuplicate(token, tokenIndex)) {
            int key = impl.getLookupID(token);
            Object o = singleGroup.get(Integer.valueOf(key));
            if (o == null) {
              if (tokenIndex >= originalFilesStartIndex) {
                singleGroup.put(Integer.valueOf(key), Integer.valueOf(tokenIndex));
              }
            } else if (o instanceof Integer) {
              List<Integer> list = new ArrayList<Integer>();
              list.add(Integer.valueOf(tokenIndex));
              list.add((Integer) o);
              singleGroup.put(Integer.valueOf(key), list);
              // The same list object is put into both maps, so later head insertions made through
              // singleGroup also appear in the result. The result therefore holds only keys seen
              // at least twice.
              singlePatternGroup.put(Integer.valueOf(key), list);
            } else {
              List<Integer> list = (List<Integer>) o;
              list.add(0, Integer.valueOf(tokenIndex));
            }
          }
        }
      }
      return singlePatternGroup;
    } catch (Exception exc) {
      Logger.getLogger().error(exc);
    } finally {
      // Only the helper map is cleared. The lists it shared stay reachable through
      // singlePatternGroup.
      singleGroup.clear();
    }
    return singlePatternGroup;
  }

  /**
   * Cancellation is polled once every 500 groups rather than on every group.
   */
  private static final int NUMBER_PER_CHECK = 500;

  public List<DupCodeError> getSinglePatternDuplicatedCodeErrors(ISingleDupCodeImpl impl, Map<Integer, List<Integer>> single_group, IProgressMonitor progress,
      DupCodeElementComparator elementComparator) throws InterruptedException {

    // can throw InterruptedException
    if (progress.isCanceled()) {
      throw new InterruptedException();
    }

    List<DupCodeError> errors = new ArrayList<DupCodeError>();
    try {
      Collection<List<Integer>> values = single_group.values();
      String sMsg = NLS.bind(Messages.MATCHING_CODE_PATTERNS, _rule.getId());
      progress.startTask(sMsg, values.size());
      if (values.size() > 0) {
        int count = 0;
        for (Iterator<List<Integer>> iter = values.iterator(); iter.hasNext();) {
          progress.tick();
          List<Integer> elist = iter.next();
          // Each value of the map returned by DupCodeUtil becomes its own candidate error.
          Collection<List<Integer>> splitList = DupCodeUtil.splitTokenIndices(impl, elist).values();
          for (List<Integer> split : splitList) {
            // The error is created lazily on the first token that passes every check, so a split
            // with no usable tokens creates nothing.
            DupCodeError err = null;
            for (Integer index : split) {
              long lightToken = _tokens.getLightToken(index);
              if (!impl.isValidDuplication(lightToken, index)) {
                continue;
              }
              IDupCodeToken token = _tokens.get(index);
              if (token == null) {
                Logger.getLogger().warnTrace(MessageFormat.format("Token for index={0} was not found!", index)); //$NON-NLS-1$
                continue;
              }
              ISourceRange markPos = token.getPosition();
              IFileTestableInput input = DupCodeUtil.getInputSurely(token.getInputKey(), _inputs);
              if (input == null) {
                continue;
              }
              if (err == null) {
                err = DupCodeError.createDupCodeError(elementComparator);
              }

              err.addDupCode(_rule, token, token, input, markPos, impl.getChildViolationMessage(token));
            }

            // Add the error to the list if there at least two items in dupCodes
            // list after duplication analysis.
            if (err != null && err.getDupCodesSize() > 1) {
              err.computeErrorMessage(impl); // compute error message after err.addDupCode
              errors.add(err);
            }
          }

          // count is tested before it is incremented, so the checks happen after groups 0, 500,
          // 1000 and so on.
          if (((count % NUMBER_PER_CHECK) == 0) && progress.isCanceled()) {
            throw new InterruptedException();
          }
          ++count;
        }
      }
    } catch (InterruptedException ie) {
      throw ie;
    } catch (Exception exc) {
      Logger.getLogger().error(exc);
    } finally {
      progress.endTask();
    }

    return errors;
  }

  public ITokenProvider getTokenProvider() {
    return _tokens;
  }

  private static final DupCodeError[] EMPTY_ERROR = new DupCodeError[0];
}
