/*
 * Describes one audio input of a device: its id, type, friendly name, channel count and the audio
 * data sources that feed it. The fields are filled in through a builder. Builder.build checks that
 * id and name are set and channels are positive, then passes itself to the protected constructor,
 * which copies the fields and freezes the source list. BaseBuilder is typed on its own subclass so
 * that chained calls return the concrete builder, and clear resets every field and starts a new
 * list.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Objects;

public class AudioInputDevice
{
   public static enum Type
   {
      INTERNAL,
      LINE_IN,
      MIC,
      UNKNOWN;
   }

   /**
    * Only a builder's build reaches this constructor. It throws NullPointerException for a null
    * id, type or name, so withType(null) is accepted by the setter but fails here.
    */
   protected AudioInputDevice(BaseBuilder<?> builder)
   {
      id = Preconditions.checkNotNull(builder.id);
      type = Preconditions.checkNotNull(builder.type);
      channels = builder.channels;
      // Freezes the sources added so far; sources added to the same builder later don't reach this
      // device.
      sources = builder.listBuilder.build();
      name = Preconditions.checkNotNull(builder.name);
   }

   /**
    * Returns the id of the device. 
    * 
    * The id is combined with the Device Driver to uniquely identify
    * an instance of this device within the farm.
    *
    * @return the id
    */
   public String getId()
   {
      return id;
   }

   public Type getType()
   {
      return type;
   }

   /**
    * @return the device name
    */
   public String getFriendlyName()
   {
      return name;
   }

   public int getNumberOfChannels()
   {
      return channels;
   }

   public ImmutableList<AudioDataSource> getDataSources()
   {
      return sources;
   }

   public boolean isEnabled()
   {
      // A device counts as enabled only when at least one data source was added; a device built
      // with none reports disabled.
      return !sources.isEmpty();
   }

   public static Builder builder()
   {
      return new Builder();
   }

   protected String name;
   protected String id;
   protected Type type;
   protected int channels;
   protected ImmutableList<AudioDataSource> sources;

   public static class Builder extends BaseBuilder<Builder>
   {

      @SuppressWarnings("synthetic-access")
      public AudioInputDevice build()
      {
         Preconditions.checkState(id != null, "Id must be set");
         // clear sets channels to 0 and withNumberOfChannels rejects values below 1, so this check
         // fails only when that setter was never called.
         Preconditions.checkState(channels > 0, "Number of channels must be set.");
         Preconditions.checkState(name != null, "Name must be set");
         return new AudioInputDevice(this);
      }

   }

   protected static class BaseBuilder<T extends BaseBuilder<?>>
   {
      public BaseBuilder()
      {
         clear();
      }

      protected String name;
      protected String id;
      protected Type type;
      protected int channels;
      protected ImmutableList.Builder<AudioDataSource> listBuilder;

      public T clear()
      {
         id = null;
         name = null;
         type = Type.UNKNOWN;
         channels = 0;
         listBuilder = ImmutableList.builder();
         // Unchecked cast, correct only when T is the concrete builder's own type, as in Builder
         // extends BaseBuilder<Builder>.
         return (T) this;
      }

      public T withId(String id)
      {
         this.id = Objects.requireNonNull(id);
         return (T) this;
      }

      public T withType(Type type)
      {
         this.type = type;
         return (T) this;
      }
      
      public T withName(String name)
      {
         this.name = name;
         return (T) this;
      }

      public T withNumberOfChannels(int channels)
      {
         Preconditions.checkArgument(channels > 0, "Channels must be 1 or greater");
         this.channels = channels;
         return (T) this;
      }

      public T add(AudioDataSource src)
      {
         listBuilder.add(Objects.requireNonNull(src));
         return (T) this;
      }

      public T addAll(Collection<? extends AudioDataSource> srcs)
      {
         listBuilder.addAll(Objects.requireNonNull(srcs));
         return (T) this;
      }


   }
}
