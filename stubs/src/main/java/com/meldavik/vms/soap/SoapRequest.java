// Stand-in for the maker's SOAP library (com.meldavik.vms.soap), written from its callers.
package com.meldavik.vms.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.attachment.AttachmentUnmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.client.authentication.ResponseAuthenticationException;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEParsingException;
import org.jvnet.mimepull.MIMEPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * What SOAP 1.1 and SOAP 1.2 requests share: the envelope around a JAXB body, the POST through a
 * JAX-RS client, and the reading of the answer (body, fault, MIME attachments). A JAXB context is
 * made once per response class, so lax content resolves against that class's packages only.
 */
abstract class SoapRequest<R extends SoapRequest<R>>
{
   private static final Logger LOG = LoggerFactory.getLogger(SoapRequest.class);
   private static final ConcurrentMap<List<Class<?>>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();
   private static final XMLInputFactory XML_INPUT = XMLInputFactory.newFactory();

   private final Object body;
   private final String envelopeNamespace;
   private final Class<?> faultClass;
   private final List<Object> headers = new ArrayList<>();
   private String soapAction;
   private String httpUser;
   private String httpPassword;
   private Map<Object, NamespaceContext> namespaceContexts;

   /**
    * @param envelopeNamespace the envelope namespace of this SOAP version
    * @param faultClass the JAXB class a Fault element of this SOAP version unmarshals into
    */
   protected SoapRequest(Object body, String envelopeNamespace, Class<?> faultClass)
   {
      this.body = Objects.requireNonNull(body, "body");
      this.envelopeNamespace = envelopeNamespace;
      this.faultClass = faultClass;
   }

   protected abstract SoapFaultException toFaultException(Object fault);

   protected abstract MediaType contentType(String soapAction);

   /** Extra HTTP headers of this SOAP version. */
   protected void addHttpHeaders(Invocation.Builder request, String soapAction)
   {
   }

   /** Header entries of this SOAP version, written before those added with addHeader. */
   protected void writeHeaders(Element header)
   {
   }

   @SuppressWarnings("unchecked")
   private R self()
   {
      return (R) this;
   }

   public R setSOAPAction(String soapAction)
   {
      this.soapAction = soapAction;
      return self();
   }

   /**
    * HTTP Basic or Digest credentials for this request only, answered when the device asks for
    * them. The client must carry Jersey's HttpAuthenticationFeature for them to be used.
    */
   public R setHttpAuthentication(String user, String password)
   {
      this.httpUser = user;
      this.httpPassword = password;
      return self();
   }

   /** A header entry: a DOM Element, a JAXBElement or an @XmlRootElement bean. */
   protected void addHeaderEntry(Object header)
   {
      headers.add(Objects.requireNonNull(header, "header"));
   }

   /** Each bean unmarshalled from the answer is put in the map with the namespaces in scope at its element. */
   protected void setNamespaceContexts(Map<Object, NamespaceContext> namespaceContexts)
   {
      this.namespaceContexts = namespaceContexts;
   }

   public <T> T execute(Class<T> responseClass, Client client, URI endpoint)
   {
      return send(responseClass, client.target(endpoint).request(), endpoint, null);
   }

   public <T> T execute(Class<T> responseClass, Client client, URI endpoint, int connectTimeoutMillis,
         int readTimeoutMillis)
   {
      Invocation.Builder request = client.target(endpoint).request()
            .property(ClientProperties.CONNECT_TIMEOUT, connectTimeoutMillis)
            .property(ClientProperties.READ_TIMEOUT, readTimeoutMillis);
      return send(responseClass, request, endpoint, null);
   }

   /**
    * As execute, and each MIME part of a multipart answer other than the envelope is added to
    * responseAttachments.
    */
   public <T> T execute(Class<T> responseClass, Client client, URI endpoint, List<SoapAttachment> responseAttachments)
   {
      return send(responseClass, client.target(endpoint).request(), endpoint, responseAttachments);
   }

   /** Writes the envelope, as it would be posted, in UTF-8. */
   public void toStream(OutputStream out)
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         Document doc = factory.newDocumentBuilder().newDocument();
         String ns = envelopeNamespace;
         Element envelope = doc.createElementNS(ns, "s:Envelope");
         envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:s", ns);
         doc.appendChild(envelope);
         Element header = doc.createElementNS(ns, "s:Header");
         writeHeaders(header);
         for (Object entry : headers)
         {
            marshal(entry, header);
         }
         if (header.hasChildNodes())
         {
            envelope.appendChild(header);
         }
         Element bodyElement = doc.createElementNS(ns, "s:Body");
         envelope.appendChild(bodyElement);
         marshal(body, bodyElement);
         doc.setXmlStandalone(true);
         TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
      }
      catch (ParserConfigurationException | JAXBException | TransformerException e)
      {
         throw new IllegalArgumentException("Unable to write the SOAP envelope of " + body.getClass().getName(), e);
      }
   }

   /**
    * Reads an envelope (such as a UDP answer) and returns its body as responseClass; a Fault body
    * is thrown as this version's SoapFaultException.
    */
   public <T> T parseResponseStream(Class<T> responseClass, InputStream in)
   {
      return parse(in, responseClass, new MimeParts(), false);
   }

   private <T> T send(Class<T> responseClass, Invocation.Builder request, URI endpoint,
         List<SoapAttachment> responseAttachments)
   {
      ByteArrayOutputStream envelope = new ByteArrayOutputStream();
      toStream(envelope);
      if (httpUser != null)
      {
         request.property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_USERNAME, httpUser)
               .property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_PASSWORD, httpPassword);
      }
      addHttpHeaders(request, soapAction);
      Response response;
      try
      {
         response = request.post(Entity.entity(envelope.toByteArray(), contentType(soapAction)));
      }
      catch (ResponseAuthenticationException e)
      {
         throw new SoapUnauthorizedException("HTTP authentication failed at " + endpoint, e);
      }
      try
      {
         return read(response, responseClass, endpoint, responseAttachments);
      }
      finally
      {
         response.close();
      }
   }

   private <T> T read(Response response, Class<T> responseClass, URI endpoint, List<SoapAttachment> responseAttachments)
   {
      if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode())
      {
         throw new SoapUnauthorizedException("HTTP 401 Unauthorized from " + endpoint);
      }
      boolean success = response.getStatusInfo().getFamily() == Family.SUCCESSFUL;
      if (response.hasEntity())
      {
         try (InputStream in = response.readEntity(InputStream.class))
         {
            MimeParts parts = new MimeParts();
            MediaType type = response.getMediaType();
            InputStream envelope = in;
            if (type != null && "multipart".equalsIgnoreCase(type.getType()))
            {
               envelope = parts.read(in, type);
               if (responseAttachments != null)
               {
                  responseAttachments.addAll(parts.attachments.values());
               }
            }
            T value = parse(envelope, responseClass, parts, !success);
            if (success)
            {
               return value;
            }
         }
         catch (IOException | MIMEParsingException | SoapResponseException e)
         {
            if (success)
            {
               throw new SoapResponseException("Unreadable SOAP answer from " + endpoint, e, response);
            }
            LOG.trace("No SOAP fault in the HTTP {} answer from {}", response.getStatus(), endpoint, e);
         }
      }
      else if (success)
      {
         return null;
      }
      throw new SoapResponseException("HTTP " + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase()
            + " from " + endpoint, null, response);
   }

   private <T> T parse(InputStream in, Class<T> responseClass, MimeParts parts, boolean faultOnly)
   {
      try
      {
         XMLStreamReader reader = XML_INPUT.createXMLStreamReader(in);
         NamespaceScopes scopes = null;
         if (namespaceContexts != null)
         {
            scopes = new NamespaceScopes(reader);
            reader = scopes;
         }
         reader.nextTag();
         expect(reader, "Envelope");
         reader.nextTag();
         if (isSoapElement(reader, "Header"))
         {
            skipElement(reader);
            reader.nextTag();
         }
         expect(reader, "Body");
         if (reader.nextTag() != XMLStreamConstants.START_ELEMENT)
         {
            return null;
         }
         boolean fault = isSoapElement(reader, "Fault");
         if (!fault && faultOnly)
         {
            return null;
         }
         Unmarshaller unmarshaller = context(responseClass, faultClass).createUnmarshaller();
         unmarshaller.setAttachmentUnmarshaller(parts);
         if (scopes != null)
         {
            NamespaceScopes tracked = scopes;
            Map<Object, NamespaceContext> contexts = namespaceContexts;
            unmarshaller.setListener(new Unmarshaller.Listener()
            {
               @Override
               public void beforeUnmarshal(Object target, Object parent)
               {
                  contexts.put(target, tracked.snapshot());
               }
            });
         }
         if (fault)
         {
            throw toFaultException(unmarshaller.unmarshal(reader, faultClass).getValue());
         }
         return unmarshaller.unmarshal(reader, responseClass).getValue();
      }
      catch (XMLStreamException | JAXBException e)
      {
         throw new SoapResponseException("Unreadable SOAP envelope: " + e.getMessage(), e, null);
      }
   }

   private boolean isSoapElement(XMLStreamReader reader, String localName)
   {
      return reader.isStartElement() && envelopeNamespace.equals(reader.getNamespaceURI())
            && localName.equals(reader.getLocalName());
   }

   private void expect(XMLStreamReader reader, String localName) throws XMLStreamException
   {
      if (!isSoapElement(reader, localName))
      {
         throw new XMLStreamException("Expected {" + envelopeNamespace + "}" + localName + ", found "
               + (reader.isStartElement() ? reader.getName() : "event " + reader.getEventType()), reader.getLocation());
      }
   }

   private static void skipElement(XMLStreamReader reader) throws XMLStreamException
   {
      for (int depth = 1; depth > 0;)
      {
         int event = reader.next();
         if (event == XMLStreamConstants.START_ELEMENT)
         {
            depth++;
         }
         else if (event == XMLStreamConstants.END_ELEMENT)
         {
            depth--;
         }
      }
   }

   private static void marshal(Object entry, Node parent) throws JAXBException
   {
      if (entry instanceof Node)
      {
         parent.appendChild(parent.getOwnerDocument().importNode((Node) entry, true));
         return;
      }
      Object value = JAXBIntrospector.getValue(entry);
      Class<?> type = value != null ? value.getClass() : ((JAXBElement<?>) entry).getDeclaredType();
      // Written as text and read back, so an "xmlns:p" attribute a bean carries becomes a
      // namespace declaration (a DOM cannot take it as an attribute).
      Marshaller marshaller = context(type).createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      marshaller.marshal(entry, text);
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         Document fragment = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.toByteArray()));
         parent.appendChild(parent.getOwnerDocument().importNode(fragment.getDocumentElement(), true));
      }
      catch (ParserConfigurationException | SAXException | IOException e)
      {
         throw new JAXBException(e);
      }
   }

   private static JAXBContext context(Class<?>... classes) throws JAXBException
   {
      List<Class<?>> key = Arrays.asList(classes);
      JAXBContext context = CONTEXTS.get(key);
      if (context == null)
      {
         context = JAXBContext.newInstance(classes);
         CONTEXTS.putIfAbsent(key, context);
      }
      return context;
   }

   /** The parts of a multipart answer besides the envelope; JAXB resolves xop:Include references to them. */
   private static final class MimeParts extends AttachmentUnmarshaller
   {
      private final Map<String, SoapAttachment> attachments = new LinkedHashMap<>();
      private boolean xop;

      /** Returns the root part (the envelope) and keeps the others. */
      InputStream read(InputStream in, MediaType type) throws IOException
      {
         MIMEMessage message = new MIMEMessage(in, type.getParameters().get("boundary"));
         List<MIMEPart> all = message.getAttachments();
         if (all.isEmpty())
         {
            throw new IOException("Empty multipart answer");
         }
         String start = contentId(type.getParameters().get("start"));
         MIMEPart root = all.get(0);
         for (MIMEPart part : all)
         {
            if (start != null && start.equals(contentId(part.getContentId())))
            {
               root = part;
            }
         }
         for (MIMEPart part : all)
         {
            if (part != root)
            {
               String id = contentId(part.getContentId());
               try (InputStream data = part.read())
               {
                  attachments.put(id, new SoapAttachment(id, part.getContentType(), data.readAllBytes()));
               }
            }
         }
         xop = root.getContentType() != null && root.getContentType().startsWith("application/xop+xml");
         try (InputStream data = root.read())
         {
            return new ByteArrayInputStream(data.readAllBytes());
         }
      }

      private static String contentId(String id)
      {
         if (id != null && id.length() > 1 && id.startsWith("<") && id.endsWith(">"))
         {
            return id.substring(1, id.length() - 1);
         }
         return id;
      }

      @Override
      public boolean isXOPPackage()
      {
         return xop;
      }

      @Override
      public byte[] getAttachmentAsByteArray(String cid)
      {
         return part(cid).getData();
      }

      @Override
      public DataHandler getAttachmentAsDataHandler(String cid)
      {
         SoapAttachment part = part(cid);
         return new DataHandler(new DataSource()
         {
            @Override
            public InputStream getInputStream()
            {
               return new ByteArrayInputStream(part.getData());
            }

            @Override
            public OutputStream getOutputStream() throws IOException
            {
               throw new IOException("A received attachment is read-only");
            }

            @Override
            public String getContentType()
            {
               return part.getContentType();
            }

            @Override
            public String getName()
            {
               return part.getContentId();
            }
         });
      }

      private SoapAttachment part(String cid)
      {
         String id = URLDecoder.decode(cid.startsWith("cid:") ? cid.substring(4) : cid, StandardCharsets.UTF_8);
         SoapAttachment part = attachments.get(id);
         if (part == null)
         {
            throw new IllegalArgumentException("No MIME part " + cid + " in the SOAP answer");
         }
         return part;
      }
   }

   /** Follows the namespace declarations in scope while JAXB reads, so each bean's scope can be kept. */
   private static final class NamespaceScopes extends StreamReaderDelegate
   {
      private final Deque<Map<String, String>> scopes = new ArrayDeque<>();

      NamespaceScopes(XMLStreamReader reader)
      {
         super(reader);
      }

      @Override
      public int next() throws XMLStreamException
      {
         if (getEventType() == XMLStreamConstants.END_ELEMENT)
         {
            scopes.pop();
         }
         int event = super.next();
         if (event == XMLStreamConstants.START_ELEMENT)
         {
            Map<String, String> declared = new HashMap<>();
            for (int i = 0; i < getNamespaceCount(); i++)
            {
               String prefix = getNamespacePrefix(i);
               String uri = getNamespaceURI(i);
               declared.put(prefix == null ? XMLConstants.DEFAULT_NS_PREFIX : prefix, uri == null ? XMLConstants.NULL_NS_URI : uri);
            }
            scopes.push(declared);
         }
         return event;
      }

      @Override
      public int nextTag() throws XMLStreamException
      {
         int event = next();
         while (event == XMLStreamConstants.CHARACTERS && isWhiteSpace() || event == XMLStreamConstants.SPACE
               || event == XMLStreamConstants.COMMENT || event == XMLStreamConstants.PROCESSING_INSTRUCTION)
         {
            event = next();
         }
         if (event != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT)
         {
            throw new XMLStreamException("Expected a start or end tag", getLocation());
         }
         return event;
      }

      NamespaceContext snapshot()
      {
         Map<String, String> inScope = new HashMap<>();
         for (Iterator<Map<String, String>> outerFirst = scopes.descendingIterator(); outerFirst.hasNext();)
         {
            inScope.putAll(outerFirst.next());
         }
         return new NamespaceContext()
         {
            @Override
            public String getNamespaceURI(String prefix)
            {
               if (XMLConstants.XML_NS_PREFIX.equals(prefix))
               {
                  return XMLConstants.XML_NS_URI;
               }
               if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
               {
                  return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
               }
               return inScope.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
            }

            @Override
            public String getPrefix(String namespaceURI)
            {
               Iterator<String> prefixes = getPrefixes(namespaceURI);
               return prefixes.hasNext() ? prefixes.next() : null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI)
            {
               return inScope.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI))
                     .map(Map.Entry::getKey).iterator();
            }

            @Override
            public String toString()
            {
               return inScope.toString();
            }
         };
      }
   }
}
