/*
 * Creates the xml result reporter through the safe factory base, but returns null instead when
 * report.transformer.reporter is false, ignoring letter case and surrounding spaces.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.services.AbstractSafeServiceFactory;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class XMLReporterServiceFactory extends AbstractSafeServiceFactory<IResultReporterService, IParasoftServiceContext> implements IResultReporterService.Factory{

    public XMLReporterServiceFactory(){
        super();
    }

    @Override
    public final IResultReporterService getService( IParasoftServiceContext context ){
        // Any other value, including an unset property, leaves the reporter enabled.
        String sReporterEnabled = context.getPreferences().getProperty( "report.transformer.reporter");
        if(sReporterEnabled!=null && "false".equalsIgnoreCase( sReporterEnabled.trim() )) {
          return null;
        }
        return super.getService( context );
    }

    /**
     * Creates XMLReporterService instance.
     */
    @Override
    protected IResultReporterService createService( IParasoftServiceContext context ){
        return new XMLReporterService( context );
    }
}
