// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

/**
 * One MIME part that came with a multipart (MTOM/SwA) SOAP response, besides the envelope.
 */
public class SoapAttachment
{
   private final String contentId;
   private final String contentType;
   private final byte[] data;

   public SoapAttachment(String contentId, String contentType, byte[] data)
   {
      this.contentId = contentId;
      this.contentType = contentType;
      this.data = data;
   }

   /**
    * The Content-ID without its angle brackets; the body refers to it as "cid:" + id.
    */
   public String getContentId()
   {
      return contentId;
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
