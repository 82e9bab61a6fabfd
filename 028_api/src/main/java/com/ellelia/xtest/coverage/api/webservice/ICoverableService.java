package com.ellelia.xtest.coverage.api.webservice;

import java.util.List;

public interface ICoverableService
{
   /**
    * Each constant carries a display label; toString returns it, so UNKNOWN prints as "Unknown
    * Service" rather than its constant name.
    */
   public enum ServiceType {
      REST("REST"),
      SOAP("SOAP"),
      UNKNOWN("Unknown Service");
      private String _name;
      private ServiceType(String name) {
         _name = name;
      }
      @Override
      public String toString() {
         return _name;
      }
   }

   ServiceType getType();

   /**
    * @return The service definition (WSDL or Swagger spec) file URL
    */
   String getDefinitionUrl();

   /**
    * @return Deployed service base URL
    */
   String getBaseUrl();

   /**
    * The resources of this service that coverage is measured against.
    */
   List<ICoverableResource> getResources();
}
