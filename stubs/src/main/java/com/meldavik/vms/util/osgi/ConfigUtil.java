// Stand-in for the maker's vms utility library (com.meldavik.vms.util.osgi), written from its callers.
package com.meldavik.vms.util.osgi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a component's JSON configuration. The host keeps one file per component, named after its
 * PID ({@code <pid>.json}), in its configuration directory: the system property
 * {@value #CONFIG_DIR_PROPERTY}, else {@code config} in the working directory.
 */
public final class ConfigUtil
{
   public static final String CONFIG_DIR_PROPERTY = "vms.config.dir";

   private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);

   private ConfigUtil()
   {
   }

   /**
    * @return the default with each top-level property the component's file sets replaced by the
    *         file's value; the default itself if there is no file or it cannot be read
    */
   public static <T> T readConfig(String pid, Class<T> type, T defaultValue)
   {
      File file = new File(System.getProperty(CONFIG_DIR_PROPERTY, "config"), pid + ".json");
      if (!file.isFile())
      {
         return defaultValue;
      }
      ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
      try
      {
         ObjectNode merged = mapper.valueToTree(defaultValue);
         merged.setAll((ObjectNode) mapper.readTree(file));
         T config = mapper.treeToValue(merged, type);
         LOG.info("Configuration of {} read from {}", pid, file);
         return config;
      }
      catch (IOException | RuntimeException e)
      {
         LOG.warn("Unable to read the configuration of {} from {}, using the default", pid, file, e);
         return defaultValue;
      }
   }
}
