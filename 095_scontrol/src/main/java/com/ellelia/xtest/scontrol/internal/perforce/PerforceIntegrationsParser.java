package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.scontrol.internal.perforce.IntegrationRecord.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PerforceIntegrationsParser {

  private PerforceIntegrationsParser(){
    //this class avoids instantiation.
  }

  private static final String INFO_PREFIX = "info: ";

  public static List<IntegrationRecord> uniquePathsList(List<IntegrationRecord> integrations_){
    List<IntegrationRecord> result_ = new ArrayList<IntegrationRecord>();
    Set<String> included_ = new HashSet<String>();
    for( IntegrationRecord record_ : integrations_ ) {
      // The key joins the paths with no separator, so "a"+"bc" and "ab"+"c" collide; the first
      // record per key wins.
      String sKey_ = record_.getPath1() + record_.getPath2();
      if( included_.add( sKey_ ) ) {
        result_.add( record_ );
      }
    }
    return result_;
  }

  /**
   * Output exapmples:
   *
   * <pre>

  # Ignored - integrated from renamed
  info: //DEPOT/UserA/MAIN/folder0 //DEPOT/UserA/MAIN/folder1 - ignored by //DEPOT/UserA/MAIN/folder1
  # Integrate
  info: //DEPOT/UserA/MAIN/folder0 //DEPOT/UserA/MAIN/folder0 - integrate from deleted
  info: //DEPOT/UserA/MAIN/TEST.txt - ignored by //DEPOT/UserA/MAIN/TEST.txt
  # Ignored - integrated to renamed
  info: //DEPOT/UserA/MAIN/folder0/TEST.txt#2-3 //DEPOT/UserA/MAIN/folder0/TEST.txt#3 - ignored by //DEPOT/UserA/MAIN/folder0/TEST.txt
  # Integrate
  info: //DEPOT/UserA/MAIN/folder0/TEST.txt#1,2 //DEPOT/UserA/MAIN/folder0/TEST.txt#3 - ignored by //DEPOT/UserA/MAIN/folder0/TEST.txt
  # Integrate(copy)
  info: //DEPOT/UserA/MAIN/T.txt#1 //DEPOT/UserA/MAIN/T2.txt - branch from //DEPOT/UserA/MAIN/T.txt#1
  # Integrate
  info: //DEPOT/UserA/MAIN/TEST.txt#1 //DEPOT/UserA/MAIN/TEST2.txt - branch from deleted
  info: //DEPOT/UserA/MAIN/TEST.txt#2 //DEPOT/UserA/MAIN/TEST.txt - delete from deleted
  *<pre/>
   *
   */
  public static List<IntegrationRecord> parseOutput( List<String> lOutput_ ){
    List<IntegrationRecord> result_ = new ArrayList<IntegrationRecord>();
    for( String sLine_ : lOutput_ ) {
      // The type is detected on the full line, so the prefix is irrelevant to matching.
      Type type_ = findType(sLine_);
      if( type_==null ) {
        Logger.getLogger().debug( "Not supported integration type: " + sLine_ );
        continue;
      }
      if( sLine_.startsWith( INFO_PREFIX ) ) {
        sLine_ = sLine_.substring( INFO_PREFIX.length() );
      }
      String sKeyword_ = type_.getKeyword();
      int      idx1_ = sLine_.indexOf( sKeyword_ );
      if( idx1_<0 ) {
        // findType matched this keyword anywhere in the line, so it cannot be missing unless the
        // line changed.
        throw new IllegalStateException( "Word " + sKeyword_ + " should be present - type has been assigned: " + type_.toString() );
      }
      int      idx2_ = idx1_ + sKeyword_.length();
      String   sSourcePath = sLine_.substring( 0, idx1_ );
      String   sTargetPath = sLine_.substring( idx2_ );
      int      revisionsIdx_ = sSourcePath.indexOf( '#' );
      // A '#' at index 0 is kept, so only paths with text before the revision are stripped, e.g.
      // "x#1,2" becomes "x".
      if( revisionsIdx_ > 0 ){
        sSourcePath = sSourcePath.substring( 0, revisionsIdx_ );
      }
      revisionsIdx_ = sTargetPath.indexOf( '#' );
      if( revisionsIdx_ > 0 ){
        sTargetPath = sTargetPath.substring( 0, revisionsIdx_ );
      }
      IntegrationRecord record_ = new IntegrationRecord( sSourcePath.trim(), sTargetPath.trim() , type_);
      result_.add( record_ );
    }
    return result_;
  }

  private static Type findType( String sLine_ ) {
    // The first match in enum declaration order wins, so a more specific keyword must come before
    // any keyword it contains.
    for( Type type_ : Type.values() ) {
      if( sLine_.contains( type_.getKeyword() ) ){
        // The Ignored keyword is refined to IgnoredBy when the line also contains the IgnoredBy
        // keyword.
        if( type_ == Type.Ignored && sLine_.contains( Type.IgnoredBy.getKeyword() ) ){
          return Type.IgnoredBy;
        }else{
          return type_;
        }
      }
    }
    return null;
  }

}
