package com.ellelia.xtest.flowanalysis.analyser;

/**
 * Analysis guidance for {@link FlowPath}.
 */
public final class UMethodAnalysisGuide {

  /**
   * Minimal possible penalty, which causes the {@link UMethodAnalysisGuide#shouldEnterMethod(int, FlowPath)}
   * method to always return <code>true</code>.
   */
  public static final int MIN_PENALTY = 0;

  /**
   * Maximum possible penalty, which causes the {@link UMethodAnalysisGuide#shouldEnterMethod(int, FlowPath)}
   * method to always return <code>false</code>.
   */
  public static final int MAX_PENALTY = Integer.MAX_VALUE;

  private UMethodAnalysisGuide() {}

  /**
   * Maps simulation guide into state penalty.
   * If simulation guide prohibits method simulation, the penalty is the maximum penalty,
   * and if simulation guide enables the method, the penalty is the minimum penalty.
   * @param bGuide simulation guide for method simulation.
   * @return state penalty which results from provided simulation guide.
   */
  public static int getPenalty(boolean bGuide) {
    return bGuide ? MIN_PENALTY : MAX_PENALTY;
  }

  /**
   * Decides if the method should be entered.
   * This decision is based on state penalty of analyzed path and provided penalty for the method which should be entered.
   * @param iPenalty penalty related to specific method.
   * @param path analyzed flow path.
   * @return <code>true</code> if the method penalty is minimal, or it is not maximal and does not exceed
   * the state penalty of the analyzed path.
   */
  public static boolean shouldEnterMethod(int iPenalty, FlowPath path) {
    // MIN_PENALTY always enters and MAX_PENALTY never does; otherwise the method is entered only
    // while its penalty does not exceed the path state penalty.
    return iPenalty == MIN_PENALTY ||
        ((iPenalty != MAX_PENALTY) && (iPenalty <= path.getState().getPenalty()));
  }

}
