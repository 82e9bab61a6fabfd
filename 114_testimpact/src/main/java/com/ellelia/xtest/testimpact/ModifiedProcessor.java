/*
 * Finds which recorded sources, tests and suites from a reference report differ from their local
 * copies, and which tests are affected by the changed sources. processReports walks the report's
 * three resource lists, maps each recorded URI to a local path through remoteToLocal, and keeps a
 * resource through checkLocalResource only when its file hash differs. The locRefs of changed
 * sources then select related test ids from the coverage file, and the resources of those tests
 * are resolved locally without a hash check. Path-mapping state lives in static fields shared by
 * all calls, so processReports resets it at its start and end.
 */
package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.testimpact.dto.IModifiedDTO;
import com.ellelia.xtest.testimpact.dto.IReportDTO;
import com.ellelia.xtest.testimpact.dto.ITestData;
import com.ellelia.xtest.testimpact.dto.ModifiedDTO;
import com.ellelia.xtest.testimpact.reports.parsers.CoverageParser;
import com.ellelia.xtest.testimpact.reports.resource.Resource;
import com.ellelia.xtest.testimpact.scope.IDirectSourcesScope;
import com.ellelia.xtest.testimpact.scope.IRootDirSourcesScope;
import com.ellelia.xtest.testimpact.utils.FileHash;
import com.ellelia.xtest.testimpact.utils.MappingPathUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ModifiedProcessor
{

    private static Logger _LOGGER = LoggerFactory.getLogger( ModifiedProcessor.class );

    /**
     * Remote root of the recorded solution, searched only for direct scopes; processReports tries
     * the source list first, then the test list, then the suite list, while it is still null.
     */
    private static Path _REMOTE_SOLUTION_DIR = null;
    private static Path _REMOTE_PREFIX = null;
    /**
     * The remote and local prefixes are learned from the first path variation that exists and are
     * then reused for every later resource of the same run; they are cleared when each run starts.
     */
    private static Path _LOCAL_PREFIX = null;

    /**
     * Returns a DTO holding changed sources, tests and suites, the test ids related to changed
     * sources, and the affected test resources resolved locally.
     */
    public static final IModifiedDTO processReports( IRootDirSourcesScope sourcesScope, File referenceCoverageFile,
                                                     IReportDTO reportDTO )
            throws IOException, ParserConfigurationException, SAXException
    {
        ModifiedDTO modifiedDTO = new ModifiedDTO();
        // Prefixes must be cleared before any resource is mapped, or paths learned in a previous
        // run would be applied to this one.
        _REMOTE_PREFIX = null;
        _LOCAL_PREFIX = null;
        List<Resource> cOldResource = reportDTO.getExistingResources();
        List<Resource> cOldTest = reportDTO.getExistingTestResources();
        List<Resource> cOldSuites = reportDTO.getExistingSuiteResources();

        if( sourcesScope instanceof IDirectSourcesScope ) {
            _REMOTE_SOLUTION_DIR = MappingPathUtil.findRemoteRoot( (IDirectSourcesScope)sourcesScope, cOldResource );
        }
        List<Resource> modifiedResources = new ArrayList<>();
        // A resource is kept only if it resolves to a local file whose hash differs from the
        // recorded one; unresolved or unreadable files are dropped.
        for( Resource oldResource : cOldResource ) {
            Resource newResource = checkLocalResource( sourcesScope, oldResource );
            if( newResource != null ) {
                modifiedResources.add( newResource );
            }
        }
        modifiedDTO.setModifiedResources( modifiedResources );

        if( _REMOTE_SOLUTION_DIR == null && sourcesScope instanceof IDirectSourcesScope ) {
            _REMOTE_SOLUTION_DIR = MappingPathUtil.findRemoteRoot( (IDirectSourcesScope)sourcesScope, cOldTest );
        }
        List<Resource> modifiedTestResources = new ArrayList<>();
        for( Resource oldTest : cOldTest ) {
            Resource newResource = checkLocalResource( sourcesScope, oldTest );
            if( newResource != null ) {
                modifiedTestResources.add( newResource );
            }
        }
        modifiedDTO.setModifiedTestResources( modifiedTestResources );

        if( _REMOTE_SOLUTION_DIR == null && sourcesScope instanceof IDirectSourcesScope ) {
            _REMOTE_SOLUTION_DIR = MappingPathUtil.findRemoteRoot( (IDirectSourcesScope)sourcesScope, cOldSuites );
        }
        List<Resource> modifiedSuiteResources = new ArrayList<>();
        for( Resource oldSuite : cOldSuites ) {
            Resource newResource = checkLocalResource( sourcesScope, oldSuite );
            if( newResource != null ) {
                modifiedSuiteResources.add( newResource );
            }
        }

        modifiedDTO.setModifiedSuiteResources( modifiedSuiteResources );

        // Only changed sources, not changed tests or suites, decide relatedness: a locRef id
        // counts when any modified source resource carries the same locRef.
        modifiedDTO.setModifiedRelatedTests( CoverageParser.parseLocRelatedTestIds( referenceCoverageFile,
                locRefId -> modifiedResources.stream()
                                             .filter( modifiedResource -> modifiedResource.getLocRef().equals( locRefId ) )
                                             .collect( Collectors.toList() )
                                             .size() > 0 ) );

        List<ITestData> testsData = reportDTO.getExistingReportTests();
        // Turns related test ids into the locRefs of their report entries, so a related test whose
        // entry has locRef L selects every test resource with locRef L.
        Set<String> existingAffectedTestLocRef = testsData.stream()
                                                          .filter( testData -> modifiedDTO.getModifiedRelatedTests()
                                                                                          .contains( testData.getId() ) )
                                                          .map( testData -> testData.getLocRef() )
                                                          .collect( Collectors.toSet() );
        List<Resource> existingAffectedTestResources = reportDTO.getExistingTestResources()
                                                                .stream()
                                                                .filter( resource -> existingAffectedTestLocRef.contains( resource.getLocRef() ) )
                                                                .collect( Collectors.toList() );

        List<Resource> locallyAffectedTestResources = new ArrayList<>();

        for( Resource oldAffected : existingAffectedTestResources ) {
            // ignoreHash is true here, so each affected test that exists locally is returned even
            // when its content is unchanged.
            Resource newResource = checkLocalResource( sourcesScope, oldAffected, true );
            if( newResource != null ) {
                locallyAffectedTestResources.add( newResource );
            }
        }

        modifiedDTO.setAffectedTestResources( locallyAffectedTestResources );

        // Cleared so that the next call starts a fresh remote-root search; the prefixes are
        // cleared when each call starts.
        _REMOTE_SOLUTION_DIR = null;
        return modifiedDTO;
    }

    /**
     * Default lookup, which returns a resource only when the local file's hash has changed.
     */
    private static Resource checkLocalResource( IRootDirSourcesScope sourcesScope, Resource oldResource )
            throws IOException
    {
        return checkLocalResource( sourcesScope, oldResource, false );
    }

    /**
     * Builds a new resource with the local file URI, the current hash and the old locRef, or
     * returns null when the URI is missing, no local file is found, hashing fails, or the hash
     * matches and ignoreHash is false.
     */
    private static Resource checkLocalResource( IRootDirSourcesScope sourcesScope, Resource oldResource,
                                                boolean ignoreHash )
            throws IOException
    {
        Resource result = null;
        if( oldResource == null || oldResource.getUri() == null ) {
            return null;
        }
        Optional<Path> oLocalResourcePath = remoteToLocal( sourcesScope, oldResource );
        if( !oLocalResourcePath.isPresent() ) {
            return null;
        }
        try {
            File localResourceFile = oLocalResourcePath.get().toFile();
            int hash = FileHash.hashFile( localResourceFile );
            // Example: a recorded hash of 42 and a current hash of 42 give null unless ignoreHash
            // is set; a current hash of 17 gives a new resource carrying 17.
            if( ignoreHash || hash != oldResource.getHash() ) {
                result = new Resource( localResourceFile.toURI().toString(), hash, oldResource.getLocRef() );
            }
            _LOGGER.debug( "TIA-CORE: Modified resource locRef: " + oldResource.getLocRef() + ", uri: "
                           + oldResource.getUri() + ", current hash: " + hash );
        } catch( IOException exc ) {
            // A read failure is logged and leaves result null, so the file is treated as not
            // modified instead of ending the run.
            _LOGGER.warn( "TIA-CORE: Cannot count hash for file: " + oLocalResourcePath.get().toString() + " ("
                          + exc.getMessage() + ")" );
        }
        return result;
    }

    /**
     * Resolves a recorded URI to an existing local path by trying three strategies in order, and
     * returns empty when none finds a file or the URI cannot be parsed.
     */
    private static Optional<Path> remoteToLocal( IRootDirSourcesScope sourcesScope, Resource oldResource )
    {
        try {
            Path remotePath = MappingPathUtil.urlToPath( oldResource.getUri() );
            // The first strategy reuses the prefixes learned from an earlier resource of this run
            // and is accepted only if the mapped file exists.
            Path mappedPath = MappingPathUtil.mapPath( remotePath, _REMOTE_PREFIX, _LOCAL_PREFIX );
            if( mappedPath != null && Files.exists( mappedPath ) ) {
                return Optional.ofNullable( mappedPath );
            }

            // For direct scopes the search result is returned as it is, even when empty, so the
            // variation loop and the not-found log below are not reached.
            if( sourcesScope instanceof IDirectSourcesScope ) {
                IDirectSourcesScope directResourceScope = (IDirectSourcesScope)sourcesScope;

                Path matchingPath = MappingPathUtil.findMatchingFiles( directResourceScope, remotePath, _REMOTE_SOLUTION_DIR );
                return Optional.ofNullable( matchingPath );
            }

            // The last strategy takes the first candidate variation that exists and stores its
            // roots as prefixes, so later resources can take the mapping at the top.
            List<MappingPathUtil.PathVariation> cPathVariation = MappingPathUtil.createVariationsToCheck( sourcesScope, remotePath );
            for( MappingPathUtil.PathVariation pathVariation : cPathVariation ) {
                if( Files.exists( pathVariation.getPath() ) ) {
                    _REMOTE_PREFIX = MappingPathUtil.findRemoteRoot( remotePath, pathVariation.getPath(), sourcesScope );
                    _LOCAL_PREFIX = pathVariation.getRoot();
                    return Optional.ofNullable( pathVariation.getPath() );
                }
            }

        } catch( URISyntaxException e ) {
            // A malformed URI skips only this resource.
            _LOGGER.warn( "TIA-CORE: Incorrect URI! Resource locRef: " + oldResource.getLocRef() + " has uri: "
                          + oldResource.getUri() );
            return Optional.empty();
        }

        _LOGGER.info( "TIA-CORE: Local file not found! Resource locRef: " + oldResource.getLocRef() + " has uri: "
                      + oldResource.getUri() );

        return Optional.empty();
    }

}
