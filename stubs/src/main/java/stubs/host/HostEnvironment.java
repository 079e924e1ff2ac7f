// Stand-in for the host (the video management system that loads the drivers): the DriverEnvironment it gives them.
package stubs.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.net.InetAddresses;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.camera.driver.api.CommandHandlerRegistration;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The host's side of the drivers: an executor, a data store, an HTTP server (Jersey on the JDK's
 * server, at the host address) for each JAX-RS object a driver hands in or the host publishes, and
 * the shell commands that components register.
 */
public class HostEnvironment implements DriverEnvironment, AutoCloseable
{
   private static final long REFRESH_SECONDS = 30;
   private static final Map<String, Object> COMMANDS = new ConcurrentHashMap<>();
   // Jersey warns that a resource registered as an object is no provider, though it serves it.
   private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

   static
   {
      JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
   }

   private final InetAddress hostIp;
   private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(16,
         new ThreadFactoryBuilder().setNameFormat("host-%d").setDaemon(true).build());
   private final Map<String, String> data = new ConcurrentHashMap<>();
   private final Map<Object, HttpServer> servers = new ConcurrentHashMap<>();

   public HostEnvironment(InetAddress hostIp)
   {
      this.hostIp = hostIp;
   }

   @Override
   public InetAddress getHostIp()
   {
      return hostIp;
   }

   @Override
   public ScheduledExecutorService getExecutor()
   {
      return executor;
   }

   /**
    * Serves a JAX-RS resource object (JSON with Jackson) on a server of its own at the host address.
    *
    * @return the server's base URI; the object answers under its own path there
    */
   public URI publish(Object resource)
   {
      URI any = URI.create("http://" + InetAddresses.toUriString(hostIp) + ":0/");
      ResourceConfig config = new ResourceConfig()
            .register(resource)
            .register(new JacksonJsonProvider(new ObjectMapper().findAndRegisterModules()));
      HttpServer server = JdkHttpServerFactory.createHttpServer(any, config);
      servers.put(resource, server);
      return UriBuilder.fromUri(any).port(server.getAddress().getPort()).build();
   }

   /**
    * @return the URI of the handler's own path
    */
   @Override
   public URI registerWebServiceHandler(Object webService)
   {
      return UriBuilder.fromUri(publish(webService)).path(webService.getClass()).build();
   }

   @Override
   public void unregisterWebServiceHandler(Object webService)
   {
      Optional.ofNullable(servers.remove(webService)).ifPresent(server -> server.stop(0));
   }

   @Override
   public void saveData(String key, String value)
   {
      data.put(key, value);
   }

   @Override
   public Optional<String> getData(String key)
   {
      return Optional.ofNullable(data.get(key));
   }

   @Override
   public ScheduledFuture<?> scheduleRefresh(RunnableWithCatch job)
   {
      return executor.scheduleWithFixedDelay(job, REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS);
   }

   /**
    * The callers pass the command's scope, then its functions: methods of the instance.
    */
   @Override
   public CommandHandlerRegistration registerCommandHandler(Object serviceInstance, String scope, String... functions)
   {
      Resource commands = registerCommands(serviceInstance, scope, functions);
      return new CommandHandlerRegistration()
      {
         @Override
         public void unregister()
         {
            commands.close();
         }

         @Override
         public Consumer<String> getConsumer()
         {
            return System.out::println;
         }
      };
   }

   /**
    * Makes the handler's public methods named by the functions the commands "scope:function".
    *
    * @return the registration; closing it withdraws the commands
    */
   public static Resource registerCommands(Object handler, String scope, String... functions)
   {
      Arrays.stream(functions).forEach(f -> COMMANDS.put(scope + ":" + f, handler));
      return () -> Arrays.stream(functions).forEach(f -> COMMANDS.remove(scope + ":" + f, handler));
   }

   /**
    * Runs a command with no arguments.
    *
    * @return what the command's method returned
    */
   public static Object runCommand(String command) throws ReflectiveOperationException
   {
      Object handler = COMMANDS.get(command);
      if (handler == null)
      {
         throw new IllegalArgumentException("No such command: " + command + "; known: " + COMMANDS.keySet());
      }
      Method method = handler.getClass().getMethod(command.substring(command.indexOf(':') + 1));
      return method.invoke(handler);
   }

   @Override
   public void close()
   {
      servers.values().forEach(server -> server.stop(0));
      executor.shutdownNow();
   }
}
