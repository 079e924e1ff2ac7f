/*
 * OSGi metatype configuration for the driver; the request timeout defaults to 3000 milliseconds
 * when unset.
 */
package com.meldavik.camera.driver.hikvision;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition
public @interface HikvisionDriverConfig {

    @AttributeDefinition(required = false)
    int getConfigRequestTimeOutMs() default 3000;
}
