/*
 * Saves and restores document embeddings in a text file keyed by a hash string. The first line
 * holds the hash, followed by alternating lines of a path and its space-separated float values.
 * load returns the stored map only when the hash matches and null otherwise; persist writes a
 * fresh file and moves it over the old one.
 */
package com.ellelia.xtest.ai.assistant.documents;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class DocumentationEmbeddingsCache {

   public DocumentationEmbeddingsCache( File file ) {
      _file = file;
   }

   public Map<String, float[]> load( String clientAndContentHash ) throws IOException {
      Map<String, float[]> fileToEmbedding = new HashMap<>();
      // A missing file makes the Scanner throw FileNotFoundException, and an empty file makes the
      // first nextLine throw.
      try( Scanner sc = new Scanner( _file ) ) {
         String hash = sc.nextLine();
         if( clientAndContentHash.equals( hash ) ) {
            while( true ) {
               if( !sc.hasNextLine() ) {
                  break;
               }
               String path = sc.nextLine();
               // A trailing path with no values line after it is dropped.
               if( !sc.hasNextLine() ) {
                  break;
               }
               String valuesLine = sc.nextLine();
               String[] values = valuesLine.split( " " );
               float[] embedding = new float[values.length];
               for( int i = 0; i < embedding.length; ++i ) {
                  embedding[i] = Float.valueOf( values[i] );
               }
               fileToEmbedding.put( path, embedding );
            }
            return fileToEmbedding;
         } else {
            // the hash has changed, return indicator
            return null;
         }
      }
   }

   public void persist( String clientAndContentHash, Map<String, float[]> fileToEmbedding ) throws IOException {
      // create file under temporary name
      File tmp = File.createTempFile( _file.getName(), ".tmp", _file.getParentFile() );
      try( PrintWriter pw = new PrintWriter( tmp ) ) {
         // write client and parameters hash
         pw.println( clientAndContentHash );
         // write embeddings
         for( Map.Entry<String, float[]> entry : fileToEmbedding.entrySet() ) {
            float[] values = entry.getValue();
            StringBuilder sb = new StringBuilder();
            // Each embedding must hold at least one value, since the first one is written without
            // a length check.
            sb.append( values[0] );
            for( int i = 1; i < values.length; ++i ) {
               sb.append( ' ' );
               sb.append( values[i] );
            }
            pw.println( entry.getKey() );
            pw.println( sb.toString() );
         }
      }
      // now use temporary name to replace actual file in atomic way
      Files.move( tmp.toPath(), _file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING );
   }

   private final File _file;
}
