package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IGroupDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.TestableInputKey;
import com.ellelia.xtest.dupcode.internal.Match.MatchCode;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Finds chains of matching tokens, verifies overlapping conditions and match attributes to 
 * eventually provide information which parts of given test input shall be marked as code duplications. 
 */
public class DupCodeMatcherHandler {

  private static final int CHAIN_LENGTH_LIMIT = 100;
  private static final int CHAINS_WITH_INDEX_LIMIT = 100;

  private final IGroupDupCodeImpl _groupImpl; //user-defined object with match verification methods
  private final String _sRuleId; //context for error messages
  private final IParasoftServiceContext _context; //context for error collection infrastructure

  private final int _min;
  private Map<String/* marks group id*/, Map<MatchCode, Match>/* matches from that group */> _startMaps = null;
  private Map<String/* marks group id */, List<DupesChain>/*matching chains) */> _duptokensChainMaps = null;

  /**
   * Constructor for DupCodeMatcherHandler.
   * @param min int. Minimum number of tokens in a duplicate.
   * @param sRuleId String. Rule ID context. 
   * @param groupImplementation IGroupDupCodeImpl.
   * @param context IParasoftServiceContext.
   */
  public DupCodeMatcherHandler(
    int min,
    String sRuleId,
    IGroupDupCodeImpl groupImplementation,
    IParasoftServiceContext context) {

    _min = min;
    _sRuleId = sRuleId;
    _groupImpl = groupImplementation;
    _context = context;

    _duptokensChainMaps = new HashMap<>();

  }

  public void collectMatchCandidates(
    List<Integer> tokenIndices,
    ITokenProvider tokenProvider,
    IProgressMonitor progressMonitor) {

    //candidates are duplicates consisting of at least _min tokens.

    Map<String, List<Integer>> markGroups = DupCodeUtil.splitTokenIndices(_groupImpl, tokenIndices);
    progressMonitor.startTask(markGroups.size() * 100L);

    try {
      for (Entry<String, List<Integer>> marksGroupMapEntry : markGroups.entrySet()) {

        String sMarksGroupId = marksGroupMapEntry.getKey();
        List<Integer> marks = marksGroupMapEntry.getValue();

        processMarksGroup(sMarksGroupId, marks, tokenProvider, progressMonitor.subTask(100L));

      }
    }
    finally {
      progressMonitor.endTask();
    }

  }

  private void processMarksGroup(
    String sMarksGroupId,
    List<Integer> marks,
    ITokenProvider tokenProvider,
    IProgressMonitor subProgressMonitor) {

    int markSize = marks.size();

    subProgressMonitor.startTask(markSize);
    try {
      // Pairs are taken only forward (j > i), so each unordered pair of marks is compared once; a
      // group of one or zero marks does no work.
      for (int i = 0; i < markSize - 1; i++) {

        subProgressMonitor.tick();

        IDupCodeToken token1 = tokenProvider.get(marks.get(i));
        if (null == token1) {
          String sMsg = MessageFormat.format("Got null token for index {0}", marks.get(i));
          Logger.getLogger().warnTrace(sMsg);
          continue;
        }

        for (int j = i + 1; j < markSize; j++) {

          IDupCodeToken token2 = tokenProvider.get(marks.get(j));
          if (null == token2) {
            String sMsg = MessageFormat.format("Got null token for index{0}", marks.get(j));
            Logger.getLogger().warnTrace(sMsg);
            continue;
          }

          // Marks are assumed to be in ascending index order, so diff is normally negative and
          // -diff is the distance between the two starts.
          int diff = token1.getIndex() - token2.getIndex();
          // Two marks closer than _min tokens would overlap before a match of minimum length could
          // complete, so the pair is skipped without calling the group implementation.
          if (-diff < _min) { //duplicate cannot consist of less than min tokens
            continue;
          }

          int dupes = _groupImpl.countDuplicateTokens(token1, token2);

          // (diff + dupes) < 1 keeps only matches that end no later than the second mark begins.
          // Example: indices 10 and 25 give diff -15, so dupes of 15 or fewer pass and 16 is
          // rejected.
          if (_groupImpl.acceptMatch(token1, token2, dupes, _min) && (diff + dupes) < 1) {

            //here we know regarding token1 and token2 that their overlap contains dupes amount of tokens and their indexes are within sane range.   

            boolean bContinue = storeCachedMatch(sMarksGroupId, token1, token2, dupes);
            if (!bContinue) {

              TestableInputKey inputKey = token1.getInputKey();

              StringBuilder breakComment = new StringBuilder();
              breakComment.append("Breaking computation of candidates for duplication in "); //No I18N
              breakComment.append(inputKey.toString());
              breakComment.append(", base token: "); //No I18N
              breakComment.append(token1.getText());
              breakComment.append(" on index "); //No I18N
              breakComment.append(token1.getIndex());
              breakComment.append(", already found satisfying amount."); //No I18N

              Logger.getLogger().warn(breakComment.toString());

              // Returning here drops every remaining pair in this group only; other groups are
              // still processed by the caller.
              return; //no further scanning of this group required
            }
          }
        }

      }
    }
    finally {
      subProgressMonitor.endTask();
    }
  }

  /** 
   * Selects all candidates for duplication previously collected with.
   * @see #collectMatchCandidates(List, ITokenProvider, IProgressMonitor)
   * */
  public void selectCandidates() {

    // _startMaps is rebuilt here and read by getMatches, so getMatches must run after
    // selectCandidates.
    _startMaps = new HashMap<>();

    //start broken chain elimination process ...

    eliminateOverlappingMatches();

    // After this call, storeCachedMatch would throw NullPointerException, so candidates cannot be
    // collected again on the same instance.
    _duptokensChainMaps = null; //reset that for free memory required for other processing phases.

  }

  /** 
   * Returns list of selected candidates for duplications.
   * @return list of candidate matches sorted accordingly to their reference.
   * @see Match#Match(int, Collection)
   * @see #selectCandidates
   * */
  public List<Match> getMatches() {

    List<Match> totalCachedMatchList = new ArrayList<>();
    // getMatches sets _startMaps to null, so each selectCandidates call supports only one
    // getMatches call.
    Iterator<Map<MatchCode, Match>> valueIter = _startMaps.values().iterator();

    while (valueIter.hasNext()) {
      Map<MatchCode, Match> startMap = valueIter.next();
      List<Match> matchList = new ArrayList<>(startMap.values());

      // Matches are sorted by their natural order, and the loop below walks from the end to merge
      // neighbours that have the same token count.
      Collections.sort(matchList);
      Set<MatchCode> matchSet = new HashSet<>();

      // Merging removes the element at i - 2 and decrements i, so i always points just past
      // cachedMatch1, which stays at index i - 2 after each removal.
      for (int i = matchList.size(); i > 1; i--) {

        Match cachedMatch1 = matchList.get(i - 1);

        Set<IDupCodeToken> markSet = cachedMatch1.getMarkSet();
        Iterator<IDupCodeToken> markSetIterator = markSet.iterator();
        // This takes any element of the mark set. Sets built by doEliminate are assumed to be
        // non-empty.
        IDupCodeToken mark1 = markSetIterator.next();

        matchSet.clear();
        matchSet.add(cachedMatch1.getMatchCode());
        for (int j = i - 1; j > 0; j--) {
          Match cachedMatch2 = matchList.get(j - 1);

          if (cachedMatch1.getTokenCount() != cachedMatch2.getTokenCount()) {
            break;
          }

          IDupCodeToken mark2 = null;

          Iterator<IDupCodeToken> iter = cachedMatch2.getMarkSet().iterator();

          // Picks the first mark of cachedMatch2 that differs from mark1. If every mark equals
          // mark1, mark2 ends up as the last mark checked.
          while (iter.hasNext()) {
            mark2 = iter.next();
            if (!mark2.equals(mark1)) {
              break;
            }
          }

          int dupes = _groupImpl.countDuplicateTokens(mark1, mark2);

          // Merging happens only when mark1 and mark2 repeat over at least the whole match length.
          if (dupes < cachedMatch1.getTokenCount()) {
            break;
          }

          matchSet.add(cachedMatch2.getMatchCode());
          cachedMatch1.getMarkSet().addAll(cachedMatch2.getMarkSet());
          matchList.remove(i - 2);
          i--;

        }

        // A set with more than one code means several matches were merged into cachedMatch1. Its
        // marks are then pruned, but never below two.
        if (matchSet.size() != 1) {

          Set<IDupCodeToken> pruned = cachedMatch1.getMarkSet();

          // We try to cut off as many tokens as possible from the set of duplicated tokens
          // We can't really cut off all but it makes no sense to consider every single possible match for every single token.
          // This would bump number of duplications and would create a mess in duplications detection view.
          boolean done = false;

          List<IDupCodeToken> sortedMarks = new ArrayList<>(cachedMatch1.getMarkSet());
          Collections.sort(sortedMarks);

          int list_size = sortedMarks.size();

          for (int outer = 0; outer < list_size - 1 && !done; outer++)
            for (int inner = outer + 1; inner < list_size && !done; inner++) {

              IDupCodeToken cmark1 = sortedMarks.get(outer);
              IDupCodeToken cmark2 = sortedMarks.get(inner);

              MatchCode cachedMatchCode = new MatchCode();
              cachedMatchCode.setFirstIndex(cmark1.getIndex());
              cachedMatchCode.setSecondIndex(cmark2.getIndex());

              // A pair of marks that was never an actual match drops its later mark. Pruning stops
              // once exactly two marks remain.
              if (!matchSet.contains(cachedMatchCode)) {
                if (pruned.size() > 2) {
                  pruned.remove(cmark2);
                }

                if (pruned.size() == 2) {
                  done = true;
                }
              }
            }

        }

      }

      totalCachedMatchList.addAll(matchList);

    }

    _startMaps = null;

    Collections.sort(totalCachedMatchList);

    return totalCachedMatchList;

  }

  /**
   * Stores the match of both tokens in the chain of the same dupes count.
   * @param sMarksGroupId
   * @param mark1
   * @param mark2
   * @param chainLength
   * @return true if storing chains can be performed more, false if a chain limit was exceeded.
   */
  private boolean storeCachedMatch(String sMarksGroupId, IDupCodeToken mark1, IDupCodeToken mark2, int chainLength) {

    // Chains are kept per marks group, so the limits below apply within one group.
    List<DupesChain> dupesChains = _duptokensChainMaps.get(sMarksGroupId); //get all chain for group
    if (null == dupesChains) { //no such group
      dupesChains = new ArrayList<>();
      _duptokensChainMaps.put(sMarksGroupId, dupesChains);
    }

    DupesChain theseTokensChain = null;
    int chainsContainingMark = 0;

    //looking for same type chain (equal amount of dupes) for candidate
    for (DupesChain chain : dupesChains) {

      // chainsContainingMark counts every chain touching either mark, whatever its length. Only a
      // chain of the same length is reused.
      if (chain.contains(mark1) || chain.contains(mark2)) { //one per for counting purposes
        chainsContainingMark++;
        if (chain.getDupTokensCount() == chainLength) { //length equals
          theseTokensChain = chain;
        }
      }
    }

    //there was no chain of the same type.
    if (theseTokensChain == null) {
      theseTokensChain = new DupesChain(chainLength);
      dupesChains.add(theseTokensChain);
    }

    // Marks that overlap ones already in the chain are ignored silently, so the chain length may
    // not grow.
    theseTokensChain.add(mark1, mark2);

    // The pair has already been added when a limit triggers, and returning false stops scanning
    // the whole group.
    if (chainsContainingMark > CHAINS_WITH_INDEX_LIMIT) {

      reportSetupProblem();

      StringBuilder sb = new StringBuilder();
      sb.append("Reached limit for chains containing specific mark. "); //No I18N
      sb.append("Index 1 ");//No I18N
      sb.append(mark1.getIndex());
      sb.append(", index2 ");//No I18N
      sb.append(mark2.getIndex());

      Logger.getLogger().info(sb.toString());
      return false;
    }

    if (theseTokensChain.getChainLength() > CHAIN_LENGTH_LIMIT) {

      reportSetupProblem();

      StringBuilder sb = new StringBuilder();
      sb.append("Reached limit for chain length for index 1 ");//No I18N
      sb.append(mark1.getIndex());
      sb.append(", index2 ");//No I18N
      sb.append(mark2.getIndex());
      sb.append(", chain length: ");//No I18N
      sb.append(chainLength);

      Logger.getLogger().info(sb.toString());

      return false;
    }
    return true;
  }

  private void reportSetupProblem() {

    // The setup problem is reported only when the context can carry results; otherwise only the
    // log line is written.
    if (_context instanceof IResultsServiceContext) {
      IResultsServiceContext resultContext = (IResultsServiceContext) _context;
      String sMsg = NLS.getFormatted(Messages.HIGH_CODE_DUPLICATION_LEVEL, new Object[] { _sRuleId });
      resultContext.reportSetupResult(new DupCodeSetupProblem(sMsg, new String[0], 0));

    }
  }

  private void eliminateOverlappingMatches() {

    for (Entry<String, List<DupesChain>> entry : _duptokensChainMaps.entrySet()) {

      String sGroupId = entry.getKey();

      Map<MatchCode, Match> startMap = _startMaps.get(sGroupId);
      if (null == startMap) {
        startMap = new HashMap<>();
        _startMaps.put(sGroupId, startMap);
      }

      List<DupesChain> chains = entry.getValue();
      List<Match> allMatches = new ArrayList<>();

      for (DupesChain chain : chains) {
        Match match = chain.toMatch();

        allMatches.add(match);

      }

      // This sort is redundant for ordering because doEliminate re-sorts by length, but it fixes
      // the order among matches of equal length.
      Collections.sort(allMatches);

      doEliminate(allMatches, startMap);

    }
  }

  /**
   * Researches dependencies between all matches found and eliminates matches those are broken or repetitive.
   * 
   * Matches are sorted descending according to length, then every match is verified against the longer
   * ones already collected to eliminate "broken chains",
   * e.g. in one input {A B R} matches AB, BR, ABR are possible and verification process shall choose ABR only.
   * 
   * @param matches
   * @param startMap
   */

  protected void doEliminate(List<Match> matches, Map<MatchCode, Match> startMap) {

    List<Match> collected = new ArrayList<>();

    // Longer matches are collected first, so shorter ones are always checked against them and lose
    // their overlapping marks.
    Collections.sort(matches, Collections.reverseOrder(LENGTH_COMPARATOR)); //sort elements by length, descending

    Iterator<Match> candidatesIterator = matches.iterator(); //<- those are sorted

    while (candidatesIterator.hasNext()) {

      Match candidateMatch = candidatesIterator.next();
      boolean bAdd = true;

      Iterator<Match> collectedIterator = collected.iterator(); //<- those also
      while (collectedIterator.hasNext()) {

        Match collectedMatch = collectedIterator.next();
        // Overlapping marks are removed from candidateMatch itself, so later comparisons see its
        // reduced mark set.
        Collection<IDupCodeToken> overlapping = removeOverlapping(candidateMatch, collectedMatch);

        // A candidate left with fewer than two marks can no longer describe a duplicate, so it is
        // dropped.
        if (!overlapping.isEmpty() && candidateMatch.getMarkCount() < 2) {
          bAdd = false;
          break;
        }
      }

      if (bAdd) {
        collected.add(candidateMatch);
      }

    }
    for (Match cachedMatch : collected) {
      startMap.put(cachedMatch.getMatchCode(), cachedMatch);
    }

  }

  /**
   * Removes overlapping among tokens of different matching chains and returns collection of overlapping marks.
   * @param candidateMatch sorted marks collection. All marks shall belong to the same input.
   * @param collectedMatch sorted marks collection. All marks shall belong to the same input.
   * @return collection of overlapping marks removed from candidateMatch.
   */
  private static Collection<IDupCodeToken> removeOverlapping(Match candidateMatch, Match collectedMatch) {

    Collection<IDupCodeToken> result = new ArrayList<>();

    Iterator<IDupCodeToken> candidateTokensIterator = candidateMatch.getMarkSet().iterator();

    //find overlapping tokens between these two sets and remove them from candidate set.
    while (candidateTokensIterator.hasNext()) {
      IDupCodeToken candidateToken = candidateTokensIterator.next();

      //DupTokens start indexes.
      int candidateStart = candidateToken.getIndex();

      //DupToken end token indexes.
      int candidateEnd = candidateStart + candidateMatch.getTokenCount();

      Iterator<IDupCodeToken> collectedTokensIterator = collectedMatch.getMarkSet().iterator();

      while (collectedTokensIterator.hasNext()) {
        IDupCodeToken collectedToken = collectedTokensIterator.next();

        //DupTokens start indexes.
        int collectedStart = collectedToken.getIndex();

        //DupToken end token indexes.

        int collectedEnd = collectedStart + collectedMatch.getTokenCount();

        if (isTheSame(collectedStart, collectedEnd, candidateStart, candidateEnd)
          || isOverlapping(collectedStart, collectedEnd, candidateStart, candidateEnd)) { //!!! For DupToken{.getIndex, .getIndex+size}

          // Iterator.remove mutates the candidate's live mark set rather than a copy.
          candidateTokensIterator.remove(); //removes token
          result.add(candidateToken); //remember what we removed
          break; //candidate overlaps with something, finish searching

        }
      }
    }
    return result;
  }

  /**
   * Checks whether range [start2, end2) overlaps range [start1, end1).
   * Identical ranges are not considered overlapping.
   * @return true if the ranges overlap.
   */
  private static boolean isOverlapping(int start1, int end1, int start2, int end2) {

    if (isTheSame(start1, end1, start2, end2)) {
      return false;
    }

    // Example for the checks below: with first range [10, 15), both [12, 20) and [5, 11) overlap
    // it, while [15, 20) does not, because the ends are exclusive.
    if ((end2 <= end1) && (end2 > start1)) { //second range ends within the first one
      return true;
    }

    if ((start2 < end1) && (start2 >= start1)) { //second range starts within the first one
      return true;
    }

    if ((start2 <= start1) && (end2 >= end1)) { //second range covers the first one
      return true;
    }
    return false;
  }

  private static boolean isTheSame(int start1, int end1, int start2, int end2) {
    if (start1 == start2 && end1 == end2) {
      return true;
    }
    return false;
  }

  /**
   * Used to sort matches by length.
   */
  private final static Comparator<Match> LENGTH_COMPARATOR = new Comparator<Match>() {

    @Override
    public int compare(Match o1, Match o2) {
      // Subtraction is used here; token counts are non-negative, so the result cannot overflow.
      return o1.getTokenCount() - o2.getTokenCount();
    }

  };

  /**
   * Chain of non-overlapping tokens sharing the same amount of duplicated tokens, keyed by token index.
   */
  private static final class DupesChain {

    private final int _dupeTokensCount;
    private final Map<Integer, IDupCodeToken> _tokens;

    public DupesChain(int dupeTokensCount) {
      _dupeTokensCount = dupeTokensCount;
      _tokens = new HashMap<>();

    }

    public boolean contains(IDupCodeToken token) {
      return _tokens.containsKey(token.getIndex());
    }

    /**
     * Adds tokens which do not overlap with tokens already in the chain.
     * @param tokens tokens to add
     */
    public void add(IDupCodeToken... tokens) {

      for (IDupCodeToken t : tokens) {

        if (overlapsWithExisting(t)) {
          continue;
        }

        // Tokens are keyed by index, so the same position added twice is stored once and the chain
        // length does not grow.
        _tokens.put(t.getIndex(), t);

      }

    }

    public int getChainLength() {
      return _tokens.size();
    }

    public int getDupTokensCount() {
      return _dupeTokensCount;
    }

    public Match toMatch() {
      return new Match(_dupeTokensCount, _tokens.values());
    }

    private boolean overlapsWithExisting(IDupCodeToken candidate) {

      int candidateIndex = candidate.getIndex();
      for (int index : _tokens.keySet()) {
        // Tokens in one chain share the same length, so any two whose starts are closer than
        // _dupeTokensCount overlap.
        if (DupCodeMatcherHandler.isOverlapping(index, index + _dupeTokensCount, candidateIndex, candidateIndex
          + _dupeTokensCount)) {
          return true;
        }
      }

      return false;
    }
  }
}
