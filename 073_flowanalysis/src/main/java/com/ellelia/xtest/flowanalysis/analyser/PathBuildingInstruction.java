package com.ellelia.xtest.flowanalysis.analyser;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * An instruction that tells the path builder what to do with a newly grown path. It can keep the
 * path, drop it, or clear every path being developed.
 */
public abstract class PathBuildingInstruction implements Comparable<PathBuildingInstruction>
{
  protected PathBuildingInstruction()
  {
  }

  /**
   * Defines how to apply this instruction to the collection of paths that are 
   * currently developed.
   * @param paths Collection which contains paths that are currently
   * being developed
   * @param addedPath the path processed with this instruction
   */
  public abstract void apply( Collection<FlowPath> paths, FlowPath addedPath );
  
  /**
   * Check whether this instruction should cause the stop of the 
   * path development.
   * Returns true if this instruction instructs to stop path
   * development.
   */
  public abstract boolean isCancelingInstruction();
  
  /**
   * True only for instructions that stop the whole building process, not just the current path.
   */
  public abstract boolean isBuildingCancelingInstruction();
  
  /**
   * Marks a cancellation that still ends the path at a valid point. Only SafeCancelPathInstruction
   * subclasses return true.
   */
  public boolean isSafeBuildingCancelingInstruction(){ return false;}
  
  public abstract String getDescription();
  
  /**
   * True for cancellations caused by a length, time or count limit, as opposed to a property of
   * the path itself.
   */
  public abstract boolean isLimit();

  /**
   * Ordering goes by description alone, so instructions with the same description compare as
   * equal. This is not consistent with equals, which is identity.
   */
  @Override
	public int compareTo( PathBuildingInstruction o )
  {
    return getDescription().compareTo( o.getDescription() );
  }
  
  @Override
  public String toString()
  {
    return getDescription();
  }
  
  @Override
  public boolean equals( Object obj )
  {
    return super.equals( obj );
  }
  
  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  // PUBLIC //////////////////////////////////////////////////////////////////
  
  public static String combineStatusDescriptions( Collection<PathBuildingInstruction> statuses )
  {
    // Because the TreeSet uses compareTo, instructions sharing a description collapse into one
    // entry. For example, CANCEL_PATH_LENGTH and CANCEL_PATH_BUILDING_LENGTH both give "#LIMLEN"
    // and yield it only once. An empty collection gives "".
    Set<PathBuildingInstruction> sortedSet = new TreeSet<PathBuildingInstruction>();
    sortedSet.addAll( statuses );
    StringBuilder result = new StringBuilder();
    for( PathBuildingInstruction status : sortedSet )
    {
      result.append( status.getDescription() );
    }
    return result.toString();
  }
  
  ////////////////////////////////////////////////////////////////////////////
  //  Class declarations of possible statuses
  ////////////////////////////////////////////////////////////////////////////
  
  public static final PathBuildingInstruction CONTINUE_PATH = 
    new PathBuildingInstruction()
  {
    @Override 
    public void apply( Collection<FlowPath> paths, FlowPath addedPath )
    {
      paths.add( addedPath );
    }
    
    @Override 
    public boolean isCancelingInstruction() { return false; }
    
    @Override 
    public boolean isBuildingCancelingInstruction() { return false; }
    
    @Override 
    public String getDescription() { return ""; }
    
    @Override 
    public String toString() { return "INPROGRESS"; }

    @Override
    public boolean isLimit()
    {
      return false;
    }
  };
  
  /**
   * Drops only the added path. All other paths in the collection stay untouched.
   */
  private static class CancelPathInstruction extends PathBuildingInstruction
  {
    
    public CancelPathInstruction( String description )
    {
      _description = description;
    }
    
    @Override 
    public final void apply( Collection<FlowPath> paths, FlowPath addedPath )
    {
      // discard
    }
    
    @Override 
    public final boolean isCancelingInstruction() { return true; }
    
    @Override 
    public final boolean isBuildingCancelingInstruction() { return false; }

    @Override 
    public final String getDescription() { return _description; }
    
    private final String _description;

    @Override
    public boolean isLimit()
    {
      return false;
    }
  }
  
  private static class SafeCancelPathInstruction extends CancelPathInstruction
  {
    
    public SafeCancelPathInstruction( String description )
    {
      super( description );
    }
    
    @Override 
    public boolean isSafeBuildingCancelingInstruction() { return true;} 
    
  }
  
  /**
   * The only per-path cancellation that counts as a limit.
   */
  public static final PathBuildingInstruction CANCEL_PATH_LENGTH =
    new CancelPathInstruction( "#LIMLEN" )
    {
      @Override
      public boolean isLimit()
      {
        return true;
      }
    };
  
  public static final PathBuildingInstruction CANCEL_PATH_INFEASIBLE =
    new SafeCancelPathInstruction( "#INFEASIBLE" );
  
  public static final PathBuildingInstruction CANCEL_PATH_CAUGHT_EXCEPTION =
    new CancelPathInstruction( "#EXCEPTION" );
  
  public static final PathBuildingInstruction CANCEL_PATH_LOOP_REPEAT_PATTERN =
    new SafeCancelPathInstruction( "#LOOPPTRNREPEAT" );
  
  public static final PathBuildingInstruction CANCEL_PATH_REPEAT_PATTERN =
    new CancelPathInstruction( "#PTRNREPEAT" );
  
  public static final PathBuildingInstruction CANCEL_PATH_RECURSION =
    new CancelPathInstruction( "#RECURSION" );
  
  public static final PathBuildingInstruction CANCEL_PATH_REPEAT_ELEMENT =
    new CancelPathInstruction( "#ELEMREPEAT" );
  
  public static final PathBuildingInstruction CANCEL_PATH_INVALID =
    new CancelPathInstruction( "#INVALID" );

  public static final PathBuildingInstruction CANCEL_PATH_SEPARATE_CODE_PARTS =
    new SafeCancelPathInstruction( "#SEPCODEPARTS" );

  public static final PathBuildingInstruction CANCEL_PATH_UNSUPPORTED =
    new CancelPathInstruction( "#UNSUP" );

  public static final PathBuildingInstruction CANCEL_PATH_SLICES =
	    new CancelPathInstruction( "#SLICES" );
  /**
   * Marks the end of the path at valid stop point.
   * Since its type is the descendant of CANCEL_PATH, which causes path
   * to be deleted, it always should be used as the last instruction
   * for PathBuilder.
   */
  public static final PathBuildingInstruction FINISH = 
    new SafeCancelPathInstruction( "" )
    {
      @Override
      public String toString(){ return "COMPLETE"; }
    };

  /**
   * Cancels all building by clearing every path still in the collection, including paths unrelated
   * to the added one.
   */
  private static class CancelPathBuildingInstruction extends PathBuildingInstruction
  {
    CancelPathBuildingInstruction( String description)
    {
      _description = description;
    }
    
    @Override 
    public final void apply( Collection<FlowPath> paths, FlowPath addedPath )
    {
      // The added path is never stored, and all pending paths are removed.
      paths.clear();
    }
    
    @Override 
    public final boolean isCancelingInstruction() { return true; }
    
    @Override 
    public final boolean isBuildingCancelingInstruction() { return true; } 
    
    @Override 
    public final String getDescription() 
    { 
     return _description;
    }
    
    private final String _description;

    @Override
    public boolean isLimit()
    {
      return true;
    }

  }
  
  public static final PathBuildingInstruction CANCEL_PATH_BUILDING_TIME =
	    new CancelPathBuildingInstruction( "#LIMTIME" );
  
  public static final PathBuildingInstruction CANCEL_PATH_BUILDING_LENGTH =
	    new CancelPathBuildingInstruction( "#LIMLEN" );
  
  public static final PathBuildingInstruction CANCEL_PATH_BUILDING_COUNT =
	    new CancelPathBuildingInstruction( "#LIMCNT" );
  
  /**
   * Marks the end of the path building at valid stop point, i.e.
   * all possible paths were built. The crucial difference between 
   * FINISH and FINISH_BUILDING is that the second one clears whole 
   * paths collection - thus stopping the path building process.
   * Also because of that it should be used as the last instruction
   * for PathBuilder.
   */
  public static final PathBuildingInstruction FINISH_BUILDING = 
    new CancelPathBuildingInstruction( "" )
    {
      @Override
      public String toString(){ return "COMPLETE"; }
      
      @Override
      public boolean isLimit()
      {
        return false;
      }
    };
  
  /**
   * Lists the non-completing cancellations. FINISH, FINISH_BUILDING, CANCEL_PATH_RECURSION and
   * CANCEL_PATH_SEPARATE_CODE_PARTS are not included.
   */
  public static final PathBuildingInstruction[] CANCELLING_STATUSES = new PathBuildingInstruction[]{
    CANCEL_PATH_LENGTH, 
    CANCEL_PATH_BUILDING_LENGTH,
    CANCEL_PATH_CAUGHT_EXCEPTION,
    CANCEL_PATH_BUILDING_COUNT,
    CANCEL_PATH_INFEASIBLE,
    CANCEL_PATH_INVALID,
    CANCEL_PATH_REPEAT_ELEMENT,
    CANCEL_PATH_REPEAT_PATTERN,
    CANCEL_PATH_SLICES,
    CANCEL_PATH_BUILDING_TIME,
    CANCEL_PATH_UNSUPPORTED,
    CANCEL_PATH_LOOP_REPEAT_PATTERN };
}
