// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.namespace.NamespaceContext;

import org.w3._2003._05.soap_envelope.Fault;
import org.w3c.dom.Element;

/**
 * A SOAP 1.2 request: the JAXB body (an @XmlRootElement bean or a JAXBElement) in an envelope of
 * http://www.w3.org/2003/05/soap-envelope, posted as application/soap+xml with the action in the
 * content type. Optional WS-Security UsernameToken (PasswordDigest), per-request HTTP credentials
 * and WS-Addressing 2004/08 headers. A Fault answer is thrown as Soap12FaultException, HTTP 401 as
 * SoapUnauthorizedException.
 */
public class Soap12Request extends SoapRequest<Soap12Request>
{
   static final String ENVELOPE_NS = "http://www.w3.org/2003/05/soap-envelope";
   private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
   private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
   private static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
   private static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
   private static final String OLD_WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
   private static final SecureRandom RANDOM = new SecureRandom();

   private String wsUser;
   private String wsPassword;
   private long deviceTimeOffsetMillis;
   private String wsaAction;
   private String wsaMessageId;
   private String wsaTo;

   private Soap12Request(Object body)
   {
      super(body, ENVELOPE_NS, Fault.class);
   }

   public static Soap12Request createRequest(Object body)
   {
      return new Soap12Request(body);
   }

   /**
    * Adds a WS-Security UsernameToken with a password digest. The Created time is the local UTC
    * time less deviceTimeOffsetMillis (local minus device clock), so it reads as the device's time.
    * Nonce and Created are made anew each time the envelope is written.
    */
   public Soap12Request setWSAuthentication(String user, String password, long deviceTimeOffsetMillis)
   {
      this.wsUser = user;
      this.wsPassword = password;
      this.deviceTimeOffsetMillis = deviceTimeOffsetMillis;
      return this;
   }

   public Soap12Request setOldWSAddressingAction(String action)
   {
      this.wsaAction = action;
      return this;
   }

   /** A bare id (such as a UUID) is sent as urn:uuid:id; an id already in URI form as it is. */
   public Soap12Request setOldWSAddressingMessageId(String messageId)
   {
      this.wsaMessageId = messageId;
      return this;
   }

   public Soap12Request setOldWSAddressingTo(String to)
   {
      this.wsaTo = to;
      return this;
   }

   /** Adds a header entry: a DOM Element, a JAXBElement or an @XmlRootElement bean. */
   public Soap12Request addHeader(Object header)
   {
      addHeaderEntry(header);
      return this;
   }

   /**
    * While the answer is read, each bean unmarshalled from it is put in the map with the
    * namespace declarations in scope at its element (to resolve prefixes in its text later).
    */
   public Soap12Request collectNamespaceContexts(Map<Object, NamespaceContext> contexts)
   {
      setNamespaceContexts(contexts);
      return this;
   }

   @Override
   protected SoapFaultException toFaultException(Object fault)
   {
      Fault soapFault = (Fault) fault;
      if (soapFault.getDetail() != null)
      {
         soapFault.getDetail().getAny().replaceAll(JAXBIntrospector::getValue);
      }
      return new Soap12FaultException(soapFault);
   }

   @Override
   protected MediaType contentType(String soapAction)
   {
      Map<String, String> parameters = new LinkedHashMap<>();
      parameters.put(MediaType.CHARSET_PARAMETER, "utf-8");
      if (soapAction != null)
      {
         parameters.put("action", soapAction);
      }
      return new MediaType("application", "soap+xml", parameters);
   }

   @Override
   protected void writeHeaders(Element header)
   {
      if (wsUser != null)
      {
         byte[] nonce = new byte[16];
         RANDOM.nextBytes(nonce);
         String created = Instant.ofEpochMilli(System.currentTimeMillis() - deviceTimeOffsetMillis).toString();
         Element security = child(header, WSSE_NS, "wsse:Security", null);
         security.setAttributeNS(ENVELOPE_NS, "s:mustUnderstand", "1");
         Element token = child(security, WSSE_NS, "wsse:UsernameToken", null);
         child(token, WSSE_NS, "wsse:Username", wsUser);
         child(token, WSSE_NS, "wsse:Password", passwordDigest(nonce, created, wsPassword)).setAttribute("Type", PASSWORD_DIGEST);
         child(token, WSSE_NS, "wsse:Nonce", Base64.getEncoder().encodeToString(nonce)).setAttribute("EncodingType", BASE64_BINARY);
         child(token, WSU_NS, "wsu:Created", created);
      }
      if (wsaAction != null)
      {
         child(header, OLD_WSA_NS, "wsa:Action", wsaAction);
      }
      if (wsaMessageId != null)
      {
         child(header, OLD_WSA_NS, "wsa:MessageID", wsaMessageId.contains(":") ? wsaMessageId : "urn:uuid:" + wsaMessageId);
      }
      if (wsaTo != null)
      {
         child(header, OLD_WSA_NS, "wsa:To", wsaTo);
      }
   }

   /** Base64(SHA-1(nonce + created + password)), as the UsernameToken profile defines it. */
   private static String passwordDigest(byte[] nonce, String created, String password)
   {
      try
      {
         MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
         sha1.update(nonce);
         sha1.update(created.getBytes(StandardCharsets.UTF_8));
         sha1.update(password.getBytes(StandardCharsets.UTF_8));
         return Base64.getEncoder().encodeToString(sha1.digest());
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException("SHA-1 is not available", e);
      }
   }

   private static Element child(Element parent, String namespace, String qualifiedName, String text)
   {
      Element element = parent.getOwnerDocument().createElementNS(namespace, qualifiedName);
      if (text != null)
      {
         element.setTextContent(text);
      }
      parent.appendChild(element);
      return element;
   }
}
