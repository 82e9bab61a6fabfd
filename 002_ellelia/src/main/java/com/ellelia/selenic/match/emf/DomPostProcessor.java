/*
 * A post-match step for EMF Compare on DOM models. It walks every match, and where both sides of a
 * matched element pair each have exactly one child element still lacking a counterpart, it pairs
 * those two children. A stack is seeded with the top-level matches, and the submatches of each
 * processed match are added to it; a newly formed child match is pushed so its own children get
 * the same treatment. The other hooks do nothing.
 */
package com.ellelia.selenic.match.emf;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.postprocessor.IPostProcessor;
import org.eclipse.emf.ecore.EObject;

public class DomPostProcessor implements IPostProcessor {

  @Override
  public void postMatch(Comparison comparison, Monitor monitor) {

    org.slf4j.Logger logger = Logger.getLogger();
    boolean isDebugEnabled = logger.isDebugEnabled();

    Deque<Match> stack = new ArrayDeque<>();
    stack.addAll(comparison.getMatches());

    while (!stack.isEmpty()) {
      Match match = stack.pop();
      EObject left = match.getLeft();
      EObject right = match.getRight();

      // One-sided matches are additions or deletions and are not paired, but their submatches are
      // still traversed below.
      if (left != null && right != null) {

        if (DomMetaModel.isElement(left) && DomMetaModel.isElement(right)) {

          EObject leftChildToMatch =
            getSingleUnmatchedChildElement(comparison, left, true);
          EObject rightChildToMatch =
            getSingleUnmatchedChildElement(comparison, right, false);

          if (leftChildToMatch != null && rightChildToMatch != null) {
            Match leftChildMatch = comparison.getMatch(leftChildToMatch);
            Match rightChildMatch = comparison.getMatch(rightChildToMatch);

            // Both children must already have their own Match entries, which resetMatch receives.
            if (leftChildMatch != null && rightChildMatch != null) {
              if (isDebugEnabled) {
                logger.debug("matching \"{}\" with \"{}\"",
                             DomMetaModel.getTagName(leftChildToMatch),
                             DomMetaModel.getTagName(rightChildToMatch));
              }

              EmfCompareUtil.resetMatch(comparison,
                                        leftChildMatch,
                                        rightChildMatch,
                                        rightChildToMatch);
              // push puts the new match at the head, so it is handled next, whereas addAll appends
              // at the tail.
              stack.push(leftChildMatch);
            }
          }
        }
      }

      stack.addAll(match.getSubmatches());
    }
  }

  /**
   * Returns the only element child with no partner on the other side, or null when there are none
   * or two or more; text and attribute children are ignored. For example, children A (matched), B
   * (unmatched) and a text node give B, while unmatched B and C give null.
   */
  private static EObject getSingleUnmatchedChildElement(Comparison comparison,
                                                        EObject parent,
                                                        boolean isLeft) {

    EObject ret = null;
    List<EObject> children = parent.eContents();

    for (EObject child : children) {
      if (DomMetaModel.isElement(child)) {

        // Skip children already matched with a node on the other side.
        Match match = comparison.getMatch(child);

        if (match != null &&
          ((isLeft) ? match.getRight() : match.getLeft()) != null) {
          continue;
        }

        if (ret == null) {
          ret = child;
        } else {
          return null;
        }
      }
    }

    return ret;
  }


  @Override
  public void postDiff(Comparison comparison, Monitor monitor) {}

  @Override
  public void postRequirements(Comparison comparison, Monitor monitor) {}

  @Override
  public void postEquivalences(Comparison comparison, Monitor monitor) {}

  @Override
  public void postConflicts(Comparison comparison, Monitor monitor) {}

  @Override
  public void postComparison(Comparison comparison, Monitor monitor) {}
}
