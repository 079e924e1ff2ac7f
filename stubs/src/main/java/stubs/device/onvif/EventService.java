// Stand-in for an ONVIF device's event service (tev, WS-BaseNotification pull points): its topics, subscriptions and the motion and digital input notifications it raises.
package stubs.device.onvif;

import static stubs.device.onvif.OnvifDevice.TEV;
import static stubs.device.onvif.OnvifDevice.WSNT;
import static stubs.device.onvif.OnvifDevice.text;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.b_2.UnsubscribeResponse;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.oasis_open.docs.wsrf.r_2.ResourceUnknownFaultType;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.onvif.ver10.events.wsdl.GetEventPropertiesResponse;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.device.onvif.OnvifDevice.Fault;

/**
 * The event service with pull points. Its manufacturer picks the topics and items of its two
 * events, as that maker's devices send them: motion of the video source and the state of digital
 * input 1. A subscription holds the notifications raised while it lasts that its filter (a
 * ConcreteSet of topics, "a//.|b" for a's subtree and b) lets through; PullMessages waits for one
 * up to its timeout. Subscriptions are addressed by their own URL and end at their termination
 * time, on Unsubscribe or on reboot.
 */
final class EventService
{
   private static final String WSTOP = "http://docs.oasis-open.org/wsn/t-1";
   private static final String TT = "http://www.onvif.org/ver10/schema";
   private static final String SUBSCRIPTION = "/onvif/subscription/";
   private static final long TERMINATION_MILLIS = 60_000;

   private final OnvifDevice device;
   private final Map<String, Subscription> subscriptions = new HashMap<>();
   private int subscriptionsMade;

   /**
    * A pull point: the topic expressions of its filter (none lets all through), the
    * notifications not yet pulled, the time it ends.
    */
   private static final class Subscription
   {
      final List<String> topics = new ArrayList<>();
      final Deque<NotificationMessageHolderType> messages = new ArrayDeque<>();
      long terminationMillis;

      boolean wants(String topic)
      {
         return topics.isEmpty() || topics.stream().anyMatch(t -> t.endsWith("//.")
               ? topic.equals(t.substring(0, t.length() - 3)) || topic.startsWith(t.substring(0, t.length() - 2))
               : topic.equals(t));
      }
   }

   /**
    * An event as a manufacturer sends it: its topic, the item naming its source, the item
    * holding its state and the values of that for on and off.
    */
   private static final class Topic
   {
      final String path;
      final String sourceItem;
      final String source;
      final String dataItem;
      final String on;
      final String off;

      Topic(String path, String sourceItem, String source, String dataItem, String on, String off)
      {
         this.path = path;
         this.sourceItem = sourceItem;
         this.source = source;
         this.dataItem = dataItem;
         this.on = on;
         this.off = off;
      }
   }

   EventService(OnvifDevice device)
   {
      this.device = device;
      device.on(TEV, "GetEventProperties", (r, p) -> {
         TopicSetType topicSet = new TopicSetType();
         topicSet.getAny().add(topicTree(motion()));
         topicSet.getAny().add(topicTree(input()));
         // The response carries only the topic set. The ONVIF schema also requires the topic
         // namespace locations, whether the set is fixed, and the topic and message content filter
         // dialects; these stay empty in this stub.
         GetEventPropertiesResponse response = new GetEventPropertiesResponse();
         response.setTopicSet(topicSet);
         return response;
      });
      device.on(TEV, "CreatePullPointSubscription", (r, p) -> {
         Subscription subscription = new Subscription();
         // Only the filter's TopicExpression elements are read. A MessageContent filter, which
         // ONVIF devices also accept, is ignored, so it never narrows what a subscription
         // receives.
         Element filter = OnvifDevice.child(r, "*", "Filter");
         for (Element expression : filter == null ? List.<Element>of() : OnvifDevice.children(filter, "TopicExpression"))
         {
            List.of(expression.getTextContent().split("\\|")).stream().map(String::trim).filter(t -> !t.isEmpty())
                .forEach(subscription.topics::add);
         }
         String termination = text(r, "InitialTerminationTime");
         subscription.terminationMillis = termination == null ? System.currentTimeMillis() + TERMINATION_MILLIS : OnvifDevice.millis(termination);
         String id = Integer.toString(++subscriptionsMade);
         // A new subscription starts with no messages. ONVIF devices queue the current state of
         // each property event, marked Initialized, when a pull point is created; this stub does
         // not, so the first message comes only with the next change.
         subscriptions.put(id, subscription);
         CreatePullPointSubscriptionResponse response = new CreatePullPointSubscriptionResponse();
         response.setSubscriptionReference(new W3CEndpointReference(new StreamSource(new StringReader(
               "<EndpointReference xmlns=\"http://www.w3.org/2005/08/addressing\"><Address>" + device.url(SUBSCRIPTION + id)
               + "</Address></EndpointReference>"))));
         response.setCurrentTime(OnvifDevice.calendar(System.currentTimeMillis()));
         response.setTerminationTime(OnvifDevice.calendar(subscription.terminationMillis));
         return response;
      });
      device.on(TEV, "PullMessages", (r, p) -> {
         Subscription subscription = subscription(p);
         long deadline = OnvifDevice.millis(text(r, "Timeout"));
         int limit = text(r, "MessageLimit") == null ? 1 : Integer.parseInt(text(r, "MessageLimit"));
         try
         {
            for (long now = System.currentTimeMillis(); subscription.messages.isEmpty() && subscriptions.containsValue(subscription)
                  && now < deadline; now = System.currentTimeMillis())
            {
               // Waiting gives up the device's lock, so other requests and events go on meanwhile.
               device.wait(deadline - now);
            }
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }
         PullMessagesResponse response = new PullMessagesResponse();
         response.setCurrentTime(OnvifDevice.calendar(System.currentTimeMillis()));
         response.setTerminationTime(OnvifDevice.calendar(subscription.terminationMillis));
         while (!subscription.messages.isEmpty() && response.getNotificationMessage().size() < limit)
         {
            response.getNotificationMessage().add(subscription.messages.poll());
         }
         return response;
      });
      device.on(WSNT, "Renew", (r, p) -> {
         Subscription subscription = subscription(p);
         subscription.terminationMillis = OnvifDevice.millis(text(r, "TerminationTime"));
         RenewResponse response = new RenewResponse();
         response.setTerminationTime(OnvifDevice.calendar(subscription.terminationMillis));
         response.setCurrentTime(OnvifDevice.calendar(System.currentTimeMillis()));
         return response;
      });
      device.on(WSNT, "Unsubscribe", (r, p) -> {
         subscriptions.values().remove(subscription(p));
         device.notifyAll();
         return new UnsubscribeResponse();
      });
   }

   void motion(boolean active)
   {
      raise(motion(), active);
   }

   void digitalInput(boolean active)
   {
      raise(input(), active);
   }

   /**
    * Ends every subscription.
    */
   void close()
   {
      subscriptions.clear();
      device.notifyAll();
   }

   private Topic motion()
   {
      switch (device.manufacturer.toLowerCase())
      {
      case "axis":
         return new Topic("tns1:VideoAnalytics/tnsaxis:MotionDetection", "window", "0", "motion", "1", "0");
      case "hikvision":
         return new Topic("tns1:RuleEngine/CellMotionDetector/Motion", "VideoSourceConfigurationToken",
                          MediaService.VIDEO_SOURCE_CONFIGURATION, "IsMotion", "true", "false");
      case "honeywell":
         return new Topic("tns1:VideoSource/MotionAlarm", "VideoSourceToken", MediaService.VIDEO_SOURCE, "State", "true", "false");
      default:
         return new Topic("tns1:VideoSource/MotionAlarm", "Source", MediaService.VIDEO_SOURCE, "State", "true", "false");
      }
   }

   private Topic input()
   {
      if (device.manufacturer.equalsIgnoreCase("axis"))
      {
         return new Topic("tns1:Device/tnsaxis:IO/Port", "port", "1", "state", "1", "0");
      }
      return new Topic("tns1:Device/Trigger/DigitalInput", "InputToken", "DigitalInput_1", "LogicalState", "true", "false");
   }

   private void raise(Topic topic, boolean active)
   {
      // The tt:Message gets no PropertyOperation attribute. Devices mark property events such as
      // these Initialized, Changed or Deleted.
      NotificationMessageHolderType notification = notification(topic.path, System.currentTimeMillis(), items(topic.sourceItem, topic.source),
                                                                 items(topic.dataItem, active ? topic.on : topic.off));
      subscriptions.values().removeIf(s -> s.terminationMillis < System.currentTimeMillis());
      subscriptions.values().stream().filter(s -> s.wants(topic.path)).forEach(s -> s.messages.add(notification));
      device.notifyAll();
   }

   /**
    * @return a notification of a topic (such as "tns1:VideoSource/MotionAlarm") with a tt:Message
    */
   static NotificationMessageHolderType notification(String topic, long time, ItemList source, ItemList data)
   {
      Message message = new Message();
      message.setUtcTime(OnvifDevice.calendar(time));
      message.setSource(source);
      message.setData(data);
      NotificationMessageHolderType.Message holder = new NotificationMessageHolderType.Message();
      holder.setAny(OnvifDevice.element(message));
      TopicExpressionType expression = new TopicExpressionType();
      expression.setDialect("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete");
      expression.getContent().add(topic);
      NotificationMessageHolderType notification = new NotificationMessageHolderType();
      notification.setTopic(expression);
      notification.setMessage(holder);
      return notification;
   }

   /**
    * @param namesAndValues each item's name, then its value
    */
   static ItemList items(String... namesAndValues)
   {
      ItemList items = new ItemList();
      for (int i = 0; i < namesAndValues.length; i += 2)
      {
         ItemList.SimpleItem item = new ItemList.SimpleItem();
         item.setName(namesAndValues[i]);
         item.setValue(namesAndValues[i + 1]);
         items.getSimpleItem().add(item);
      }
      return items;
   }

   /**
    * @return the element of a topic's root, with the topic below it and the description of its
    *         message there
    */
   private static Element topicTree(Topic topic)
   {
      Document document = OnvifDevice.document();
      Element parent = null;
      Element root = null;
      for (String name : topic.path.split("/"))
      {
         Element element = document.createElementNS(name.startsWith("tnsaxis:") ? OnvifDevice.AXIS_TOPICS : OnvifDevice.TOPICS, name);
         if (parent == null)
         {
            root = element;
         }
         else
         {
            parent.appendChild(element);
         }
         parent = element;
      }
      parent.setAttributeNS(WSTOP, "wstop:topic", "true");
      Element description = (Element) parent.appendChild(document.createElementNS(TT, "tt:MessageDescription"));
      description.setAttribute("IsProperty", "true");
      for (String[] item : new String[][] {{"Source", topic.sourceItem, "tt:ReferenceToken"}, {"Data", topic.dataItem, "xs:boolean"}})
      {
         Element items = (Element) description.appendChild(document.createElementNS(TT, "tt:" + item[0]));
         Element simpleItem = (Element) items.appendChild(document.createElementNS(TT, "tt:SimpleItemDescription"));
         simpleItem.setAttribute("Name", item[1]);
         simpleItem.setAttribute("Type", item[2]);
      }
      return root;
   }

   /**
    * @return the live subscription a request's path names
    */
   private Subscription subscription(String path)
   {
      Subscription subscription = path.startsWith(SUBSCRIPTION) ? subscriptions.get(path.substring(SUBSCRIPTION.length())) : null;
      if (subscription == null || subscription.terminationMillis < System.currentTimeMillis())
      {
         throw Fault.sender("No such subscription", "InvalidArgVal").withDetail(new ResourceUnknownFaultType());
      }
      return subscription;
   }
}
