package com.ellelia.xtest.ai.assistant.embeddings;

import com.spotify.voyager.jni.Index;
import com.spotify.voyager.jni.Index.QueryResults;
import com.spotify.voyager.jni.Index.SpaceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NearestNeighbors {

  /**
   * Cosine space, so distances compare direction only and ignore vector length.
   */
  private static final SpaceType INDEX_SPACE_TYPE = SpaceType.Cosine;

  /**
   * Finds the nearest neighbor to each query entry in {@code candidates} by comparing cosine distance between each of the {@code queries} and all the rows of the {@code candidates}.
   *
   * @param candidates One or more rows of data in a 2D array to compare against, eg. embeddings for a small chunk of docs
   * @param queries One or more rows of data in a 2D array to find the nearest neighbor for, eg. queries for embeddings of the user's search phrases
   * @param matchDistanceCutoff Any matches with a cosine-distance higher than this will be rejected (assigned a value of {@code null}).
   * @return On success, returns a list with size equal to the number of queries where each element is the index of the nearest neighbor to the corresponding query.
   */
  public static List<Integer> findBestMatches(float[][] candidates, float[][] queries, float matchDistanceCutoff) {
    List<Integer> matches = new ArrayList<>();
    try {
      // Only the single closest candidate is requested per query.
      List<QueryResults> queryResultsList = query(candidates, queries, 1);
      for (QueryResults queryResults : queryResultsList) {
        // Assumes each result has at least one entry; query() caps k at the candidate count, which
        // is at least 1 when candidates are non-empty.
        float distance = queryResults.getDistances()[0];
        if(distance <= matchDistanceCutoff){
          // Labels are the row positions assigned in createIndex, so the cast gives the
          // candidate's row index.
          int index = (int) queryResults.getLabels()[0];
          matches.add(index);
        } else {
          matches.add(null);
        }
      }
    } catch (IOException e) {
      // if indexing fails, revert to no match
      Logger.getLogger().debug("Failed to build index", e);
      // Keeps the contract of one entry per query even on failure; every entry is null.
      matches = Stream.<Integer>generate(() -> null).limit(queries.length).collect(Collectors.toList());
    }
    return matches;
  }

  /**
   * Query the model for the k approximate nearest neighbors for each provided query embedding.
   *
   * @param candidates A 2D array with one candidate embedding per row and whose columns represent data points in the embedding.
   * @param queries A 2D array with one query embedding per row and whose columns represent data points in the embedding.
   * @param n The number of nearest-neighbors to approximate for each of the {@code queries}, limited to the number of candidates.
   * @return A list with one QueryResults object (with labels and distances) from Voyager per query.
   * @throws IOException If the index cannot be created or closed.
   */
  public static List<QueryResults> query(float[][] candidates, float[][] queries, int n) throws IOException {
    List<QueryResults> resultsList = new ArrayList<>();
    // No candidates yields an empty list, not a list of nulls; findBestMatches then returns an
    // empty list.
    if (candidates.length == 0) {
      return resultsList;
    }
    try (Index index = createIndex(candidates)) {
      // Asking for more neighbours than there are items is clamped, e.g. n=5 with 3 candidates
      // queries 3.
      n = Math.min(candidates.length, n);
      for(int i = 0; i < queries.length; i++)
      {
        QueryResults results = index.query(queries[i], n);
        resultsList.add(results);
      }
    }
    return resultsList;
  }

  public static Index createIndex(float[][] candidates) throws IOException
  {
    if (candidates == null || candidates.length < 1)
    {
      throw new IOException("Could not create index due to missing candidates");
    }

    try
    {
      // The index dimension comes from the first row, so every candidate and query must have that
      // same length.
      final int dimension = candidates[0].length;
      Index index = new Index(INDEX_SPACE_TYPE, dimension);
      long[] rowIds = new long[candidates.length];
      for (int i = 0; i < rowIds.length; i++)
      {
        rowIds[i] = i;
      }
      // Row i is labelled i, so a query label maps straight back to its row.
      index.addItems(candidates, rowIds, 1);
      // The search breadth is capped at 50 and at the item count, e.g. 20 candidates gives 20.
      index.setEf(Math.min(50, candidates.length));
      return index;
    }
    catch (Throwable e)
    {
      // Any failure, including native errors, is reported as IOException so callers handle a
      // single type.
      throw new IOException("Could not initialize index", e);
    }
  }

}
