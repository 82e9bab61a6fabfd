package com.ellelia.xtest.suppressions.internal.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.path.SimplePathContext;
import com.ellelia.xtest.common.services.DefaultServicesProvider;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.util.SharingZipUtil;
import com.ellelia.xtest.share.internal.local.LocalSharingRepository;
import com.ellelia.xtest.share.internal.local.LocalSharingSettings;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShareSuppressionsStorageTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _provider = new DefaultServicesProvider();

  @Before
  public void setUp() {
    _provider.install();
  }

  @After
  public void tearDown() {
    _provider.uninstall();
  }

  @Test
  public void storedSuppressionsStayWhenTheRepositoryBecomesUnreachable() throws Exception {
    Properties prefs = new Properties();
    prefs.setProperty( "local.share.dir", _tmp.newFolder( "share" ).getAbsolutePath() );
    IParasoftServiceContext context = () -> prefs;
    boolean[] reachable = { true };
    ISharingRepository repository = new LocalSharingRepository( new LocalSharingSettings( context ) ) {
      @Override
      public AsyncBoolResult isEnabled( AsyncParams params ) {
        return AsyncBoolResult.getValue( params, reachable[0] );
      }
    };
    _provider.registerService( ISharingRepository.class, repository );
    IShare share = repository.getShare( "team" );
    String sFolder = "suppressions" + repository.getPathSeparator() + "main.c";
    byte[] abStored = "<suppressions/>".getBytes( StandardCharsets.UTF_8 );
    SharingZipUtil.putZippedFile( share, sFolder, "supp.xml", abStored );
    ShareSuppressionsStorage storage = new ShareSuppressionsStorage( context, "team", "supp.xml" );
    assertFalse( storage.isReadOnly() );

    reachable[0] = false;
    try {
      storage.storeSuppressions( new SimplePathContext( "main.c" ), new HashSet<IStorableSuppression>() );
      fail( "a read-only storage accepted a write" );
    } catch( SuppressionsException e ) {
      // expected
    }
    assertArrayEquals( abStored, SharingZipUtil.getZippedFile( share, sFolder, "supp.xml" ) );
  }
}
