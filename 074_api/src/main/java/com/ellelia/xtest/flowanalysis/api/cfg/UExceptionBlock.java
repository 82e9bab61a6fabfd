package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.common.UArrays;






import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Exception block utilities.
 *
 */
public final class UExceptionBlock {

  private UExceptionBlock() {
    // Utility class
  }

  /**
   * Checks if the element is the only element in its containing block, i.e. none of its
   * next or previous flow elements are contained in that block.
   *
   * @param element the element to check
   * @return true if the element is the only one in the block, false otherwise.
   */
  public static boolean isTheOnlyElementInBlock( IControlFlowElement element ) {
    // A null containing block makes every contains check false, so such an element counts as the
    // only one in its block.
    IExceptionBlock block = element.getContainingBlock();
    // A neighbour in a block nested inside this block also counts, since contains climbs outward
    // from the neighbour's own block.
    return !containsAny( block, element.getPossibleNextFlowElements() ) &&
           !containsAny( block, element.getPreviousFlowElements() );
  }

  /**
   * Looks for the finally blocks of try and catch blocks enclosing the element, from its
   * containing block up to the indicated bound.
   * @param element
   *          element to look for finally blocks
   * @param boundBlock
   *          element field that limits searching range
   * @return array of found finally blocks
   */
  public static ArrayList<IFinallyBlock> getFinallyBlocks( IControlFlowElement element,
                                                           IExceptionBlock boundBlock ) {
    // Collection goes from the innermost block outward, so the list is ordered from inner to outer
    // finally blocks.
    ArrayList<IFinallyBlock> result = new ArrayList<IFinallyBlock>( 8 );
    // The walk starts at the element's own block and stops before boundBlock, so the finally block
    // of boundBlock is never added.
    collectFinallyBlocks( result, element.getContainingBlock(), boundBlock );
    return result;
  }

  /**
   * Looks for finally blocks that contain the element passed as a argument as a
   * terminal element, from its containing block up to the indicated bound.
   * @param element
   *          element to look for finally blocks
   * @param boundingBlock
   *          bound element field that limits searching range
   * @return array of found finally blocks
   */
  public static ArrayList<IFinallyBlock> getFinallyBlocksForTerminal( IControlFlowElement element,
                                                                      IExceptionBlock boundingBlock ) {
    // Unlike getFinallyBlocks, this keeps the enclosing finally blocks themselves, not the finally
    // blocks of enclosing try or catch blocks. The order is inner to outer.
    ArrayList<IFinallyBlock> result = new ArrayList<IFinallyBlock>( 7 );
    IExceptionBlock currentBlock = element.getContainingBlock();
    // The bounding block itself is excluded; a null bound searches up to the outermost block.
    while( currentBlock != null && currentBlock != boundingBlock ) {
      // Only finally blocks where the element is a terminal are kept; other enclosing blocks are
      // passed over without stopping the walk.
      if( currentBlock instanceof IFinallyBlock &&
          UArrays.contains( currentBlock.getTerminals(), element ) ) {
        result.add( (IFinallyBlock)currentBlock );
      }
      currentBlock = currentBlock.getContainingBlock();
    }
    return result;
  }

  /**
   * Looks if the element is a terminal element for the innermost containing finally block.
   *
   * @param element the element to check
   * @return innermost containing finally block if the element is its terminal
   * or <b>null</b> otherwise
   */
  public static IFinallyBlock getFinallyBlockForTerminal( IControlFlowElement element ) {
    IExceptionBlock tmp = element.getContainingBlock();
    // Only the innermost finally block is checked; an outer finally block is never considered even
    // if the element is its terminal.
    while( tmp != null && !(tmp instanceof IFinallyBlock) ) {
      tmp = tmp.getContainingBlock();
    }
    // The result is null if no finally block encloses the element, or if the element is not a
    // terminal of the innermost one.
    if( tmp != null && UArrays.contains( tmp.getTerminals(), element ) ) {
      return (IFinallyBlock)tmp;
    }
    return null;
  }

  /**
   * Looks if the element is a leader element for containing finally block.
   * If the current element is a leader of more than one finally block then
   * the innermost block will be returned.
   *
   * @param element the element to check
   * @return finally block whose leader is the element or <b>null</b>
   * if no such finally block found
   */
  public static IFinallyBlock getFinallyBlockForLeader( IControlFlowElement element ) {
    IExceptionBlock tmp = element.getContainingBlock();
    // The walk stops at the first block the element does not lead, since an outer block can share
    // a leader only with the blocks nested inside it.
    while( tmp != null && element.equals( tmp.getLeader() ) ) {
      // Blocks the element leads that are not finally blocks are climbed through, so the first
      // finally block found going outward is returned.
      if( tmp instanceof IFinallyBlock ) {
        return (IFinallyBlock)tmp;
      }
      tmp = tmp.getContainingBlock();
    }
    return null;
  }

  /**
   * Checks if the specified exception block contains some execution block.
   */
  public static boolean contains( IExceptionBlock containingBlock, IExceptionBlock containedBlock ) {
    // A block counts as containing itself, and null is contained by nothing.
    while( containedBlock != null ) {
      // A null containingBlock never matches, so the result is false for it.
      if( containedBlock.equals( containingBlock ) ) {
        return true;
      }
      containedBlock = containedBlock.getContainingBlock();
    }
    return false;
  }

  /**
   * Checks if the specified exception block contains the specified control flow element.
   *
   * @param containingBlock containing block.
   *
   * @param element the specified control flow element.
   *
   * @return <code>true</code> if the specified exception block contains the specified
   *         control flow element.
   */
  public static boolean contains( IExceptionBlock containingBlock, IControlFlowElement element ) {
    // An element with no containing block is contained by nothing. Otherwise it counts as
    // contained in every block up its chain.
    return contains( containingBlock, element.getContainingBlock() );
  }

  /**
   * Checks if the block contains any of the elements.
   */
  public static boolean containsAny( IExceptionBlock block, IControlFlowElement[] elements ) {
    // Stops at the first contained element; an empty array gives false.
    for( int i = 0, length = elements.length; i < length; i++ ) {
      if( contains( block, elements[i] ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <code>true</code> if and only if the specified control flow element is a terminal
   * control flow element of the block.
   *
   * @param element checked control flow element
   * @param block checked block
   *
   * @return <code>true</code> if and only if the specified control flow element is a terminal
   *         control flow element of the block
   */
  public static boolean isBlockTerminal( IControlFlowElement element, IExceptionBlock block ) {
    // block must not be null. Only its own terminals are checked, not those of blocks nested in
    // it.
    return UArrays.contains( block.getTerminals(), element );
  }

  /**
   * Returns <code>true</code> if and only if the specified control flow element is a leader
   * or terminal control flow element of its containing block.
   *
   * @param cfe checked control flow element
   *
   * @return <code>true</code> if and only if the specified control flow element is a leader
   *         or terminal control flow element of its containing block
   */
  public static boolean isBlockLeaderOrTerminal( IControlFlowElement cfe ) {
    IExceptionBlock containingBlock = cfe.getContainingBlock();
    // The leader is matched by reference here. An element with no containing block gives false.
    return containingBlock != null && (containingBlock.getLeader() == cfe ||
                                       isBlockTerminal( cfe, containingBlock ));
  }

  /**
   * Returns the leader elements of the catch and finally blocks linked to the try blocks
   * whose leader is the given element.
   *
   * @param element element for which all linked try block elements are searched.
   * @return collection of linked elements
   */
  public static List<IControlFlowElement> getAllTryBlockLinkedElements( IControlFlowElement element ) {
    // Results go from the innermost try block outward.
    List<IControlFlowElement> result = new LinkedList<IControlFlowElement>();
    IExceptionBlock containingBlock = element.getContainingBlock();
    // Nested try blocks can share one leader, so the walk climbs while the element still leads
    // each enclosing try block.
    while( containingBlock instanceof ITryBlock &&
           element.equals( containingBlock.getLeader() ) ) {

      ITryBlock tryBlock = (ITryBlock)containingBlock;
      IFinallyBlock finallyBlock = tryBlock.getFinallyBlock();

      if( finallyBlock != null ) {
        // For each try block the finally leader is added before the catch leaders; null leaders
        // are skipped.
        IControlFlowElement finallyBlockLeader = finallyBlock.getLeader();
        if( finallyBlockLeader != null ) {
          result.add( finallyBlockLeader );
        }
      }

      // getCatchBlocks must return an array, possibly empty. Catch leaders are added in array
      // order.
      ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
      for( int i = 0; i < aCatchBlocks.length; i++ ) {
        IControlFlowElement catchBlockLeader = aCatchBlocks[i].getLeader();
        if( catchBlockLeader != null ) {
          result.add( catchBlockLeader );
        }
      }
      // The walk stops at the first enclosing block that is not a try block or is not led by the
      // element, even if an outer try block would match.
      containingBlock = containingBlock.getContainingBlock();
    }
    return result;
  }

  /**
   * Adds, from block outward, the finally block of each try block and of each catch block's try.
   * Other kinds of blocks, including finally blocks themselves, add nothing.
   */
  private static void collectFinallyBlocks( Collection<IFinallyBlock> result,
                                            IExceptionBlock block,
                                            IExceptionBlock boundBlock ) {

    // A null bound, or one that is not an ancestor, collects all the way to the outermost block.
    while( block != null && !block.equals( boundBlock ) ) {
      ITryBlock tryBlock;

      if( block instanceof ICatchBlock ) {
        // In a catch block, the finally block of its try is collected because that finally still
        // runs after the catch.
        tryBlock = ((ICatchBlock)block).getTryBlock();
      }
      else if( block instanceof ITryBlock ) {
        tryBlock = (ITryBlock)block;
      }
      else { // ignore other kind of blocks
        // The continue skips the shared step below, so the block must be advanced here or the loop
        // would never end.
        block = block.getContainingBlock();
        continue;
      }

      // A try or catch without a finally block adds nothing, but the walk still goes on outward.
      IFinallyBlock finallyBlock = tryBlock.getFinallyBlock();
      if( finallyBlock != null ) {
        result.add( finallyBlock );
      }

      block = block.getContainingBlock();
    }
  }

}
