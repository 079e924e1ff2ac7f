// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.ArrayList;
import java.util.List;

/**
 * One or more chains, each a source, any number of transforms and a sink, linked in order.
 * Starting a pipeline starts every element of every chain, the sink end first; stopping stops
 * them, the source end first.
 */
public class Pipeline
{
   public static final Pipeline EMPTY = new Pipeline(ImmutableList.of());

   public static final Suppressor.ElementAction<Pipeline> STOP_ACTION = Pipeline::stop;

   private final ImmutableList<ImmutableList<Object>> chains;

   private Pipeline(ImmutableList<ImmutableList<Object>> chains)
   {
      this.chains = chains;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public void start()
   {
      for (List<Object> chain : chains)
      {
         for (Object element : Lists.reverse(chain))
         {
            if (element instanceof Source)
            {
               ((Source) element).start();
            }
         }
      }
   }

   public void stop()
   {
      for (List<Object> chain : chains)
      {
         for (Object element : chain)
         {
            if (element instanceof Source)
            {
               ((Source) element).stop();
            }
            else
            {
               ((Sink) element).stop();
            }
         }
      }
   }

   public static class Builder
   {
      private final List<ImmutableList<Object>> chains = new ArrayList<>();
      private List<Object> current;

      private Builder()
      {
      }

      /**
       * Begins a chain; a builder may hold several.
       */
      public Builder source(Source source)
      {
         Preconditions.checkState(current == null, "The chain before has no sink");
         current = new ArrayList<>();
         current.add(source);
         return this;
      }

      public Builder transform(Transform transform)
      {
         Preconditions.checkState(current != null, "A chain begins with a source");
         current.add(transform);
         return this;
      }

      /**
       * Ends the chain begun by the last {@link #source(Source)}.
       */
      public Builder sink(Sink sink)
      {
         Preconditions.checkState(current != null, "A chain begins with a source");
         current.add(sink);
         chains.add(ImmutableList.copyOf(current));
         current = null;
         return this;
      }

      /**
       * Links every element of every chain to the next one.
       */
      public Pipeline build()
      {
         Preconditions.checkState(current == null, "The last chain has no sink");
         for (List<Object> chain : chains)
         {
            for (int i = 0; i < chain.size() - 1; i++)
            {
               ((Source) chain.get(i)).setLinkOut((Sink) chain.get(i + 1));
            }
         }
         return new Pipeline(ImmutableList.copyOf(chains));
      }
   }
}
