// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts RTP packets that came over UDP back in sequence order: duplicates of recently seen
 * sequence numbers are dropped, and packets arriving early wait until the ones before them come.
 * When more than the reorder buffer's size wait, the gap is given up on and the waiting packets go
 * on in order. Buffers that are no RTP packet are dropped.
 */
public class RtpUdpSanitizer extends AbstractTransform
{
   private static final Logger LOG = LoggerFactory.getLogger(RtpUdpSanitizer.class);

   private final int reorderBufferSize;
   private final int seqCacheSize;
   private final TreeMap<Long, WrappedBuffer> waiting = new TreeMap<>();
   private final Deque<Long> recent = new ArrayDeque<>();
   private final Set<Long> recentSet = new HashSet<>();
   private Long nextExpected;
   private Long lastExtended;

   public RtpUdpSanitizer(int reorderBufferSize, int seqCacheSize)
   {
      this.reorderBufferSize = reorderBufferSize;
      this.seqCacheSize = seqCacheSize;
   }

   @Override
   public synchronized boolean writeBuffer(WrappedBuffer buffer)
   {
      long sequence;
      try
      {
         sequence = extend(RtpPacket.decode(buffer.getBufferForRead()).sequenceNumber());
      }
      catch (IllegalArgumentException e)
      {
         LOG.debug("Dropped a buffer that is no RTP packet", e);
         return true;
      }
      if (nextExpected == null || nextExpected - sequence > seqCacheSize)
      {
         // The first packet, or one far behind what was seen: the sender started a new sequence,
         // so start over with it.
         flush();
         recent.clear();
         recentSet.clear();
         nextExpected = sequence;
         lastExtended = sequence;
      }
      if (recentSet.contains(sequence) || sequence < nextExpected)
      {
         LOG.trace("Dropped duplicate or late packet {}", sequence);
         return true;
      }
      remember(sequence);
      waiting.put(sequence, buffer);
      boolean accepted = true;
      while (!waiting.isEmpty() && (waiting.firstKey().equals(nextExpected) || waiting.size() > reorderBufferSize))
      {
         Map.Entry<Long, WrappedBuffer> first = waiting.pollFirstEntry();
         nextExpected = first.getKey() + 1;
         accepted &= pushBuffer(first.getValue());
      }
      return accepted;
   }

   private void flush()
   {
      waiting.values().forEach(this::pushBuffer);
      waiting.clear();
   }

   /**
    * Turns a 16-bit sequence number into one that keeps counting across wrap-arounds.
    */
   private long extend(int sequenceNumber)
   {
      if (lastExtended == null)
      {
         return sequenceNumber;
      }
      int delta = (short) (sequenceNumber - (int) (lastExtended & 0xFFFF));
      long extended = lastExtended + delta;
      if (extended > lastExtended)
      {
         lastExtended = extended;
      }
      return extended;
   }

   private void remember(long sequence)
   {
      recent.addLast(sequence);
      recentSet.add(sequence);
      if (recent.size() > seqCacheSize)
      {
         recentSet.remove(recent.removeFirst());
      }
   }
}
