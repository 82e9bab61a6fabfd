/*
 * Holds the coverage map of one function. Statements, blocks, decisions, branches, conditions and
 * calls are each kept in a HashMap keyed by their id and filled through the add methods. Every put
 * and get converts the int id with CoverageUtil.getIntegerFromPool. merge combines this map with
 * another Function's maps, but only after hasConflicts finds no mismatch. The debug dump writes
 * the path count and then each map in a fixed order.
 */
package com.ellelia.xtest.cpp.coverage.map;

import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.ICoverageConsts;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class Function extends Element
{
   /**
    * Computed total number of possible  paths through the function.
    */
   private final int _pathsNo;

   /**
    * Maps each statement ID to its element
    */
   private final Map<Integer, Element> _statements = new HashMap<Integer, Element>();
   /**
    * Maps each block ID to its element
    */
   private final Map<Integer, Block> _blocks = new HashMap<Integer, Block>();
   /**
    * Maps each decision ID to its element
    */
   private final Map<Integer, Decision> _decisions = new HashMap<Integer, Decision>();
   /**
    * Maps each branch ID to its element
    */
   private final Map<Integer, Branch> _branches = new HashMap<Integer, Branch>();
   /**
    * Maps each condition ID to its element
    */
   private final Map<Integer, Condition> _conditions = new HashMap<Integer, Condition>();
   /**
    * Maps each call ID to its element
    */
   private final Map<Integer, Call> _calls = new HashMap<Integer, Call>();

   /**
    * Null until setDisplayName is called; nothing in this class sets it otherwise.
    */
   private String _displayName = null;

   public Function( final SourceRange range, final int pathsNo )
   {
      super(range);
      _pathsNo = pathsNo;
   }
   
   public void setDisplayName(String displayName)
   {
      _displayName = displayName;
   }
   
   public String getDisplayName()
   {
      return _displayName;
   }
   
   public Map<Integer, Element> getStatements() {
      return _statements;
   }

   public Map<Integer, Block> getBlocks() {
      return _blocks;
   }

   public Map<Integer, Decision> getDecisions() {
      return _decisions;
   }

   public Map<Integer, Branch> getBranches() {
      return _branches;
   }

   public Map<Integer, Condition> getConditions() {
      return _conditions;
   }   

   public Map<Integer, Call> getCalls() {
      return _calls;
   }

   public int getPathsNo()
   {
      return _pathsNo;
   }

   /**
    * Each add method returns the element previously stored under the same id, or null. A duplicate
    * id silently replaces the older element.
    */
   public Element addStatement( final int ID, final Element element )
   {
      return _statements.put(CoverageUtil.getIntegerFromPool(ID), element);
   }

   public Block addBlock( final int ID, final Block element )
   {
      return _blocks.put(CoverageUtil.getIntegerFromPool(ID), element);
   }

   public Decision addDecision( final int ID, final Decision element )
   {
      return _decisions.put(CoverageUtil.getIntegerFromPool(ID), element);
   }
   
   public Decision getDecision(final int ID)
   {
      return _decisions.get(CoverageUtil.getIntegerFromPool( ID ));
   }
   
   public Element addCondition( final int uniqueId, Condition condition )
   {
      return _conditions.put(CoverageUtil.getIntegerFromPool(uniqueId), condition);
   }   
   
   public Condition getCondition(final int uniqueId)
   {
      return _conditions.get(CoverageUtil.getIntegerFromPool( uniqueId ));
   }
   
   public Branch addBranch( final int ID, Branch branch )
   {
      return _branches.put(CoverageUtil.getIntegerFromPool(ID), branch);
   }   
   
   public Branch getBranch( final int ID )
   {
      return _branches.get(CoverageUtil.getIntegerFromPool( ID ));
   } 
   
   public Element addCall( final int ID, final Call call )
   {
      return _calls.put(CoverageUtil.getIntegerFromPool(ID), call);
   }
   
   /**
    * Refuses to merge if the two maps disagree, and returns false with nothing changed. Otherwise
    * each kind is copied only into a map that is empty here and filled there, so entries of one
    * kind are never mixed. The calls map is not part of the merge. putAll copies references, so
    * both Functions then share the same element objects.
    */
   public boolean merge(Function function)
	{
		if(hasConflicts( function )) {
			return false;
		}
				
		if(_statements.isEmpty() && !function.getStatements().isEmpty()) {
			_statements.putAll( function.getStatements() );
		}
		if(_blocks.isEmpty() && !function.getBlocks().isEmpty()) {
			_blocks.putAll( function.getBlocks() );
		}
		if(_decisions.isEmpty() && !function.getDecisions().isEmpty()) {
			_decisions.putAll( function.getDecisions() );
		}
		if(_branches.isEmpty() && !function.getBranches().isEmpty()) {
			_branches.putAll( function.getBranches() );
		}
		if(_conditions.isEmpty() && !function.getConditions().isEmpty()) {
			_conditions.putAll( function.getConditions() );
		}
		
		return true;
	}
	
	/**
	 * Each kind is compared only when both sides have entries, so an empty side never conflicts.
	 * Statements must match by key and range. Blocks must match by key, range, entry count and
	 * exit count. Decisions must match by key and range. Branches, conditions and calls are not
	 * compared.
	 */
	public boolean hasConflicts( Function function )
	{
		if (!_statements.isEmpty() && !function.getStatements()
				.isEmpty() && !areEquals( _statements, function.getStatements() ))
		{
			return true;
		}
		if (!_blocks.isEmpty() && !function.getBlocks().isEmpty()) {
			// Equal sizes, plus every key here being found there, means both key sets are
			// identical. This lets a one-sided loop detect every mismatch.
			if(_blocks.size() != function.getBlocks().size() ) {
				return true;
			}
			for(Map.Entry<Integer, Block> entry : _blocks.entrySet()) {
				Block block = entry.getValue();
				Block compareTo = function.getBlocks().get( entry.getKey() );
				if (compareTo != null) {
					if(block.getRange().compare( compareTo.getRange() ) != 0) {
						return true;
					}
					if(block.getEntriesNo() != compareTo.getEntriesNo() ||
							block.getExitsNo() != compareTo.getExitsNo()) 
					{
						return true;
					}
				} else {
					return true;
				}
			}
		}		
		if (!_decisions.isEmpty() && !function.getDecisions().isEmpty()) {
			if(_decisions.size() != function.getDecisions().size() ) {
				return true;
			}
			for(Map.Entry<Integer, Decision> entry : _decisions.entrySet()) {
				Decision decision = entry.getValue();
				Decision compareTo = function.getDecisions().get( entry.getKey() );
				if (compareTo != null) {
					if(decision.getRange().compare( compareTo.getRange() ) != 0) {
						return true;
					}				
					// Condition counts conflict only if both are non-zero and differ: 3 against 0
					// passes, while 3 against 2 returns true.
					if(decision.getConditionsNo() != compareTo.getConditionsNo() &&
					   decision.getConditionsNo() != 0                           &&
					   compareTo.getConditionsNo() != 0) 
					{
						return true;
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Two maps are equal when they have the same size and every key of the first maps, in the
	 * second, to an element whose range compares as 0. Element types beyond the range are not
	 * checked.
	 */
	public static <T extends Element> boolean areEquals( Map<Integer, T> elements1, Map<Integer, T> elements2 )
	{
		if (elements1.size() != elements2.size()) {
			return false;
		}
			
		for (Map.Entry<Integer, T> entry1 : elements1.entrySet()) {
			Element compareTo = elements2.get(entry1.getKey());
			if(compareTo != null) {
				if (compareTo.getRange().compare(entry1.getValue().getRange()) != 0) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

   /**
    * Branch does not extend Element, so branches are printed by their own loop instead of
    * debugDumpElementsMap.
    */
   @Override
   protected void debugDump0( Writer out, int indentLevel ) throws IOException
   {
      writeIndent(out, indentLevel);
      out.write("Paths: " + _pathsNo + ICoverageConsts.DEBUG_LINE_SEPARATOR);

      int childIndentLevel = indentLevel + 1;
      writeIndent(out, indentLevel);
      out.write("Statements:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      debugDumpElementsMap(_statements, out, childIndentLevel);
      
      writeIndent(out, indentLevel);
      out.write("Blocks:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      debugDumpElementsMap(_blocks, out, childIndentLevel);
      
      writeIndent(out, indentLevel);
      out.write("Branches:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      for(Map.Entry<Integer, Branch> entry : _branches.entrySet())
      {
         writeIndent(out, childIndentLevel);
         out.write("ID: " + entry.getKey() + ICoverageConsts.DEBUG_LINE_SEPARATOR);
         entry.getValue().debugDump(out, childIndentLevel + 1);
      }
      
      writeIndent(out, indentLevel);
      out.write("Decisions:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      debugDumpElementsMap(_decisions, out, childIndentLevel);

      writeIndent(out, indentLevel);
      out.write("Conditions:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      debugDumpElementsMap(_conditions, out, childIndentLevel);
      
      writeIndent(out, indentLevel);
      out.write("Calls:" + ICoverageConsts.DEBUG_LINE_SEPARATOR);
      debugDumpElementsMap(_calls, out, childIndentLevel);
   }
   
   /**
    * Prints each entry's id line and then the element's own dump one level deeper. The order
    * follows HashMap iteration, so it is not sorted by id.
    */
   public static void debugDumpElementsMap( Map< Integer, ? extends Element > map, 
           Writer out, 
           int indentLevel ) throws IOException
   {
      for(Map.Entry<Integer, ? extends Element> entry : map.entrySet())
      {
         writeIndent(out, indentLevel);
         out.write("ID: " + entry.getKey() + ICoverageConsts.DEBUG_LINE_SEPARATOR);
         entry.getValue().debugDump(out, indentLevel+1);
      }  
   }
}
