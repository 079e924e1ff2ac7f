// Stand-in for the maker's javkit media library (com.meldavik.javkit), written from its callers.
package com.meldavik.javkit;

/**
 * The kind of media a stream of a container holds.
 */
public enum StreamType
{
   STREAM_TYPE_VIDEO,
   STREAM_TYPE_AUDIO
}
