// Stand-in for the maker's vms OSGi utilities (com.meldavik.vms.util.osgi), written from its callers.
package com.meldavik.vms.util.osgi;

import com.meldavik.vms.util.Resource;

import stubs.host.HostEnvironment;

/**
 * Publishes shell commands: the handler's public methods named by the functions become commands
 * "scope:function" of the host's shell.
 */
public final class CommandHandlerUtil
{
   private CommandHandlerUtil()
   {
   }

   /**
    * @return the registration; closing it withdraws the commands
    */
   public static Resource registerHandler(Object handler, String scope, String[] functions)
   {
      return HostEnvironment.registerCommands(handler, scope, functions);
   }
}
