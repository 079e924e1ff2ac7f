package com.meldavik.camera.driver.api;

import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface DriverEnvironment
{
   /**
    * @return the host ip address
    */
   InetAddress getHostIp();

   /**
    * @return the ScheduledExecutorService
    */
   ScheduledExecutorService getExecutor();

   /**
    * Register a JAX-WS Web service Handler/Web service.  
    * The driver environment will take care of the annotation processing and registration.
    * 
    * @param webService - the Web Service
    * @return the URI
    */
   URI registerWebServiceHandler(Object webService);

   /**
    * Removes a JAX-WS Web Service handler that was previously registered.
    * 
    * @param webService - JAX-WS Web Service object
    */
   void unregisterWebServiceHandler(Object webService);

   /**
    * Persists a String identified by the key.  This data can be
    * retrieved at any point in the future.
    * 
    * @param key
    * @param data
    */
   void saveData(String key, String data);

   /**
    * Returns the String associated with the key, if it has been previously
    * set.
    * 
    * @param key
    * @return data associated with the key, if it exists
    */
   Optional<String> getData(String key);

   /**
    * Schedule a Runnable at a re-occurring interval.
    * 
    * @param job
    * 
    * @return scheduled interval for the job
    */
   ScheduledFuture<?> scheduleRefresh(RunnableWithCatch job);

   /**
    * Register a method which can be used as a command handler.  The object instance
    * the method belongs to should implement the {@code DriverCommandService} interface,
    * also.
    * 
    * @param serviceInstance - the object the method belongs to
    * @param methodName - the method name
    * @param aliases - a list of aliases this command can be referred to by other than the method name
    * 
    * @return the identification for the command handler
    */
   CommandHandlerRegistration registerCommandHandler(Object serviceInstance,
         String methodName, String... aliases);

}
