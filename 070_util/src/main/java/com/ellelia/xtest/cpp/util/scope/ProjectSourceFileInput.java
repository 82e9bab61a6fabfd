/*
 * Holds a project source file together with its build data and three header collections that are
 * set separately: headers in scope, headers found outside scope, and headers for text analysis. A
 * header-connection step fills these through the setters after construction. The first two getters
 * fall back to an empty list while their collection is unset. The text-analysis getter returns
 * whatever was set, including null.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IOutsideScopeHeaderProvider;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.api.scope.ITextAnalysisHeaderProvider;

import java.util.Collection;
import java.util.Collections;

public class ProjectSourceFileInput extends ProjectFileTestableInput
implements ISourceFileScope, IOutsideScopeHeaderProvider, ITextAnalysisHeaderProvider {

   private Collection<IHeaderFileScope> _headers = null;
   private Collection<IHeaderFileScope> _headersTxt = null;
   private Collection<IHeaderFileScope> _outsideScopeHeaders = null;

   private final IBuildData _buildData;

   public ProjectSourceFileInput( FileProjectInfo fileProjectInfo, IBuildData buildData ) {
      super( fileProjectInfo );

      _buildData = buildData;
   }

   @Override
   public IBuildData getBuildData() {
      return _buildData;
   }

   @Override
   public Collection<IHeaderFileScope> getHeaderFiles() {
      // Collections.emptyList() is immutable, so callers must not add to the result while no
      // headers are set.
      final Collection<IHeaderFileScope> emptyHeaders = Collections.emptyList();
      return ( _headers != null )
         ? _headers
         : emptyHeaders;
   }

   @Override
   public void setHeaderFiles( Collection<IHeaderFileScope> headers ) {
      // Stores the caller's collection by reference, so later changes to it show through
      // getHeaderFiles.
      _headers = headers;
   }

   public Collection<IHeaderFileScope> getOutsideScopeHeaderFiles() {
      final Collection<IHeaderFileScope> emptyHeaders = Collections.emptyList();
      return ( _outsideScopeHeaders != null )
         ? _outsideScopeHeaders
         : emptyHeaders;
   }

   @Override
   public void setOutsideScopeHeaderFiles( Collection<IHeaderFileScope> outsideScopeHeaders ) {
      _outsideScopeHeaders = outsideScopeHeaders;
   }

   public void setHeaderFilesForTextAnalysis( Collection<IHeaderFileScope> headers ) {
      _headersTxt = headers;
   }

   @Override
   public Collection<IHeaderFileScope> getHeaderFilesForTextAnalysis() {
      // Unlike the other getters, this one has no empty fallback and returns null until the setter
      // has been called.
      return _headersTxt;
   }
}
