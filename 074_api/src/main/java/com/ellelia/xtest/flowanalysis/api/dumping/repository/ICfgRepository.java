package com.ellelia.xtest.flowanalysis.api.dumping.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.api.cfg.ISessionCfgRepository;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ICompactCfg;
import com.ellelia.xtest.flowanalysis.common.IJob;
import com.ellelia.xtest.language.api.JsonLangReader;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The interface of persistent storage for method CFGs (control flow graphs).
 * <p>
 * The implementations should take care of all aspects of storage task, i.e. detection of missing
 * elements, updating of existing elements, adding of new elements, storing the information
 * about compiled elements.
 * <p>
 * The method {@code close} will be finally called to make the underlaying system release all
 * hanging data.
 */
public interface ICfgRepository {

   /**
    * Initializes the repository. This method should be called once at the beginning of the repository
    * life cycle.
    * @throws IOException if the method is unable to open the repository files or other resources.
    */
   void open() throws IOException;

   /**
    * Closes the repository. This method should be called once before the end of the repository
    * life cycle.
    * <p>
    * Note that implementations are free to make the repository data incompatible after that.
    */
   void close();

   /**
    * Requests the repository to reset its data.
    * <p>
    * All stored data should be erased and any associated resources be freed. The state of the
    * repository should correspond to one just before calling {@code open()}.
    */
   void reset();

   /**
    * Requests the repository to clear all the in-memory data.
    * <p>
    * This is safe step to perform as the persistent data are still there; and the only side effect it
    * clears all the indices/caches within the repository.
    */
   void clearInMemoryData();

   /**
    * Tells if the repository is compatible with given state of runtime environment. This method
    * should be called once at the beginning of the repository life cycle.
    * @return {@code true} if the repository is compatible, or {@code false} in other case.
    */
   boolean isRepositoryCompatible();

   /**
    * Returns the stored CFG for a given identifier. If there is no such CFG, {@code null} is
    * returned.
    * @param cfgKey the key considered in query (included to the CFG identifier)
    * @param lang  the language backend to be used to analyze the model first
    * @return the CFG object.
    */
   IMethodCfg retrieveCfg(ICfgIdentifier cfgKey, JsonLangReader lang);

   /**
    * Returns the stored CFG for a given identifier. If there is no such CFG, {@code null} is
    * returned. This method returns the compact CFG representation.
    * @param cfgKey the key considered in query (included to the CFG identifier)
    * @param langReader  the language backend to be used to analyze the model first
    * @return the compact CFG object.
    */
   ICompactCfg retrieveCompactCfg(ICfgIdentifier cfgKey, JsonLangReader langReader);

   /**
    * Obtains Ids of all CFGs available in the repository.
    * @return the collection of all available Ids.
    */
   Collection<ICfgIdentifier> getAllCfgIds();

   /**
    * Stores CFGs for given list of methods.
    * @param file the file that uniquely identifies source from which the CFGs were generated
    * @param listFlow the CFGs generated for the source
    */
   void storeCfgs( IFileTestableInput file, Collection<IMethodCfg> listFlow );

   /**
    * Checks if containing directory for a file described by the parameter {@code file} exists in
    * the repository and has revision matching the file itself. File revision means the 'hash' (int).
    * @param file file to be checked
    * @return {@code true} if the repository does not contain any data for the file, or the file
    * revision matches the revision stored in the repository.
    */
   boolean isRepositoryFileRevisionMatching( IFileTestableInput file );

   /**
    * Checks if the repository data is empty (no data was ever stored to the underlaying directory)
    * and the repository should be considered non-existing by a test configuration.
    * @param testConfigurationContext the test configuration context; can be {@code null} in some cases
    * @return {@code true} if the repository is empty.
    */
   boolean isEmpty(ITestConfigurationServiceContext testConfigurationContext);

   /**
    * Builds a list of jobs allowing to initalize the repository.
    * @param files the files to be used for repository initialization
    * @param sessionCfgRepository  the CFG repository for currently processed session
    * @param console the console that can be used by the jobs
    * @param langId the ID of language
    * @return the list of jobs; the list can be empty.
    */
   List<IJob> getInitializationJobs( Set<File> files,
                                     ISessionCfgRepository sessionCfgRepository,
                                     IConsole console,
                                     String langId );

   /**
    * Reads the language data to the repository from given file.
    * @param filePath the language data file; can't be {@code null}
    * @param modelLang  the language-specific backend to be used to read the JSON files to Java objects
    */
   void readLanguageData( String filePath, JsonLangReader modelLang );

   /**
    * Reads the compact CFG data from given file and stores it in the repository.
    * @param file the file object; can't be {@code null}
    * @param sessionCfgRepository  the CFG repository for currently processed session
    */
   void readCompactData( IFileTestableInput file, ISessionCfgRepository sessionCfgRepository );

   /**
    * Runs the process of repository compactization.
    */
   void startCompactization();
}
