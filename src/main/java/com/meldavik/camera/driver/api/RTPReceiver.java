/*
 * Implementations get the timestamp rate through setClockRate, then receive one newRTPPacket call
 * per packet.
 */
package com.meldavik.camera.driver.api;

/**
 * Receives RTP packets from a {@link VideoDataSource}. The source tells the clock rate of its RTP
 * timestamps before the first packet.
 */
public interface RTPReceiver
{
   void newRTPPacket(RTPPacket packet);

   void setClockRate(int clockRate);
}
