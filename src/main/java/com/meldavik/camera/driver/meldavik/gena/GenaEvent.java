/*
 * Pairs a subscription id with the parsed property set of one GENA notification; both are fixed at
 * construction and exposed only through getters.
 */
package com.meldavik.camera.driver.meldavik.gena;

import com.meldavik.camera.driver.meldavik.xml.PropertySet;

public class GenaEvent {

	private String subscriptionId;
	private PropertySet propertySet;

	public GenaEvent(String subscriptionId, PropertySet propertySet) {
		this.subscriptionId = subscriptionId;
		this.propertySet = propertySet;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public PropertySet getPropertySet() {
		return propertySet;
	}

}
