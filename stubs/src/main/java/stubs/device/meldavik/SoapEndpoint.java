// Stand-in for a Meldavik device's SOAP 1.1 server: reads each control request and answers it from the device's operations.
package stubs.device.meldavik;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The device's operations, each a JAXB request bean of a service's package and what answers it
 * (a response bean). A request is a SOAP 1.1 envelope whose body holds one operation element; the
 * answer goes back in an envelope, a refusal as a Client fault.
 */
final class SoapEndpoint
{
   static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

   private final Map<String, Operation<?>> operations = new ConcurrentHashMap<>();
   private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

   /** A request the device refuses; it is answered as a SOAP fault. */
   static final class Fault extends RuntimeException
   {
      private static final long serialVersionUID = 1L;

      Fault(String reason)
      {
         super(reason);
      }
   }

   private static final class Operation<T>
   {
      final Class<T> request;
      final Function<T, Object> answer;

      Operation(Class<T> request, Function<T, Object> answer)
      {
         this.request = request;
         this.answer = answer;
      }

      Object answer(Object request)
      {
         return answer.apply(this.request.cast(request));
      }
   }

   /**
    * Offers an operation: its name is the request class's simple name, its service the namespace
    * of the class's package.
    */
   <T> void on(Class<T> request, Function<T, Object> answer)
   {
      // Read requests as soon as they come: a SetVelocity datagram must not wait for JAXB.
      context(request);
      operations.put(action(namespace(request), request.getSimpleName()), new Operation<>(request, answer));
   }

   static String namespace(Class<?> type)
   {
      return type.getPackage().getAnnotation(XmlSchema.class).namespace();
   }

   private static String action(String namespace, String operation)
   {
      return namespace + "#" + operation;
   }

   /**
    * Answers one request envelope.
    *
    * @param service the namespace of the service the request was sent to
    * @param soapAction the SOAPAction header (quoted), or null where there is none
    * @return the answer envelope
    * @throws Fault if the request is not one of the service's operations or the device refuses it
    */
   String answer(byte[] envelope, String service, String soapAction)
   {
      // Only the Body is read, so Header entries, even ones marked mustUnderstand, are passed
      // over; SOAP 1.1 has a receiver answer a mustUnderstand header it does not process with a
      // MustUnderstand fault, which this stub never sends.
      Element body = body(envelope);
      Element request = firstElement(body);
      if (request == null)
      {
         throw new Fault("The body holds no operation");
      }
      String name = request.getLocalName();
      String namespace = request.getNamespaceURI();
      if (!service.equals(namespace))
      {
         throw new Fault(namespace + " is not the service at this URL (" + service + ")");
      }
      if (soapAction != null && !soapAction.replace("\"", "").equals(action(namespace, name)))
      {
         throw new Fault("SOAPAction " + soapAction + " does not name " + name);
      }
      Operation<?> operation = operations.get(action(namespace, name));
      if (operation == null)
      {
         throw new Fault("No operation " + name + " in " + namespace);
      }
      return envelope(marshal(operation.answer(unmarshal(operation.request, request))));
   }

   static String fault(String reason)
   {
      // Every refusal goes out with faultcode Client, including a failure to read or answer on the
      // device's side, whereas SOAP 1.1 also defines Server for faults that lie with the receiver.
      return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + reason.replace("&", "&amp;").replace("<", "&lt;")
            + "</faultstring></s:Fault>");
   }

   private static String envelope(String body)
   {
      return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENVELOPE_NS + "\"><s:Body>" + body
            + "</s:Body></s:Envelope>";
   }

   private static Element body(byte[] envelope)
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope)).getDocumentElement();
         if (!ENVELOPE_NS.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName()))
         {
            throw new Fault("Not a SOAP 1.1 envelope");
         }
         for (Element child = firstElement(root); child != null; child = nextElement(child))
         {
            if (ENVELOPE_NS.equals(child.getNamespaceURI()) && "Body".equals(child.getLocalName()))
            {
               return child;
            }
         }
         throw new Fault("The envelope has no body");
      }
      catch (IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e)
      {
         throw new Fault("Unreadable request: " + e.getMessage());
      }
   }

   private static Element firstElement(Node parent)
   {
      Node child = parent.getFirstChild();
      while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
      {
         child = child.getNextSibling();
      }
      return (Element) child;
   }

   private static Element nextElement(Node node)
   {
      Node next = node.getNextSibling();
      while (next != null && next.getNodeType() != Node.ELEMENT_NODE)
      {
         next = next.getNextSibling();
      }
      return (Element) next;
   }

   private Object unmarshal(Class<?> type, Element element)
   {
      try
      {
         return context(type).createUnmarshaller().unmarshal(element, type).getValue();
      }
      catch (JAXBException e)
      {
         throw new Fault("Unreadable " + type.getSimpleName() + ": " + e);
      }
   }

   private String marshal(Object answer)
   {
      try
      {
         Marshaller marshaller = context(answer.getClass()).createMarshaller();
         marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
         StringWriter out = new StringWriter();
         marshaller.marshal(answer, out);
         return out.toString();
      }
      catch (JAXBException e)
      {
         throw new IllegalStateException("Cannot write " + answer.getClass().getName(), e);
      }
   }

   private JAXBContext context(Class<?> type)
   {
      return contexts.computeIfAbsent(type, t -> {
         try
         {
            return JAXBContext.newInstance(t);
         }
         catch (JAXBException e)
         {
            throw new IllegalStateException(e);
         }
      });
   }
}
