// Stand-in for jnetpcap 1.4 (org.jnetpcap.nio), which no registry here serves.
package org.jnetpcap.nio;

/**
 * How a packet object holds its data. This reader always copies a packet's bytes, so the kinds
 * only keep the callers' form.
 */
public final class JMemory
{
   public enum Type
   {
      POINTER
   }

   public static final Type POINTER = Type.POINTER;

   private JMemory()
   {
   }
}
