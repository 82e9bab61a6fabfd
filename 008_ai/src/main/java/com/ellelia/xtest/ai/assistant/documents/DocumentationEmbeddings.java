/*
 * Computes an embedding vector for each non-blank document through the AI service and stores the
 * results by path. The constructor trims the documents and orders them smallest first.
 * preCalculatedResult loads vectors already known and drops those documents, and calculate sends
 * the rest in batches whose size adapts to failures, finishing with one request per document for
 * whatever batching left. The listener sets the largest batch, decides whether to keep going,
 * receives the growing map after each success, and chooses whether an error stops the work.
 */
package com.ellelia.xtest.ai.assistant.documents;

import com.ellelia.xtest.ai.AIEmbeddingParameters;
import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DocumentationEmbeddings {

   public DocumentationEmbeddings( Map<String, String> files, IParasoftServiceContext context ) {
      _context = context;
      for( Map.Entry<String, String> file : files.entrySet() ) {
         String contents = file.getValue();
         if( contents == null || contents.trim().isEmpty() ) {
            continue;
         }
         _filesList.add( new Pair<>( file.getKey(), contents.trim() ) );
      }
      // sort by contents length, so that the smaller documents are handled first
      _filesList.sort( ( a, b ) -> a.getSecond().length() - b.getSecond().length() );
   }

   public void preCalculatedResult( Map<String, float[]> existingEmbeddings ) {
      if( existingEmbeddings != null ) {
         // Cached vectors are kept even for paths that are no longer among the current documents.
         _pathToEmbedding.putAll( existingEmbeddings );
         // remove documents that are already present
         _filesList.removeIf( p -> existingEmbeddings.containsKey( p.getFirst() ) );
      }
   }

   public void calculate( IEmbeddingsCallListener listener ) {
      int maxTestChunk = listener.getMaxTestChunk( _filesList.size() );
      int minTestChunk = 2; // min test chunk size - if calculation for that size fails, the we fallback to using one request per document

      // these values should be in ascending order
      List<Integer> bands = Arrays.asList( 2, 10, 50, 200, 500, 1000, 2000 );
      // Example with a max of 100: bands 2, 10 and 50 are pushed so 50 is on top, then 2 is added,
      // giving pops of 2, 50, 10, 2.
      Deque<Integer> chunks = new ArrayDeque<>();
      // collect the band values <= the max test chunk, the largest one on top
      for( Integer band : bands ) {
         if( band <= maxTestChunk ) {
            chunks.push( band );
         }
      }
      if( chunks.size() > 1 ) {
         // add min value on top if there is more than one fitting value
         chunks.push( minTestChunk );
      }

      // With no fitting band, meaning a max below 2, the whole remaining list is sent as one
      // batch.
      int chunk = chunks.isEmpty() ? _filesList.size() : chunks.pop();
      while( !_filesList.isEmpty() && listener.shouldContinueRetrieval() ) {
         try {
            getSectionEmbeddings( _filesList, chunk, _pathToEmbedding );
            listener.embeddingsGenerated( _pathToEmbedding );
            // After the small probe batch succeeds, the size jumps to the largest band, and later
            // successes keep that size.
            if( chunk <= minTestChunk && !chunks.isEmpty() ) {
               chunk = chunks.pop();
            }
         } catch( AIException e ) {
            if( !listener.exceptionCaught( null, e ) ) {
               return;
            }
            // Each failure drops to the next smaller band; a failure at size 2 or with no band
            // left ends batching.
            if( chunk > minTestChunk && !chunks.isEmpty() ) {
               chunk = chunks.pop();
            } else {
               break;
            }
         }
      }
      // Sends the remaining documents, including any batch that failed, one request at a time;
      // this is skipped when exceptionCaught returned false above.
      getEmbeddingsIndividually( _filesList, _pathToEmbedding, listener );
   }

   /**
    * Returns the live map that calculate keeps filling, not a copy.
    */
   public Map<String, float[]> getEmbeddings() {
      return _pathToEmbedding;
   }

   public interface IEmbeddingsCallListener {
      int getMaxTestChunk( int fileCount );

      boolean shouldContinueRetrieval();

      void embeddingsGenerated( Map<String, float[]> embeddings );

      boolean exceptionCaught( String path, AIException exception );
   }

   private void getSectionEmbeddings( List<Pair<String, String>> files, int chunkLimit, Map<String, float[]> embeddings )
      throws AIException {
      int fileCount = files.size();
      if( chunkLimit > fileCount ) {
         chunkLimit = fileCount;
      }
      getEmbeddingsInBulk( files.subList( 0, chunkLimit ), embeddings );
      // Documents are removed only after the bulk call succeeds, so a failed batch stays at the
      // front of the list for the next attempt.
      files.subList( 0, chunkLimit ).clear();
   }

   private void getEmbeddingsInBulk( List<Pair<String, String>> files, Map<String, float[]> embeddings ) throws AIException {
      List<String> contents = files.stream().map( Pair::getSecond ).collect( Collectors.toList() );
      List<float[]> emb = getEmbeddings( contents, _context );
      // A count mismatch is raised as an AIException so calculate treats it like any failed batch;
      // results are matched to paths by position.
      if( emb.size() != files.size() ) {
         throw new AIException( "Unexpected number of embeddings received" );
      }
      for( int i = 0; i < emb.size(); ++i ) {
         embeddings.put( files.get( i ).getFirst(), emb.get( i ) );
      }
   }

   private void getEmbeddingsIndividually( List<Pair<String, String>> files, Map<String, float[]> embeddings,
      IEmbeddingsCallListener listener ) {
      boolean previousFailure = false;
      for( Pair<String, String> file : files ) {
         if( !listener.shouldContinueRetrieval() ) {
            return;
         }
         try {
            List<float[]> emb = DocumentationEmbeddings.getEmbeddings( Arrays.asList( file.getSecond() ), _context );
            embeddings.put( file.getFirst(), emb.get( 0 ) );
            listener.embeddingsGenerated( embeddings );
         } catch( AIException e ) {
            if( !listener.exceptionCaught( file.getFirst(), e ) ) {
               return;
            }
            // A failing document is skipped once, but a second failure anywhere ends the run,
            // because the flag is never cleared.
            if( previousFailure ) {
               return;
            }
            previousFailure = true;
         }
      }
   }

   private static List<float[]> getEmbeddings( List<String> contents,
      IParasoftServiceContext context ) throws AIException {
      return AIUtil.getAIService( context ).getEmbeddings( new AIEmbeddingParameters( contents ) ).getEmbeddings();
   }

   private final List<Pair<String, String>> _filesList = new ArrayList<>();
   private final Map<String, float[]> _pathToEmbedding = new HashMap<>();
   private final IParasoftServiceContext _context;
}
