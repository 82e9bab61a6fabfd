package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.reports.xml.ProjectNameComparator;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IUnitTestViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.testcases.api.ITestArtifact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects execution statistics data.
 */
public class ExecutionStatistics {

	/** Used if not project name is provided as default grouping element/string */
	public final static String _UNKNOWN_PROJECT_ID_KEY = "#unknown#";

	/**
	 * Counts across all projects; the same violations also feed the per-project counts, so the two
	 * overlap.
	 */
	private ExecutionTasksDistribution _tasksDistribution = null;

	private Map<String /* sProjectId */, ExecutionProjectStatistics> _projStatistics = null;
	private int _duplicatedTestCasesCount = 0;

	private int _passedTestCasesCount = 0;

	private int _failedTestCasesCount = 0;

	private int _errorTestCasesCount = 0;

	/**
	 * Collects execution statistics on <code>public</code> level - within project statistics it is
	 * only a duplication.
	 */
	public static final class ExecutionTasksDistribution {

		/**
		 * Category id to reason to count, for all violations.
		 */
		private Map<String,Map<String,Integer>> _statsMap = null;
		/**
		 * Same shape as _statsMap, but only urgent violations.
		 */
		private Map<String,Map<String,Integer>> _urgentStatsMap = null;
		/**
		 * Author to category id to reason to count.
		 */
		private Map<String,Map<String,Map<String,Integer>>> _authorsStatsMap = null;
		/**
		 * Same shape as _authorsStatsMap, for urgent violations only.
		 */
		private Map<String,Map<String,Map<String,Integer>>> _urgentAuthorsStatsMap = null;

		/**
		 * Constructs initially empty tasks distribution statistics
		 */
		ExecutionTasksDistribution() {
			_statsMap = new HashMap<>();
			_urgentStatsMap = new HashMap<>();
			_authorsStatsMap = new HashMap<>();
			_urgentAuthorsStatsMap = new HashMap<>();
		}

		/**
		 * Increases violation reasons count for given author and for particular category
		 * 
		 * @param sAuthor assigned author
		 * @param sCategoryId analyzed category
		 * @param sReason recognized violation reason (e.g. "AssertionFailedError", "NullPointer")
		 * @param bUrgent <code>true</code> if violation is marked as urgent, <code>false</code>
		 *            otherwise
		 */
		public void incrementTasksCount( String sAuthor, String sCategoryId, String sReason, boolean bUrgent ) {
			internalIncrementTasksCount( _statsMap, sCategoryId, sReason );
			internalIncrementAuthorsTasksCount( _authorsStatsMap, sAuthor, sCategoryId, sReason );
			if( bUrgent ) {
				internalIncrementTasksCount( _urgentStatsMap, sCategoryId, sReason );
				internalIncrementAuthorsTasksCount( _urgentAuthorsStatsMap, sAuthor, sCategoryId, sReason );
			}
		}

		/**
		 * Gets violation reasons for particular category
		 * 
		 * @param sCategoryId analyzed category
		 * @return violation reasons for particular category
		 */
		public List<String> getViolationReasons( String sCategoryId ){
			Map<String,Integer> categoryStatsMap = _statsMap.get( sCategoryId );
			if( categoryStatsMap == null ){
				return Collections.emptyList();
			}
			Set<String> reasonsSet = categoryStatsMap.keySet();
			List<String> result = new ArrayList<>();
			result.addAll( reasonsSet );
			return result; 
		}
		
		/**
		 * Gets violations count for given category
		 * 
		 * @param sCategoryId analyzed category
		 * @return violations count for particular category
		 */
		public int getViolationsCount( String sCategoryId ) {
			int count = 0;

			Map<String,Integer> categoryCountsMap = _statsMap.get( sCategoryId );
			if( categoryCountsMap == null ) {
				return count;
			}

			Iterator<Integer> categoryCountsIter = categoryCountsMap.values().iterator();
			while( categoryCountsIter.hasNext() ) {
				count += categoryCountsIter.next().intValue();
			}

			return count;
		}

		/**
		 * Gets number of issues for particular category and author. <code>bUrgent</code>
		 * parameter defines type of queried counter: urgent or regular
		 * 
		 * @param sAuthor chosen author of errors
		 * @param sCategoryId chosen category
		 * @param bUrgent <code>true</code> if statistics is calculated for urgent violations only,
		 *            <code>false</code> otherwise
		 * @return number of recognized violations
		 */
		public int getViolationsCount( String sAuthor, String sCategoryId, boolean bUrgent ) {
			int count = 0;

			Map<String,Map<String,Integer>> authorCategoriesStatsMap;
			if( bUrgent ) {
				authorCategoriesStatsMap = _urgentAuthorsStatsMap.get( sAuthor );
			} else {
				authorCategoriesStatsMap = _authorsStatsMap.get( sAuthor );
			}

			if( authorCategoriesStatsMap == null ) {
				return count;
			}

			Map<String,Integer> categoryStatsMap = authorCategoriesStatsMap.get( sCategoryId );
			if( categoryStatsMap == null ) {
				return count;
			}

			Iterator<Integer> categoryCountsIter = categoryStatsMap.values().iterator();
			while( categoryCountsIter.hasNext() ) {
				count += categoryCountsIter.next().intValue();
			}

			return count;
		}

		/**
		 * Gets all violations count for given category and reason
		 * 
		 * @param sCategoryId analyzed category
		 * @param sReason violations reason (e.g. "AssertionFailedError", "NullPointer")
		 * @return violations count for particular category and reason
		 */
		public int getViolationsCount( String sCategoryId, String sReason ) {
			Map<String,Integer> categoryStatsMap = _statsMap.get( sCategoryId );
			if( categoryStatsMap == null ) {
				return 0;
			}

			Integer count = categoryStatsMap.get( sReason );
			return (count == null) ? 0 : count.intValue();
		}

		/**
		 * Gets number of issues from given author, category and reason. <code>bUrgent</code>
		 * parameter defines type of queried counter: urgent or regular
		 * 
		 * @param sAuthor chosen author of errors
		 * @param sCategoryId analyzed category
		 * @param sReason violations reason
		 * @param bUrgent <code>true</code> if statistics is calculated for urgent violations only,
		 *            <code>false</code> otherwise
		 * @return number of violations reported
		 */
		public int getViolationsCount( String sAuthor, String sCategoryId, String sReason, boolean bUrgent ) {
			Map<String,Map<String,Integer>> authorCategoriesStatsMap;
			if( bUrgent ) {
				authorCategoriesStatsMap = _urgentAuthorsStatsMap.get( sAuthor );
			} else {
				authorCategoriesStatsMap = _authorsStatsMap.get( sAuthor );
			}

			if( authorCategoriesStatsMap == null ) {
				return 0;
			}

			Map<String,Integer> authorCategoryStatsMap = authorCategoriesStatsMap.get( sCategoryId );
			if( authorCategoryStatsMap == null ) {
				return 0;
			}

			Integer countInt = authorCategoryStatsMap.get( sReason );
			if( countInt == null ) {
				return 0;
			}

			return countInt.intValue();
		}

		/**
		 * Gets violations count for consecutive authors from <code>authors</code> list, for
		 * given <code>sCategoryId</code> and urgency flag.
		 * 
		 * @param authors list of names of authors which have corresponding column in report
		 * @param sCategoryId category id of analyzed violations
		 * @param bUrgent defines whether statistics are calculated for urgent violations only or not
		 * @return violations counts for all authors from <code>authors</code> list
		 */
		public String getViolationsCounts( List<String> authors, String sCategoryId, boolean bUrgent ) {
			StringBuffer sbAuthorsCategoryViolations = new StringBuffer();
			Iterator<String> authorsIter = authors.iterator();
			while( authorsIter.hasNext() ) {
				String sAuthor = authorsIter.next();
				int count = getViolationsCount( sAuthor, sCategoryId, bUrgent );
				sbAuthorsCategoryViolations.append( String.valueOf( count ) ).append( ';' );
			}
			return sbAuthorsCategoryViolations.toString();
		}

		/**
		 * Gets violations count for consecutive authors from <code>authors</code> list, for
		 * given <code>sCategoryId</code>, <code>sReason</code> and urgency flag.
		 * 
		 * @param authors list of names of authors which have corresponding column in report
		 * @param sCategoryId category id of analyzed violations
		 * @param sReason reason of violation (e.g. "AssertionFailedError", "NullPointer")
		 * @param bUrgent defines whether statistics are calculated for urgent violations only or not
		 * @return violations counts for all authors from <code>authors</code> list for given
		 *         queried category and reason
		 */
		public String getViolationsCounts( List<String> authors, String sCategoryId, String sReason, boolean bUrgent ) {
			StringBuffer sbAuthorsViolationsCount = new StringBuffer();
			Iterator<String> authorsIter = authors.iterator();
			while( authorsIter.hasNext() ) {
				String sAuthor = authorsIter.next();
				int count = getViolationsCount( sAuthor, sCategoryId, sReason, bUrgent );
				sbAuthorsViolationsCount.append( String.valueOf( count ) ).append( ';' );
			}
			return sbAuthorsViolationsCount.toString();
		}

		/**
		 * Gets number of all violations for each of given authors and given categories
		 * 
		 * @param authors collection of authors names
		 * @param categories collection of categories identifiers
		 * @param bUrgent <code>true</code> if statistics is calculated for urgent violations only,
		 *            <code>false</code> otherwise
		 * @return violations counts per author, each followed by ';'
		 */
		public String getViolationsCounts( List<String> authors, List<String> categories, boolean bUrgent ) {
			StringBuffer sbAuthorsCategoriesViolations = new StringBuffer();
			Iterator<String> authorsIter = authors.iterator();
			while( authorsIter.hasNext() ) {
				String sAuthor = authorsIter.next();
				int count = 0;
				Iterator<String> categoriesIter = categories.iterator();
				while( categoriesIter.hasNext() ) {
					String sCategory = categoriesIter.next();
					count += getViolationsCount( sAuthor, sCategory, bUrgent );
				}
				sbAuthorsCategoriesViolations.append( String.valueOf( count ) ).append( ';' );
			}
			return sbAuthorsCategoriesViolations.toString();
		}

		/**
		 * A missing or unparsable "urgent" attribute falls back to 0, so it counts as not urgent;
		 * only a level above 0 is urgent.
		 */
		private void processViolation( IExecutionViolation violation ) {
			boolean bUrgent = false;
			String sUrgent = violation.getAttribute( "urgent" );
			int urgentLevel = UInteger.parseInt( sUrgent, 0 );
			bUrgent = (urgentLevel > 0);
			updateStatistics( violation, bUrgent );
		}

		/**
		 * The author comes from the "auth" attribute as it is, so a violation with none is counted
		 * under a null key.
		 */
		private void updateStatistics( IExecutionViolation violation, boolean bUrgent ) {
			String sAuthor = violation.getAttribute( "auth" );
			String sCategoryId = violation.getCategoryId();
			
			// Only unit-test violations carry a throwable type; every other execution violation is
			// grouped under the reason "unknown".
			String sReason = "unknown";
			if (violation instanceof IUnitTestViolation) {
				sReason = ((IUnitTestViolation) violation).getThrowable().getType();
			}

			incrementTasksCount( sAuthor, sCategoryId, sReason, bUrgent );
		}

		/**
		 * Creates the category's inner map on first use, then adds one to the reason's count,
		 * starting at 1.
		 */
		private static void internalIncrementTasksCount( 
				Map<String,Map<String,Integer>> violationsCountsMap, String sCategoryId, String sReason ) {
			Map<String,Integer> categoryCountsMap = violationsCountsMap.get( sCategoryId );
			if( categoryCountsMap == null ) {
				categoryCountsMap = new HashMap<>();
				violationsCountsMap.put( sCategoryId, categoryCountsMap );
			}

			int count = 1;
			Integer countInt = categoryCountsMap.get( sReason );
			if( countInt != null ) {
				count += countInt.intValue();
			}
			categoryCountsMap.put( sReason, UInteger.get( count ) );
		}

		/**
		 * Creates the author's map on first use, then counts under that author like the plain map.
		 */
		private static void internalIncrementAuthorsTasksCount( 
				Map<String,Map<String,Map<String,Integer>>> violationsCountsMap,
				String sAuthor, String sCategoryId, String sReason ) {

			Map<String,Map<String,Integer>> authorViolationsCountsMap = violationsCountsMap.get( sAuthor );
			if( authorViolationsCountsMap == null ) {
				authorViolationsCountsMap = new HashMap<>();
				violationsCountsMap.put( sAuthor, authorViolationsCountsMap );
			}

			internalIncrementTasksCount( authorViolationsCountsMap, sCategoryId, sReason );
		}
	}

	/**
	 * Constructs empty statistics.
	 */
	public ExecutionStatistics() {
		_tasksDistribution = new ExecutionTasksDistribution();
		_projStatistics = new HashMap<>();
	}

	/**
	 * Collects statistics for given result collection.
	 * @param results collection of violations (results)
	 */
	public void processResults( Iterable<IResult> results ) {
		// Only execution violations are counted; every other result type is skipped.
		for( IResult result : results ) {
			if( result instanceof IExecutionViolation ) {
				IExecutionViolation violation = (IExecutionViolation)result;
				updateStatistics( violation );
			}
		}
	}
	
	/**
	 * Gets number of executed tests: passed, failed and error ones.
	 * 
	 * @return number of executed tests
	 */
	public int getTestCasesCount() {
		return getPassedTestCasesCount() + getFailedTestCasesCount() + getErrorTestCasesCount();
	}

	/**
	 * Gets number of tests that have succeeded
	 * 
	 * @return number of tests that have succeeded
	 */
	public int getPassedTestCasesCount() {
		return _passedTestCasesCount;
	}

	/**
	 * Gets number of tests that have been duplicated
	 * 
	 * @return number of tests that have been duplicated
	 */
	public int getDuplicatedTestCasesCount() {
		return _duplicatedTestCasesCount;
	}

	/**
	 * Get number of tests that have failed (exercised tests only)
	 * 
	 * @return number of tests that have failed
	 */
	public int getFailedTestCasesCount() {
		return _failedTestCasesCount;
	}

	/**
	 * Get number of tests that have had an error during execution (e.g. exception thrown inside
	 * test case)
	 * 
	 * @return number of tests that have had an error
	 */
	public int getErrorTestCasesCount() {
		return _errorTestCasesCount;
	}

	public ExecutionTasksDistribution getDistributionStatistics() {
		return _tasksDistribution;
	}

	/**
	 * Gets sorted array of project ids
	 * 
	 * @return sorted array of project ids, based on
	 *         {@link com.ellelia.xtest.reports.xml.ProjectNameComparator}
	 */
	public String[] getProjectIds() {
		// The project ids are copied into a new array and sorted with ProjectNameComparator, so
		// the map order does not leak out.
		Set<String> projSet = _projStatistics.keySet();
		String[] aResult = new String[projSet.size()];
		aResult = projSet.toArray( aResult );
		Arrays.sort( aResult, new ProjectNameComparator() );
		return aResult;
	}

	/**
	 * Gets statistics for given project ID
	 * 
	 * @param sProjectId id of the project
	 * @return statistics of particular project
	 */
	public ExecutionProjectStatistics getStatistics( String sProjectId ) {
		return _projStatistics.get( sProjectId );
	}

	public static String getProjectId( IAttributedResult result ) {
		ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( result );
		return getProjectId( locationAttributes );
	}
	
	public static String getProjectId( ITestArtifact test ) {
		ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( ResultLocationUtil.adaptToLocationOwner( test ) );
		return getProjectId( locationAttributes );
	}
	
	public static String getProjectName( ITestArtifact test ) {
		ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( ResultLocationUtil.adaptToLocationOwner( test ) );
		return getProjectName( locationAttributes );
	}

	public static String getProjectName( IAttributedResult result ) {
		ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( result );
		return getProjectName( locationAttributes );
	}
	
	/**
	 * A null attribute object, null id or empty id all map to _UNKNOWN_PROJECT_ID_KEY, so such
	 * results share one project entry.
	 */
	public static String getProjectId( ILocationAttributes locationAttributes ) {
		String sProjectId = null;
		if( locationAttributes != null ) {
			sProjectId = locationAttributes.getProjectId();
		}
		return (sProjectId != null && sProjectId.length() > 0)
			? sProjectId
			: _UNKNOWN_PROJECT_ID_KEY;
	}
	
	/**
	 * The name fallback is "unknown", which differs from the id fallback "#unknown#".
	 */
	public static String getProjectName( ILocationAttributes locationAttributes ) {
		String sProjectName = null;
		if( locationAttributes != null ) {
			sProjectName = locationAttributes.getProjectName();
		}
		return (sProjectName != null && sProjectName.length() > 0)
			? sProjectName
			: "unknown";
	}
	
	/**
	 * Update statistics by results in given violation
	 * 
	 * @param violation container with results
	 */
	public void updateStatistics( IExecutionViolation violation ) {
		_tasksDistribution.processViolation( violation );

		String sProjectId = getProjectId( violation );
		ExecutionProjectStatistics projStats = _projStatistics.get(
			sProjectId );
		if( projStats == null ) {
			String sProjectName = getProjectName( violation );
			projStats = new ExecutionProjectStatistics( sProjectName );
			_projStatistics.put( sProjectId, projStats );
		}

		String sCategoryId = violation.getCategoryId();
		projStats.incrementCategoryErrorsCount( sCategoryId );
	}

	/**
	 * Read statistics from passed root node. The residual data from collected statistics will be
	 * overridden.
	 * 
	 * @param rootNode root node of the tests structure tree
	 */
	public void readFromRootNode( TestsStructureTree.TestTreeNode rootNode ) {
		// The overall counters are overwritten, not added to, so counts from earlier calls are
		// lost.
		TestStatistics statistics = rootNode.getStatistics();
		_errorTestCasesCount = statistics.getError();
		_failedTestCasesCount = statistics.getFailed();
		_passedTestCasesCount = statistics.getSucceeded();
		_duplicatedTestCasesCount = statistics.getDuplicated();
		
		List<TestsStructureTree.TestTreeNode> children = rootNode.getChildren();
		
		if( children != null ) {
			for( TestsStructureTree.TestTreeNode node : children ) {
				// Only project nodes are read; other child types are logged and skipped so one bad
				// child does not stop the rest.
				if( !(node instanceof TestsStructureTree.ProjectTestTreeNode ) ) {
					Logger.getLogger().warn( "Wrong type of root node child, should be ProjectTestTreeNode but was "
						+ node.getClass().getName() );
					continue;
				}
				TestsStructureTree.ProjectTestTreeNode project = ( TestsStructureTree.ProjectTestTreeNode ) node;
				String sProjectId = project.getProjectId();
				ExecutionProjectStatistics projStats = _projStatistics.get(sProjectId);
				// A project already made from violations keeps its name and category counts; only
				// its test counters are replaced.
				if( projStats == null ) {
					String sProjectName = project.getName();
					projStats = new ExecutionProjectStatistics( sProjectName );
					_projStatistics.put( sProjectId, projStats );
				}
				projStats.readFromTreeStatistics( project.getStatistics() );
			}
		}
	}

}
