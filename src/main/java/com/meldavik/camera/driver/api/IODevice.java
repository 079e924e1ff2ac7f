package com.meldavik.camera.driver.api;

import java.util.Objects;

/**
 * Fields are private with no setters, so id, state and idle state keep their constructed values.
 */
public abstract class IODevice
{
   /**
    * This enum is package-private, so only classes in this package can name Type to implement
    * getType.
    */
   enum Type
   {
      AUX,
      ALARM,
      RELAY;
   }

   /**
    * The {@code IODevice} constructor needs to be passed the Id it will use,
    * as well as the initial state and idle state.
    * 
    * @param id
    * @param idle
    * @param state
    */
   public IODevice(String id, IOIdleState idle, IOState state)
   {
      // All three arguments are required; a null throws NullPointerException.
      this.id = Objects.requireNonNull(id);
      this.state = Objects.requireNonNull(state);
      this.idleState = Objects.requireNonNull(idle);
   }
   
   private String id;
   private IOState state;
   private IOIdleState idleState;

   public abstract Type getType();

   /**
    * @return the id of the relay.  This must be unique to the DeviceDriver implementation.
    */
   public String getId()
   {
      return id;
   }

   /**
    * @return the state of the relay
    */
   public IOState getState()
   {
      return state;
   }

   /**
    * @return the relay's idle state
    */
   public IOIdleState getIdleState()
   {
      return idleState;
   }

}
