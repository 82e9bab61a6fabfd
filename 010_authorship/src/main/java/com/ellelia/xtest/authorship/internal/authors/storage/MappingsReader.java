package com.ellelia.xtest.authorship.internal.authors.storage;

import com.ellelia.xtest.authorship.internal.authors.AuthorsHelper;
import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorMappingInfo;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.IndexedKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads mappings for authors from stream. Stream content is a list of "key=value" lines, grouped
 * in sections introduced by header lines.
 * <p>
 * The result of the reading is kept in the {@link #getMappings() mappings} and {@link #getAuthors()
 * authors} collections.
 */
public class MappingsReader {

  /** if true, then no case sensitivity on author names */
  private boolean _bIgnoreCase = false;

  /**
   * Holds mappings between authors.
   */
  private final List<AuthorMappingInfo> _mapping = new ArrayList<AuthorMappingInfo>();

  /**
   * Holds mappings between email and author fields
   */
  private final List<AuthorInfo> _authors = new ArrayList<AuthorInfo>();

  /** Reads the author mappings and authors from the given stream. */
  public synchronized void read( InputStream input ) {
    // format in the file is:
    // # author to email
    // # author to author
    // key=value

    BufferedReader reader = null;

    // Pairs before any header count as author-to-author mappings, since the section flag starts
    // true.
    boolean bMappingSection = true;
    try {
      reader = new BufferedReader( new InputStreamReader( input ) );
      // Reading stops once ready() reports no buffered data, even if the stream has more to
      // deliver later.
      while( reader.ready() ) {
        String sLine = reader.readLine();
        if( sLine == null ) {
          Logger.getLogger().warn( "End of stream? Input: " + input );
          return;
        }
        sLine = sLine.trim();

        // A "#" line matching neither header is skipped, but a matching header falls through to
        // the '=' check and is then dropped there because it holds no '='.
        if( sLine.startsWith( PREFIX ) ) {
          if( isHeader( sLine, AUTHORS_MAPPING_HEADER ) ) {
            bMappingSection = true;
          } else if( isHeader( sLine, EMAILS_MAPPING_HEADER ) ) {
            bMappingSection = false;
          } else {
            continue;
          }
        }

        int idx = sLine.indexOf( '=' );
        // Lines with no '=' or with an empty key (such as "=x") are ignored.
        if( idx <= 0 ) {
          continue;
        }

        String sKey = sLine.substring( 0, idx ).trim();
        String sValue = sLine.substring( idx + 1 ).trim();

        // Only the exact value "true" turns case-insensitivity on; any other value turns it off
        // again, and the last such line read wins.
        if( "authors.ignore.case".equals( sKey ) ) {
          _bIgnoreCase = Boolean.TRUE.toString().equals( sValue );
        } else if( isAuthorLSKey( sKey ) ) {
          _authors.add( AuthorsHelper.parseAuthorStoreValue( sValue ) );
        } else if( isMappingLSKey( sKey ) ) {
          _mapping.add( AuthorsHelper.parseAuthorMappingStoreValue( sValue ) );
        } else {
          // maybe old file format -> mapping in format key=value
          if( bMappingSection ) {
            _mapping.add( new AuthorMappingInfo( sKey, sValue ) );
          } else {
            _authors.add( new AuthorInfo( sKey, sValue, null ) );
          }
        }
      }
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    } finally {
      IOUtils.close( reader );
    }
  }

  private static boolean isHeader( String sLine, String sHeader ) {
    // Drops the leading "#" and surrounding blanks, so "#  author to email" matches.
    sLine = sLine.substring( 1 ).trim();
    return sHeader.equals( sLine );
  }

  /**
   * If true, then case of the user names is ignored. For example RB==rb.
   * 
   * @return If true, then case of the user names is ignored. For example RB==rb.
   */
  public boolean isIgnoreCase() {
    return _bIgnoreCase;
  }

  /**
   * @return the authors
   */
  public Collection<AuthorInfo> getAuthors() {
    // The live list is returned, and repeated read() calls append to it rather than replacing it.
    return _authors;
  }

  /**
   * @return the mapping
   */
  public Collection<AuthorMappingInfo> getMappings() {
    return _mapping;
  }

  private static boolean isAuthorLSKey( String sKey ) {
    return "authors.user".equals( new IndexedKey( sKey ).getBaseKey() ); //$NON-NLS-1$
  }

  private static boolean isMappingLSKey( String sKey ) {
    return "authors.mapping".equals( new IndexedKey( sKey ).getBaseKey() ); //$NON-NLS-1$
  }

  private static final String PREFIX = "#"; //$NON-NLS-1$
  private static final String AUTHORS_MAPPING_HEADER = "author to author"; //$NON-NLS-1$
  private static final String EMAILS_MAPPING_HEADER = "author to email"; //$NON-NLS-1$
}
