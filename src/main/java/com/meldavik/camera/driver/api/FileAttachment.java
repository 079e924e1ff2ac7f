/*
 * A named file with its content type and its bytes.
 */
package com.meldavik.camera.driver.api;

/**
 * A file handed out by a device, such as a configuration backup.
 */
public class FileAttachment
{
   private final String name;
   private final String contentType;
   private final byte[] data;

   public FileAttachment(String name, String contentType, byte[] data)
   {
      this.name = name;
      this.contentType = contentType;
      // The array is stored and handed out as the same reference, so writes to it by any holder
      // are seen by all the others.
      this.data = data;
   }

   public String getName()
   {
      return name;
   }

   public String getContentType()
   {
      return contentType;
   }

   public byte[] getData()
   {
      return data;
   }
}
