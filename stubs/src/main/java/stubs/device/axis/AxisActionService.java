// Stand-in for an Axis device's VAPIX action and event services (SOAP 1.2 at /vapix/services) and the rules engine behind them.
package stubs.device.axis;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The action service (templates, configurations and rules it stores) and the event service (the
 * event instances of its motion windows and input ports). When an event fires, each enabled rule
 * whose topic expression names the event's topic and whose ItemFilter message content holds for
 * the event's items runs its primary action: an HTTP notification is a GET of its upload_url with
 * its parameters.
 */
class AxisActionService
{
   private static final Logger LOG = LoggerFactory.getLogger(AxisActionService.class);
   private static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
   private static final String AA = "http://www.axis.com/vapix/ws/action1";
   private static final String AEV = "http://www.axis.com/vapix/ws/event1";
   private static final String WSNT = "http://docs.oasis-open.org/wsn/b-2";
   private static final String WSTOP = "http://docs.oasis-open.org/wsn/t-1";
   private static final String TNS1 = "http://www.onvif.org/ver10/topics";
   private static final String TNSAXIS = "http://www.axis.com/2009/event/topics";
   private static final String HTTP_NOTIFICATION = "com.axis.action.fixed.notification.http";
   /**
    * Only these two templates are offered, and AddActionConfiguration faults on any other token;
    * an Axis device lists many more templates.
    */
   private static final List<String> TEMPLATES = List.of(HTTP_NOTIFICATION, "com.axis.action.fixed.notification.smtp");

   private final Map<Integer, String> windows = new LinkedHashMap<>();
   private final Map<Integer, String> ports = new LinkedHashMap<>();
   private final Map<Integer, Configuration> configurations = new LinkedHashMap<>();
   private final Map<Integer, Rule> rules = new LinkedHashMap<>();
   private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
   private int nextId = 1;

   private static final class Configuration
   {
      String name;
      String template;
      Map<String, String> parameters = new LinkedHashMap<>();
   }

   private static final class Rule
   {
      String name;
      boolean enabled;
      String topic;
      String topicDialect;
      String content;
      String contentDialect;
      int primaryAction;
   }

   /** A SOAP fault the request earns. */
   private static final class Fault extends Exception
   {
      private static final long serialVersionUID = 1L;
      final String code;

      Fault(String code, String reason)
      {
         super(reason);
         this.code = code;
      }
   }

   synchronized void addWindow(int id, String name)
   {
      windows.put(id, name);
   }

   synchronized void addPort(int id, String name)
   {
      ports.put(id, name);
   }

   synchronized Map<Integer, String> ruleNames()
   {
      return rules.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().name, (a, b) -> a, LinkedHashMap::new));
   }

   void handle(HttpExchange exchange) throws IOException
   {
      String answer;
      int status = 200;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         Document envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody());
         Element body = child(envelope.getDocumentElement(), ENV, "Body");
         Element request = body == null ? null : firstElement(body);
         if (request == null)
         {
            throw new Fault("env:Sender", "No request in the SOAP body");
         }
         synchronized (this)
         {
            answer = envelope(w -> answer(request, w));
         }
      }
      catch (Fault fault)
      {
         status = fault.code.equals("env:Sender") ? 400 : 500;
         answer = faultEnvelope(fault);
      }
      catch (Exception e)
      {
         throw new IllegalStateException("Unreadable SOAP request", e);
      }
      AxisDevice.reply(exchange, status, "application/soap+xml; charset=utf-8", answer);
   }

   private interface Content
   {
      void write(XMLStreamWriter w) throws XMLStreamException, Fault;
   }

   private static String envelope(Content content) throws Fault
   {
      try
      {
         StringWriter out = new StringWriter();
         XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out);
         w.writeStartDocument("UTF-8", "1.0");
         w.writeStartElement("env", "Envelope", ENV);
         w.writeNamespace("env", ENV);
         w.writeNamespace("aa", AA);
         w.writeNamespace("aev", AEV);
         w.writeNamespace("wsnt", WSNT);
         w.writeNamespace("wstop", WSTOP);
         w.writeNamespace("tns1", TNS1);
         w.writeNamespace("tnsaxis", TNSAXIS);
         w.writeStartElement("env", "Body", ENV);
         content.write(w);
         w.writeEndDocument();
         w.close();
         return out.toString();
      }
      catch (XMLStreamException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static String faultEnvelope(Fault fault)
   {
      try
      {
         return envelope(w -> {
            w.writeStartElement("env", "Fault", ENV);
            w.writeStartElement("env", "Code", ENV);
            text(w, "env", "Value", ENV, fault.code);
            w.writeEndElement();
            w.writeStartElement("env", "Reason", ENV);
            w.writeStartElement("env", "Text", ENV);
            w.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", "en");
            w.writeCharacters(fault.getMessage());
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndElement();
         });
      }
      catch (Fault impossible)
      {
         throw new IllegalStateException(impossible);
      }
   }

   private void answer(Element request, XMLStreamWriter w) throws XMLStreamException, Fault
   {
      String name = request.getLocalName();
      String ns = AEV.equals(request.getNamespaceURI()) ? "aev" : "aa";
      w.writeStartElement(ns, name + "Response", ns.equals("aev") ? AEV : AA);
      switch (name)
      {
         case "GetActionTemplates":
            w.writeStartElement("aa", "ActionTemplates", AA);
            for (String template : TEMPLATES)
            {
               w.writeStartElement("aa", "ActionTemplate", AA);
               text(w, "aa", "TemplateToken", AA, template);
               w.writeEndElement();
            }
            w.writeEndElement();
            break;
         case "GetEventInstances":
            writeEventInstances(w);
            break;
         case "GetActionConfigurations":
            w.writeStartElement("aa", "ActionConfigurations", AA);
            for (Map.Entry<Integer, Configuration> entry : configurations.entrySet())
            {
               w.writeStartElement("aa", "ActionConfiguration", AA);
               text(w, "aa", "ConfigurationID", AA, entry.getKey().toString());
               text(w, "aa", "Name", AA, entry.getValue().name);
               text(w, "aa", "TemplateToken", AA, entry.getValue().template);
               w.writeStartElement("aa", "Parameters", AA);
               for (Map.Entry<String, String> parameter : entry.getValue().parameters.entrySet())
               {
                  w.writeEmptyElement("aa", "Parameter", AA);
                  w.writeAttribute("Name", parameter.getKey());
                  w.writeAttribute("Value", parameter.getValue());
               }
               w.writeEndElement();
               w.writeEndElement();
            }
            w.writeEndElement();
            break;
         case "GetActionRules":
            w.writeStartElement("aa", "ActionRules", AA);
            for (Map.Entry<Integer, Rule> entry : rules.entrySet())
            {
               Rule rule = entry.getValue();
               w.writeStartElement("aa", "ActionRule", AA);
               text(w, "aa", "RuleID", AA, entry.getKey().toString());
               text(w, "aa", "Name", AA, rule.name);
               text(w, "aa", "Enabled", AA, Boolean.toString(rule.enabled));
               w.writeStartElement("aa", "StartEvent", AA);
               w.writeStartElement("wsnt", "TopicExpression", WSNT);
               w.writeAttribute("Dialect", rule.topicDialect);
               w.writeCharacters(rule.topic);
               w.writeEndElement();
               if (rule.content != null)
               {
                  w.writeStartElement("wsnt", "MessageContent", WSNT);
                  w.writeAttribute("Dialect", rule.contentDialect);
                  w.writeCharacters(rule.content);
                  w.writeEndElement();
               }
               w.writeEndElement();
               text(w, "aa", "PrimaryAction", AA, Integer.toString(rule.primaryAction));
               w.writeEndElement();
            }
            w.writeEndElement();
            break;
         case "AddActionConfiguration":
            text(w, "aa", "ConfigurationID", AA, Integer.toString(addConfiguration(child(request, AA, "NewActionConfiguration"))));
            break;
         case "AddActionRule":
            text(w, "aa", "RuleID", AA, Integer.toString(addRule(child(request, AA, "NewActionRule"))));
            break;
         case "RemoveActionConfiguration":
            int configuration = id(request, "ConfigurationID");
            if (!configurations.containsKey(configuration))
            {
               throw new Fault("env:Sender", "ActionConfigurationNotFound: " + configuration);
            }
            if (rules.values().stream().anyMatch(rule -> rule.primaryAction == configuration))
            {
               throw new Fault("env:Sender", "ActionConfigurationIsInUse: " + configuration);
            }
            configurations.remove(configuration);
            break;
         case "RemoveActionRule":
            int rule = id(request, "RuleID");
            if (rules.remove(rule) == null)
            {
               throw new Fault("env:Sender", "ActionRuleNotFound: " + rule);
            }
            LOG.info("Action rule {} removed, {} left", rule, rules.size());
            break;
         default:
            throw new Fault("env:Receiver", "Unknown request " + request.getNodeName());
      }
      w.writeEndElement();
   }

   /**
    * The topic set of the motion windows and the input ports, with no whitespace between elements.
    */
   private void writeEventInstances(XMLStreamWriter w) throws XMLStreamException
   {
      // Only the motion-window and input-port topics are declared here, each with a single
      // MessageInstance; an Axis device declares many more event topics.
      w.writeStartElement("wstop", "TopicSet", WSTOP);
      w.writeStartElement("tns1", "VideoAnalytics", TNS1);
      w.writeStartElement("tnsaxis", "MotionDetection", TNSAXIS);
      w.writeAttribute("wstop", WSTOP, "topic", "true");
      writeMessageInstance(w, "window", windows, "motion");
      w.writeEndElement();
      w.writeEndElement();
      w.writeStartElement("tns1", "Device", TNS1);
      w.writeStartElement("tnsaxis", "IO", TNSAXIS);
      w.writeStartElement("tnsaxis", "Port", TNSAXIS);
      w.writeAttribute("wstop", WSTOP, "topic", "true");
      writeMessageInstance(w, "port", ports, "state");
      w.writeEndElement();
      w.writeEndElement();
      w.writeEndElement();
      w.writeEndElement();
   }

   private static void writeMessageInstance(XMLStreamWriter w, String source, Map<Integer, String> values, String data) throws XMLStreamException
   {
      w.writeStartElement("aev", "MessageInstance", AEV);
      w.writeAttribute("aev", AEV, "isProperty", "true");
      w.writeStartElement("aev", "SourceInstance", AEV);
      w.writeStartElement("aev", "SimpleItemInstance", AEV);
      w.writeAttribute("Name", source);
      w.writeAttribute("Type", "xsd:int");
      for (Map.Entry<Integer, String> value : values.entrySet())
      {
         w.writeStartElement("aev", "Value", AEV);
         w.writeAttribute("aev", AEV, "NiceName", value.getValue());
         w.writeCharacters(value.getKey().toString());
         w.writeEndElement();
      }
      w.writeEndElement();
      w.writeEndElement();
      w.writeStartElement("aev", "DataInstance", AEV);
      w.writeEmptyElement("aev", "SimpleItemInstance", AEV);
      w.writeAttribute("Name", data);
      w.writeAttribute("Type", "xsd:boolean");
      w.writeEndElement();
      w.writeEndElement();
   }

   private int addConfiguration(Element element) throws Fault
   {
      Configuration configuration = new Configuration();
      configuration.name = required(element, "Name");
      configuration.template = required(element, "TemplateToken");
      if (!TEMPLATES.contains(configuration.template))
      {
         throw new Fault("env:Sender", "No such action template: " + configuration.template);
      }
      NodeList parameters = element.getElementsByTagNameNS(AA, "Parameter");
      for (int i = 0; i < parameters.getLength(); i++)
      {
         Element parameter = (Element) parameters.item(i);
         configuration.parameters.put(parameter.getAttribute("Name"), parameter.getAttribute("Value"));
      }
      configurations.put(nextId, configuration);
      return nextId++;
   }

   private int addRule(Element element) throws Fault
   {
      Rule rule = new Rule();
      rule.name = required(element, "Name");
      rule.enabled = Boolean.parseBoolean(required(element, "Enabled"));
      rule.primaryAction = id(element, "PrimaryAction");
      if (!configurations.containsKey(rule.primaryAction))
      {
         throw new Fault("env:Sender", "No such action configuration: " + rule.primaryAction);
      }
      Element start = child(element, AA, "StartEvent");
      Element topic = start == null ? null : child(start, WSNT, "TopicExpression");
      if (topic == null)
      {
         throw new Fault("env:Sender", "An action rule needs a StartEvent with a TopicExpression");
      }
      rule.topic = topic.getTextContent().trim();
      rule.topicDialect = topic.getAttribute("Dialect");
      Element content = child(start, WSNT, "MessageContent");
      if (content != null)
      {
         rule.content = content.getTextContent().trim();
         rule.contentDialect = content.getAttribute("Dialect");
         try
         {
            XPathFactory.newInstance().newXPath().compile(rule.content);
         }
         catch (XPathExpressionException e)
         {
            throw new Fault("env:Sender", "Invalid MessageContent: " + rule.content);
         }
      }
      rules.put(nextId, rule);
      LOG.info("Action rule {} \"{}\" added: {} [{}]", nextId, rule.name, rule.topic, rule.content);
      return nextId++;
   }

   /**
    * An event of the topic (local names, e.g. VideoAnalytics/MotionDetection) with one source item
    * and one data item: each enabled rule that matches runs its primary action.
    */
   void fire(Executor executor, String topic, String source, int sourceValue, String data, boolean state)
   {
      List<Configuration> actions = new ArrayList<>();
      synchronized (this)
      {
         Document message = message(source, sourceValue, data, state);
         for (Rule rule : rules.values())
         {
            if (rule.enabled && localNames(rule.topic).equals(topic) && holds(rule.content, message))
            {
               actions.add(configurations.get(rule.primaryAction));
            }
         }
      }
      LOG.info("Event {} {}={} {}={}: {} action(s)", topic, source, sourceValue, data, state, actions.size());
      actions.forEach(action -> executor.execute(() -> notify(action)));
   }

   private void notify(Configuration action)
   {
      // A configuration of the SMTP template is stored and matched, but nothing is sent for it,
      // where an Axis device would send its mail.
      if (!action.template.equals(HTTP_NOTIFICATION))
      {
         return;
      }
      StringBuilder url = new StringBuilder(action.parameters.get("upload_url"));
      String parameters = action.parameters.getOrDefault("parameters", "");
      String separator = url.indexOf("?") < 0 ? "?" : "&";
      for (String pair : parameters.split("&"))
      {
         String[] keyValue = pair.split("=", 2);
         url.append(separator).append(URLEncoder.encode(keyValue[0], StandardCharsets.UTF_8));
         if (keyValue.length > 1)
         {
            url.append('=').append(URLEncoder.encode(keyValue[1], StandardCharsets.UTF_8));
         }
         separator = "&";
      }
      try
      {
         HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(url.toString())).GET().build(), HttpResponse.BodyHandlers.discarding());
         LOG.info("GET {} -> {}", url, response.statusCode());
      }
      catch (IOException | InterruptedException | IllegalArgumentException e)
      {
         LOG.warn("HTTP notification to {} failed: {}", url, e.toString());
      }
   }

   /** The event's message: {@code <Message><Source><SimpleItem Name= Value=/></Source><Data>...</Data></Message>}. */
   private static Document message(String source, int sourceValue, String data, boolean state)
   {
      try
      {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element message = (Element) doc.appendChild(doc.createElement("Message"));
         Element item = (Element) message.appendChild(doc.createElement("Source")).appendChild(doc.createElement("SimpleItem"));
         item.setAttribute("Name", source);
         item.setAttribute("Value", Integer.toString(sourceValue));
         item = (Element) message.appendChild(doc.createElement("Data")).appendChild(doc.createElement("SimpleItem"));
         item.setAttribute("Name", data);
         item.setAttribute("Value", state ? "1" : "0");
         return doc;
      }
      catch (javax.xml.parsers.ParserConfigurationException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static boolean holds(String content, Document message)
   {
      if (content == null || content.isEmpty())
      {
         return true;
      }
      try
      {
         return (Boolean) XPathFactory.newInstance().newXPath().evaluate(content, message, XPathConstants.BOOLEAN);
      }
      catch (XPathExpressionException e)
      {
         return false;
      }
   }

   /** tns1:VideoAnalytics/tnsaxis:MotionDetection gives VideoAnalytics/MotionDetection. */
   private static String localNames(String topic)
   {
      // Rule topics match on local names only. Prefixes, their namespaces and the
      // TopicExpression's Dialect are dropped, so x:VideoAnalytics/y:MotionDetection matches as
      // well; a device resolves the prefixes to namespaces.
      List<String> names = new ArrayList<>();
      for (String step : topic.split("/"))
      {
         names.add(step.substring(step.indexOf(':') + 1));
      }
      return String.join("/", names);
   }

   private static int id(Element parent, String localName) throws Fault
   {
      String text = required(parent, localName);
      try
      {
         return Integer.parseInt(text);
      }
      catch (NumberFormatException e)
      {
         throw new Fault("env:Sender", localName + " is no id: " + text);
      }
   }

   private static String required(Element parent, String localName) throws Fault
   {
      Element element = child(parent, AA, localName);
      if (element == null)
      {
         throw new Fault("env:Sender", "Missing " + localName + " in " + parent.getLocalName());
      }
      return element.getTextContent().trim();
   }

   private static Element child(Element parent, String ns, String localName)
   {
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if (node instanceof Element && ns.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName()))
         {
            return (Element) node;
         }
      }
      return null;
   }

   private static Element firstElement(Element parent)
   {
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if (node instanceof Element)
         {
            return (Element) node;
         }
      }
      return null;
   }

   private static void text(XMLStreamWriter w, String prefix, String localName, String ns, String text) throws XMLStreamException
   {
      w.writeStartElement(prefix, localName, ns);
      w.writeCharacters(text);
      w.writeEndElement();
   }
}
