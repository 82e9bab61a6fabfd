package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.dupcode.ITestableInputProvider;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IGroupDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.util.FlagsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class providing search algorithm for group duplications.
 */
public class GroupDupCodeImplRunner {

  /**
   * @param rule
   * @param tokens
   * @param inputs
   * @param context
   */
  public GroupDupCodeImplRunner(IDupCodeRule rule, ITokenProvider tokens, ITestableInputProvider inputs,
      IParasoftServiceContext context) {
    _rule = rule;
    _tokens = tokens;
    _inputs = inputs;
    _context = context;
    _encHelper = new FileEncodingHelper(context);
  }
  
  /**
   * Execute analysis for group duplications.
   * @param impl group duplication implementation
   * @param progress progress monitor
   * @return analysis result
   * @throws InterruptedException
   */
  public DupCodeError[] run(IGroupDupCodeImpl impl, IProgressMonitor progress) 
  throws InterruptedException
  {
    // Half of the work goes to collecting hash groups and half to turning them into errors, as the
    // two subtasks of 50 show.
    progress.startTask(100);
    try
    {
      Map<String, String[]> contentMap = new HashMap<String, String[]>();
      
      //Collect patterns
      Map<Integer, List<Integer>> considerGroup = collectGroupTokensPattern(impl, progress.subTask(50));
      
      //get dup code errors
      String sSortingMode = VariablesResolverUtil.getResolvedProperty("dupcode.sorting.mode", _context); //$NON-NLS-1$
      DupCodeElementComparator elementComparator = new DupCodeElementComparator(sSortingMode, _context);
      
      List<DupCodeError> errors = getGroupPatternDuplicatedCodeErrors(impl, considerGroup, contentMap, progress.subTask(50), elementComparator);
      return errors.toArray(new DupCodeError[ errors.size() ]);
    }
    catch( InterruptedException ie )
    {
      // Cancellation is rethrown so the caller can stop, while any other failure is logged and the
      // run yields an empty array.
      throw ie;
    }
    catch( Exception exc )
    {
      Logger.getLogger().error( exc );
    }
    finally
    {
      progress.endTask();
    }
    return EMPTY_ERROR;
  }
  
  /**
   * Collects groups of token sequences of the minimal duplication length which have
   * the same rolling hash.
   * <p>The found candidates are later verified by the match handler.</p>
   * @param impl group duplication implementation
   * @param progress progress monitor
   * @return map from sequence hash to start indexes of the sequences with that hash,
   * or <code>null</code> if the minimal number of duplicated tokens is invalid
   */
  public Map<Integer, List<Integer>> collectGroupTokensPattern(IGroupDupCodeImpl impl, IProgressMonitor progress)
  {
    Map<Integer, List<Integer>> multiplePatternGroup = new HashMap<Integer, List<Integer>>();
    final int size = _tokens.size();
    // The map goes from a sequence hash to the start index of the first sequence seen with that
    // hash; a second sequence with the same hash moves the pair into the group map.
    Map<Integer, Integer> seqHashesMap = new HashMap<Integer, Integer>(size / 2);
    
    String sMsg = NLS.bind(Messages.ANALYZING_CODE_PATTERNS, _rule.getId() );
    progress.startTask( sMsg, size / 100 );

    final int minDuplicatedTokens = impl.getMinDuplicatedTokens();
    // A window of zero or fewer tokens has no meaning, so the caller gets null rather than an
    // empty map.
    if( minDuplicatedTokens < 1 ) {
      Logger.getLogger().error("Unexpected value of min duplicated token: " + minDuplicatedTokens);
      return null;
    }
    
    int hashOfSeq = 0;
    int tokensInSeq = 0;
    
    //Multiplier of the token leaving the rolling hash window (overflow is intended)
    int lastMod = 1;
    // This gives MOD raised to minDuplicatedTokens, the weight that the token leaving the window
    // carries after the new multiply. For example, with 3 tokens it is 37^3 = 50653.
    for( int i = 0; i < minDuplicatedTokens; i++ )
    {
      lastMod *= MOD;
    }
    
    //for each token from the end of file
    for( int firstTokenIndexInSeq = size-1; firstTokenIndexInSeq >= 0; --firstTokenIndexInSeq )
    {
      long firstTokenInSeq = _tokens.getLightToken(firstTokenIndexInSeq);
      
      if((firstTokenIndexInSeq % 100) == 0){
        progress.tick();
      }
      
      // An end-of-file marker resets the window, so a sequence never spans two files and the
      // marker itself is never hashed.
      if( FlagsUtil.LightTokenFlags.isFlagSet(firstTokenInSeq, FlagsUtil.LightTokenFlags.END_OF_FILE) ){
        //avoid calculation context from one to another file
        hashOfSeq = 0;
        tokensInSeq = 0;
        continue;
      }
      
      int lookupId = impl.getLookupID(firstTokenInSeq);
      
      // The window fills up first. Only once it holds minDuplicatedTokens tokens does each step
      // drop the token that falls out of it.
      if( tokensInSeq < minDuplicatedTokens )
      {
        // Just set the data unit
        hashOfSeq = MOD * hashOfSeq + lookupId;
        tokensInSeq++;
      }
      else 
      {
        // The token leaving the window is the one just past its end. The window is full here, so
        // that index is no more than size - 1.
        int lastLookupIdInSeq = impl.getLookupID(_tokens.getLightToken(firstTokenIndexInSeq + minDuplicatedTokens));
        // move data unit
        hashOfSeq = MOD * hashOfSeq + lookupId - lastMod * lastLookupIdInSeq;
      }
      
      // Equal hashes do not prove equal tokens, so a group can mix sequences that differ.
      if( tokensInSeq == minDuplicatedTokens && impl.considerDuplicate(firstTokenInSeq) )
      {
        Integer seqHashIndex = seqHashesMap.get(hashOfSeq);
        if( seqHashIndex == null ){
          seqHashesMap.put(hashOfSeq, firstTokenIndexInSeq);
        } else {
          
          List<Integer> sequencesWithTheSameHash = multiplePatternGroup.get(hashOfSeq);
          if( sequencesWithTheSameHash == null ){
            // it's a new group of the same hash
            sequencesWithTheSameHash = new ArrayList<Integer>(2);
            // The group list is kept in ascending index order: the current index is always the
            // lowest seen so far, so it goes in front.
            sequencesWithTheSameHash.add(firstTokenIndexInSeq); // sequences are collected from the end (bottom) of the token list, so first index is higher that second one
            sequencesWithTheSameHash.add(seqHashIndex);
            multiplePatternGroup.put(hashOfSeq, sequencesWithTheSameHash);
          } else {
            // add index to existing group
            sequencesWithTheSameHash.add(0, firstTokenIndexInSeq); // sequences are collected from the end (bottom) of the token list, so index is always higher that previous one
          }

        }
      }
    }
    progress.endTask();
    return multiplePatternGroup;
  }

  /**
   * Get token provider
   * @return ITokenProvider
   */
  public ITokenProvider getTokenProvider(){
    return _tokens;
  }
  
  /**
   * Collects the matches from the groups of candidate sequences and
   * creates duplicated code errors from them.
   * @param impl
   * @param markGroups
   * @param content_map
   * @param progress
   * @param elementComparator
   * @return found errors
   */
  private List<DupCodeError> getGroupPatternDuplicatedCodeErrors(IGroupDupCodeImpl impl, Map<Integer, List<Integer>> markGroups, Map<String, String[]> content_map, IProgressMonitor progress, DupCodeElementComparator elementComparator)
   throws InterruptedException
  {
    if(progress.isCanceled())
    {
      throw new InterruptedException();
    }
    
    List<DupCodeError> errors = new ArrayList<DupCodeError>();
    
    Collection<List<Integer>> groupValues = markGroups.values();

    String sMsg = NLS.bind(Messages.COLLECTING_VIOLATIONS, _rule.getId() );
    // Each group gets a subtask of 100 progress units.
    progress.startTask( sMsg, groupValues.size() * 100 );
    try
    {
      int count = 0;
      DupCodeMatcherHandler matchCollector = new DupCodeMatcherHandler(impl.getMinDuplicatedTokens(), _rule.getId(), impl, _context);
      for (List<Integer> list : groupValues) {
        // Collect the match candidates of the group
        matchCollector.collectMatchCandidates(list, _tokens, progress.subTask(100));
        // avoid cancel at every iteration
        if ((count % NUMBER_PER_CHECK) == 0 && progress.isCanceled() ) {
          throw new InterruptedException();
        }
        ++count;
      }
      
      if(progress.isCanceled()){
        throw new InterruptedException();
      }
      // Select the longest match as a longer duplicate code,
      // removing any other shorter matches
      matchCollector.selectCandidates();
      
      List<Match> mm = matchCollector.getMatches();
      if(mm.size() > 0){
        
        count = 0;
        // The collector is released before error building, because only its match list is still
        // needed.
        matchCollector = null;
        for (Match match : mm) {
          DupCodeError err = null;
          //Create a DupCodeError if possible 
          for (IDupCodeToken token : match.getMarkSet()) {
            //Skip tokens which cannot start a duplication
            if(!impl.isValidDuplication(token.getLightToken(), token.getIndex())){
              continue;
            }
            IDupCodeToken endToken = getEndToken(token, match);
            if (endToken == null)
            {
              // Unexpected
              continue;
            }
            
            //Create a range of the dup code: from the start of the first token to the end of the end token
            ISourceRange startPos = token.getPosition();
            ISourceRange endPos = endToken.getPosition();
            SourceRange range = new SourceRange(startPos.getStartLine(), startPos.getStartLineOffset(), 
                endPos.getEndLine(), endPos.getEndLineOffset());
            
            //Get the input associate with a token
            IFileTestableInput input = DupCodeUtil.getInputSurely(token.getInputKey(), _inputs);
            
            // A mark whose file is no longer known is skipped rather than failing the whole match.
            if(input == null){
              continue;
            }
            // This is first dup code found, create the error
            if (err == null){
              err = DupCodeError.createDupCodeError(elementComparator);
            }
            err.addDupCode(_rule, token, endToken, input, range, impl.getChildViolationMessage(token, endToken));
          }
          // Could be that the first mark from Match is not a first mark in the DupCodeError 
          // It could be not valid if for example is in a preprocesor definition.
          if(err != null && err.getDupCodesSize() > 1){
            // Set adequate message to the duplicate code
            err.computeErrorMessage(this, impl, content_map);
            errors.add(err);
          }
          // avoid cancel at every iteration
          if ((count % NUMBER_PER_CHECK) == 0 && progress.isCanceled() )
          {
            throw new InterruptedException();
          }
          ++count;
        }
      }
    }
    catch( InterruptedException ie )
    {
      throw ie;
    }
    catch( Exception exc )
    {
      Logger.getLogger().error( exc );
    }
    finally
    {
      progress.endTask();
    }
    return errors;
  }

  private IDupCodeToken getEndToken(IDupCodeToken token, Match match)
  {
    // The end token sits tokenCount - 1 positions after the start. For example, a start at 40 with
    // 10 tokens ends at 49.
    IDupCodeToken endTok = get(token.getIndex() + match.getTokenCount() - 1);
    if (endTok == null)
    {
      Logger.getLogger().warnTrace("Got null end token!");
      return null;
    }

    // If the end lands on an end-of-file marker, the token before it is used, since the marker has
    // no place in the source.
    if (FlagsUtil.LightTokenFlags.isFlagSet(endTok.getLightToken(), FlagsUtil.LightTokenFlags.END_OF_FILE))
    {
      endTok = get(token.getIndex() + match.getTokenCount() - 2);
    }
    return endTok;
  }

  /**
   * File lines are cached by absolute path in contentMap, so a file is read at most once per run
   * while the reads succeed. A failed read is not cached and is tried again next time.
   */
  protected String getContentPart(Map<String, String[]> contentMap, IFileTestableInput input, ISourceRange range){
    
    if(input == null){
      return null;
    }
    
    File file = input.getFileLocation();
    String filepath = file.getAbsolutePath();
    String[] asLines = contentMap.get(filepath);
    
    if(asLines == null){
      
      // Using lines not a text string is much more efficient 
      asLines = TestableInputUtil.readLines(input, _encHelper);
      if(asLines != null){
        contentMap.put(filepath, asLines);
      }
    }

    if (asLines == null){ 
      return null;
    }
    
    return SourceRangeUtil.getRangeText(asLines, range);

  }
  
  private IDupCodeToken get(int index)
  {
    return _tokens.get(index);
  }

  private final IDupCodeRule _rule;
  private final ITokenProvider _tokens;
  private final ITestableInputProvider _inputs; 
  private final FileEncodingHelper _encHelper;
  private final IParasoftServiceContext _context;
  
  private final static DupCodeError[] EMPTY_ERROR = new DupCodeError[0];
  
  /**
   * Base of the rolling hash of token sequences.
   */
  private static final int MOD = 37;

  /**
   * Number of iterations between checks for cancellation.
   */
  private final static int NUMBER_PER_CHECK = 500;

}
