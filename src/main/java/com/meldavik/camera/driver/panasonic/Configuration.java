/*
 * OSGi metatype configuration with one optional flag, alarmsNormallyOpen, defaulting to true.
 */
package com.meldavik.camera.driver.panasonic;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Panasonic Driver Configuration")
public @interface Configuration {

    @AttributeDefinition(required = false)
    boolean alarmsNormallyOpen() default true;

}
