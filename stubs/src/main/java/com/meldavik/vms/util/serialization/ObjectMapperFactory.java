// Stand-in for the maker's vms utility library (com.meldavik.vms.util.serialization), written from its callers.
package com.meldavik.vms.util.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;

public final class ObjectMapperFactory
{
   private ObjectMapperFactory()
   {
   }

   /**
    * @return a JSON mapper that knows Optional, Guava collections and Joda times, writes dates as
    *         text and skips properties it does not know
    */
   public static ObjectMapper createDefaultMapper()
   {
      return new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new GuavaModule())
            .registerModule(new JodaModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
   }
}
