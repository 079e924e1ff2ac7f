/*
 * Focus and iris each have a velocity and a position. Each of these has a getter, a setter, and a
 * LimitPair that gives its range. As a ConfigurableController it also reports its capabilities and
 * whether it is configured.
 */
package com.meldavik.camera.driver.api;

/**
 * Interface that supports moving the focus and the iris of a camera lens, by velocity or to a
 * position.
 */
public interface FocusIrisController extends ConfigurableController
{
   void setFocusVelocity(int velocity);

   int getFocusVelocity();

   LimitPair getFocusVelocityLimits();

   void setFocusPosition(int position);

   int getFocusPosition();

   LimitPair getFocusPositionLimits();

   void setIrisVelocity(int velocity);

   int getIrisVelocity();

   LimitPair getIrisVelocityLimits();

   void setIrisPosition(int position);

   int getIrisPosition();

   LimitPair getIrisPositionLimits();
}
