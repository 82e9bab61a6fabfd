/*
 * Builds share-backed report history providers; isHistoryAvailable gates history on a license
 * feature, and each createHistoryDataProvider call looks up the sharing repository from the held
 * service context and hands it, with the stored share ID, to a new
 * ShareReportsHistoryDataProvider.
 */
package com.ellelia.xtest.reports.internal.history;

import com.ellelia.xtest.reports.IReportsHistoryProvidersFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.share.api.ISharingRepository;

import java.util.Date;

/**
 * Creates shared report history object to retrieve and write to report history. History is
 * available only when the share results upload license feature is enabled.
 *
 * @see IReportsHistoryProvidersFactory
 * @see ShareReportsHistoryDataProvider
 */
public class ShareReportsHistoryFactory implements IReportsHistoryProvidersFactory {

  private final IParasoftServiceContext _context;
  private final String _sShareId;
  /**
   * May be null, in which case isHistoryAvailable reports that no history is available.
   */
  private final ILicenseService _licenseService;

  /**
   * Creates factory creating providers.
   * 
   * @param sShareId share ID for sharing repository
   */
  public ShareReportsHistoryFactory( IParasoftServiceContext context, String sShareId, ILicenseService licenseService ) {
    _context = context;
    _sShareId = sShareId;
    _licenseService = licenseService;
  }

  public boolean isHistoryAvailable() {
    // The null check comes first so a factory built without a license service answers false
    // instead of throwing.
    if( _licenseService != null && _licenseService.isEnabled( "Team-Share-Results-Upload" ) ) {
      return true;
    }
    return false;
  }

  /**
   * @see com.ellelia.xtest.reports.IReportsHistoryProvidersFactory#createHistoryDataProvider(java.lang.String,long,Date,java.lang.String)
   */
  public IReportsHistoryDataProvider createHistoryDataProvider( String sHistoryType,
                                                                long lReportTime,
                                                                Date historyStartDate,
                                                                String sReportTag ) {
    // Patch mode is off here, so the provider loads the newest file of each earlier day rather
    // than rewriting today's file.
    return this.createHistoryDataProvider( sHistoryType,
      lReportTime,
      historyStartDate,
      sReportTag,
      false );
  }

  /**
   * @see com.ellelia.xtest.reports.IReportsHistoryProvidersFactory#createHistoryDataProvider(java.lang.String,long,Date,java.lang.String,boolean)
   */
  public IReportsHistoryDataProvider createHistoryDataProvider( String sHistoryType,
                                                                long lReportTime,
                                                                Date historyStartDate,
                                                                String sReportTag,
                                                                boolean bPatchingMode ) {
    // The repository is looked up again on every call rather than kept by the factory; if the
    // lookup yields null, the provider treats sharing as disabled, so loading and saving do
    // nothing.
    ISharingRepository sharingRepository = ServiceUtil.getService( ISharingRepository.class, _context );
    return new ShareReportsHistoryDataProvider( sHistoryType,
      sharingRepository,
      _sShareId,
      lReportTime,
      historyStartDate,
      sReportTag,
      bPatchingMode );
  }
}
