// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.util), written from its callers.
package com.meldavik.stargate.media.pipeline.util;

import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sink that fans one stream out to any number of sources, created at any time. Each started
 * source gets every buffer written after its start, as its own view, from its own queue and
 * thread, so consumers neither share read positions nor wait for each other. When a source's
 * queue is full, a lossy replicator drops the buffer for that source; otherwise the writer waits
 * for room.
 */
public class Replicator implements Sink
{
   private static final Logger LOG = LoggerFactory.getLogger(Replicator.class);
   private static final int DEFAULT_QUEUE_SIZE = 1000;

   private final boolean lossy;
   private final List<ReplicatedSource> sources = new CopyOnWriteArrayList<>();
   private volatile int queueSize = DEFAULT_QUEUE_SIZE;

   public Replicator()
   {
      this(false);
   }

   public Replicator(boolean lossy)
   {
      this.lossy = lossy;
   }

   public void setQueueSize(int queueSize)
   {
      this.queueSize = queueSize;
   }

   public Source createSource()
   {
      return new ReplicatedSource();
   }

   @Override
   public boolean writeBuffer(WrappedBuffer buffer)
   {
      for (ReplicatedSource source : sources)
      {
         source.offer(buffer.copyView());
      }
      return true;
   }

   @Override
   public void stop()
   {
      sources.forEach(ReplicatedSource::stop);
   }

   private final class ReplicatedSource extends AbstractSource
   {
      private BlockingQueue<WrappedBuffer> queue;
      private Thread thread;

      @Override
      public synchronized void start()
      {
         if (thread != null)
         {
            return;
         }
         queue = new ArrayBlockingQueue<>(queueSize);
         thread = new Thread(this::deliver, "replicator");
         thread.setDaemon(true);
         thread.start();
         sources.add(this);
      }

      @Override
      public synchronized void stop()
      {
         sources.remove(this);
         if (thread != null)
         {
            thread.interrupt();
            thread = null;
         }
      }

      void offer(WrappedBuffer buffer)
      {
         BlockingQueue<WrappedBuffer> q = queue;
         if (lossy)
         {
            if (!q.offer(buffer))
            {
               LOG.trace("Queue full, buffer dropped");
            }
            return;
         }
         try
         {
            // Waits for room while this source is running; a stopped source takes nothing more.
            while (sources.contains(this) && !q.offer(buffer, 100, TimeUnit.MILLISECONDS))
            {
               LOG.trace("Queue full, waiting");
            }
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
         }
      }

      private void deliver()
      {
         BlockingQueue<WrappedBuffer> q = queue;
         try
         {
            while (!Thread.currentThread().isInterrupted())
            {
               WrappedBuffer buffer = q.take();
               try
               {
                  pushBuffer(buffer);
               }
               catch (RuntimeException e)
               {
                  LOG.warn("Consumer failed on a buffer", e);
               }
            }
         }
         catch (InterruptedException e)
         {
            // stopped
         }
      }
   }
}
