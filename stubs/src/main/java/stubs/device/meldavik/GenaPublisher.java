// Stand-in for a Meldavik device's GENA event publisher: SUBSCRIBE, renew and UNSUBSCRIBE at its event URLs, NOTIFY to the callbacks.
package stubs.device.meldavik;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The subscriptions to the device's event URLs (UPnP GENA): a SUBSCRIBE with a CALLBACK starts a
 * lease of the asked time (at most an hour) under a new SID, one with the SID renews it, an
 * UNSUBSCRIBE ends it; an unknown or lapsed SID is answered 412. Each state change of an event
 * source goes to the callback of every live subscription to it as a NOTIFY with a UPnP property
 * set.
 */
final class GenaPublisher
{
   private static final Logger LOG = LoggerFactory.getLogger(GenaPublisher.class);
   private static final Pattern TIMEOUT = Pattern.compile("Second-(\\d+)");
   private static final Pattern CALLBACK = Pattern.compile("<([^>]+)>");
   private static final long MAX_LEASE_SECONDS = 3600;

   private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
   private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
   private final Executor executor;

   private static final class Subscription
   {
      final String path;
      final URI callback;
      volatile long expiresAt;
      int sequence;

      Subscription(String path, URI callback, long expiresAt)
      {
         this.path = path;
         this.callback = callback;
         this.expiresAt = expiresAt;
      }
   }

   GenaPublisher(Executor executor)
   {
      this.executor = executor;
   }

   void handle(HttpExchange exchange) throws IOException
   {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      String sid = exchange.getRequestHeaders().getFirst("SID");
      long seconds = lease(exchange.getRequestHeaders().getFirst("TIMEOUT"));
      if (method.equals("SUBSCRIBE") && sid == null)
      {
         String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
         Matcher url = CALLBACK.matcher(callback == null ? "" : callback);
         if (!"upnp:event".equals(exchange.getRequestHeaders().getFirst("NT")) || !url.find())
         {
            reply(exchange, 412, null, 0);
            return;
         }
         sid = "uuid:" + UUID.randomUUID();
         subscriptions.put(sid, new Subscription(path, URI.create(url.group(1)), System.currentTimeMillis() + seconds * 1000));
         LOG.info("Subscribed {} to {} for {} s: {}", url.group(1), path, seconds, sid);
         // No initial event message (SEQ 0 carrying every evented variable) follows a new
         // subscription in this stub, though UPnP eventing requires one of a publisher; the first
         // NOTIFY goes out only when publish is called.
         reply(exchange, 200, sid, seconds);
         return;
      }
      // A renewing SUBSCRIBE or an UNSUBSCRIBE that also carries CALLBACK or NT is handled here
      // like any other, where UPnP answers it 400 Bad Request.
      Subscription subscription = sid == null ? null : subscriptions.get(sid);
      if (subscription == null || !subscription.path.equals(path) || subscription.expiresAt < System.currentTimeMillis())
      {
         reply(exchange, 412, null, 0);
      }
      else if (method.equals("SUBSCRIBE"))
      {
         subscription.expiresAt = System.currentTimeMillis() + seconds * 1000;
         reply(exchange, 200, sid, seconds);
      }
      else if (method.equals("UNSUBSCRIBE"))
      {
         subscriptions.remove(sid);
         LOG.info("Unsubscribed {}", sid);
         reply(exchange, 200, null, 0);
      }
      else
      {
         reply(exchange, 405, null, 0);
      }
   }

   /**
    * @return the SIDs of the live subscriptions to an event URL
    */
   List<String> subscribers(String path)
   {
      long now = System.currentTimeMillis();
      return subscriptions.entrySet().stream().filter(e -> e.getValue().path.equals(path) && e.getValue().expiresAt >= now)
                          .map(Map.Entry::getKey).collect(Collectors.toList());
   }

   /**
    * Sends a property set to every live subscriber of an event URL.
    *
    * @param serviceType the service the event comes from, named in the property set
    * @param properties the property elements' contents, one property each
    */
   void publish(String path, String serviceType, String... properties)
   {
      StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\" serviceType=\"")
            .append(serviceType).append("\">");
      for (String property : properties)
      {
         body.append("<e:property>").append(property).append("</e:property>");
      }
      body.append("</e:propertyset>");
      for (String sid : subscribers(path))
      {
         Subscription subscription = subscriptions.get(sid);
         int sequence;
         synchronized (subscription)
         {
            sequence = subscription.sequence++;
         }
         HttpRequest notify = HttpRequest.newBuilder(subscription.callback)
                                         .timeout(Duration.ofSeconds(10))
                                         .header("Content-Type", "text/xml; charset=utf-8")
                                         .header("NT", "upnp:event")
                                         .header("NTS", "upnp:propchange")
                                         .header("SID", sid)
                                         .header("SEQ", Integer.toString(sequence))
                                         .method("NOTIFY", HttpRequest.BodyPublishers.ofString(body.toString()))
                                         .build();
         executor.execute(() -> {
            try
            {
               int status = http.send(notify, HttpResponse.BodyHandlers.discarding()).statusCode();
               LOG.info("NOTIFY {} {} -> {}", subscription.callback, sid, status);
            }
            catch (IOException e)
            {
               LOG.warn("NOTIFY to {} failed: {}", subscription.callback, e.toString());
            }
            catch (InterruptedException e)
            {
               Thread.currentThread().interrupt();
            }
         });
      }
   }

   /**
    * Ends every subscription (as a restart does).
    */
   void clear()
   {
      subscriptions.clear();
   }

   private static long lease(String timeout)
   {
      Matcher seconds = TIMEOUT.matcher(timeout == null ? "" : timeout);
      return seconds.find() ? Math.min(MAX_LEASE_SECONDS, Long.parseLong(seconds.group(1))) : 1800;
   }

   private static void reply(HttpExchange exchange, int status, String sid, long seconds) throws IOException
   {
      if (sid != null)
      {
         exchange.getResponseHeaders().set("SID", sid);
         exchange.getResponseHeaders().set("TIMEOUT", "Second-" + seconds);
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
   }
}
