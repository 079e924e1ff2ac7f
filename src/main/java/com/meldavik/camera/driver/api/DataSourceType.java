/*
 * The kind of media a data source delivers: video or audio.
 */
package com.meldavik.camera.driver.api;

/**
 * The kind of media a data source delivers.
 */
public enum DataSourceType
{
   VIDEO,
   AUDIO;
}
