package com.meldavik.camera.driver.axis.event.api;

import com.axis.vapix.ws.action1.ActionConfiguration;
import com.axis.vapix.ws.action1.ActionConfigurationIsInUseFault_Exception;
import com.axis.vapix.ws.action1.ActionConfigurationNotFoundFault_Exception;
import com.axis.vapix.ws.action1.ActionConfigurations;
import com.axis.vapix.ws.action1.ActionRule;
import com.axis.vapix.ws.action1.ActionRuleNotFoundFault_Exception;
import com.axis.vapix.ws.action1.ActionRules;
import com.axis.vapix.ws.action1.ActionTemplate;
import com.axis.vapix.ws.action1.ActionTemplates;
import com.axis.vapix.ws.action1.AddActionConfiguration;
import com.axis.vapix.ws.action1.AddActionConfigurationResponse;
import com.axis.vapix.ws.action1.AddActionRule;
import com.axis.vapix.ws.action1.AddActionRuleResponse;
import com.axis.vapix.ws.action1.GetActionConfigurations;
import com.axis.vapix.ws.action1.GetActionConfigurationsResponse;
import com.axis.vapix.ws.action1.GetActionRules;
import com.axis.vapix.ws.action1.GetActionRulesResponse;
import com.axis.vapix.ws.action1.GetActionTemplates;
import com.axis.vapix.ws.action1.GetActionTemplatesResponse;
import com.axis.vapix.ws.action1.NewActionConfiguration;
import com.axis.vapix.ws.action1.NewActionRule;
import com.axis.vapix.ws.action1.RemoveActionConfiguration;
import com.axis.vapix.ws.action1.RemoveActionConfigurationResponse;
import com.axis.vapix.ws.action1.RemoveActionRule;
import com.axis.vapix.ws.action1.RemoveActionRuleResponse;
import com.axis.vapix.ws.event1.GetEventInstances;
import com.axis.vapix.ws.event1.GetEventInstancesResponse;
import com.meldavik.camera.driver.core.DriverContext;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.xml.namespace.QName;

import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class EventingClient {

    /**
     * Qualified names for the Event and Action elements in the event1 and action1 namespaces;
     * nothing in this class reads them.
     */
    public static final QName Event = new QName("http://www.axis.com/vapix/ws/event1", "Event");
    public static final QName Action = new QName("http://www.axis.com/vapix/ws/action1", "Action");

    private static final Logger LOG = LoggerFactory.getLogger(EventingClient.class);

    /**
     * Either template token counts as HTTP notification support; when both exist, whichever the
     * device lists first wins.
     */
    private static final String HTTP_ACTION_TEMPLATE = "com.axis.action.notification.http";
    private static final String FIXED_HTTP_ACTION_TEMPLATE = "com.axis.action.fixed.notification.http";

    private SoapService soapClient;
    private InetAddress ipAddress;
    /**
     * Set once by init during construction; stays empty if the template query fails or no matching
     * template is listed.
     */
    private Optional<String> httpTemplateToken = Optional.empty();

    /**
     * Performs a SOAP round trip before returning, via init. The context must be non-null, and its
     * address must also be non-null because getHostAddress is called on it.
     */
    public EventingClient(DriverContext context, Client jaxRsClient) {
        Objects.requireNonNull(context);

        ipAddress = context.getIpAddress();
        final String endpointUrl = String.format("http://%s/vapix/services", ipAddress.getHostAddress());

        soapClient = new SoapService(jaxRsClient, URI.create(endpointUrl), context.getCredentials());

        init();
    }

    public InetAddress getIpAddress() {
        return this.ipAddress;
    }

    public boolean supportsHTTPEventNotifications() {
        return httpTemplateToken.isPresent();
    }

    public Optional<String> getHttpNotificationToken() {
        return httpTemplateToken;
    }

    @SuppressWarnings("unchecked")
    public List<Element> getEventInstances() {
        try {
            // Each entry of the topic set's any-list is cast to Element. A non-Element entry
            // throws ClassCastException, which the catch below turns into an empty list, the same
            // as a SOAP failure. The exception detail is not logged.
            final GetEventInstancesResponse response = soapClient.execute(new GetEventInstances(), GetEventInstancesResponse.class);
            final TopicSetType topicSet = response.getTopicSet();

            return (List<Element>) topicSet.getAny().stream()
                    .map(p -> (Element)p)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            LOG.error("Unable to get event instances from device");
        }

        return new ArrayList<>();
    }

    public List<ActionConfiguration> getActionConfiguations() {
        // Exceptions from execute propagate to the caller. A response without a configurations
        // wrapper yields a new empty list instead of null.
        ActionConfigurations configs = soapClient.execute(new GetActionConfigurations(), GetActionConfigurationsResponse.class).getActionConfigurations();
        if (configs == null) {
            LOG.warn("Axis device '{}' returned null from getActionConfigurations()", getIpAddress());
            return new ArrayList<>();
        }
        return configs.getActionConfiguration();
    }

    public List<ActionRule> getActionRules() {
        // Same contract as getActionConfiguations: exceptions propagate, and a missing wrapper
        // gives an empty list.
        ActionRules rules = soapClient.execute(new GetActionRules(), GetActionRulesResponse.class).getActionRules();
        if (rules == null) {
            LOG.warn("Axis device '{}' returned null from getActionRules()", getIpAddress());
            return new ArrayList<>();
        }

        return rules.getActionRule();
    }

    public BigInteger addActionConfiguration(NewActionConfiguration config) {
        try {
            final AddActionConfiguration aac = new AddActionConfiguration();
            // A null config raises NullPointerException inside the try, so it also reaches the
            // caller as SubscriptionException. The result is the ID assigned by the device.
            aac.setNewActionConfiguration(Objects.requireNonNull(config));
            return soapClient.execute(aac, AddActionConfigurationResponse.class).getConfigurationID();

        } catch (Exception e) {
            throw new SubscriptionException("Unable to add new ActionConfiguration", e);
        }
    }

    public BigInteger addActionRule(BigInteger configId, NewActionRule rule) {
        try {
            // Mutates the caller's rule by setting configId as its primary action. A null rule or
            // null configId fails here with NullPointerException, which is wrapped in
            // SubscriptionException.
            rule.setPrimaryAction(Objects.requireNonNull(configId));

            final AddActionRule aar = new AddActionRule();
            aar.setNewActionRule(Objects.requireNonNull(rule));
            return soapClient.execute(aar, AddActionRuleResponse.class).getRuleID();

        } catch (Exception e) {
            throw new SubscriptionException("Unabled to add action rule", e);
        }
    }

    /**
     * The id is not checked for null, and nothing is caught, so failures from execute reach the
     * caller unchanged.
     */
    public void removeActionConfiguration(BigInteger id) throws ActionConfigurationNotFoundFault_Exception, ActionConfigurationIsInUseFault_Exception {
        final RemoveActionConfiguration rac = new RemoveActionConfiguration();
        rac.setConfigurationID(id);
        soapClient.execute(rac, RemoveActionConfigurationResponse.class);
    }

    public void removeActionRule(BigInteger id) throws ActionRuleNotFoundFault_Exception  {
        final RemoveActionRule rar = new RemoveActionRule();
        rar.setRuleID(id);
        soapClient.execute(rar, RemoveActionRuleResponse.class);
    }

    private void init() {
        // Read out available action templates
        httpTemplateToken = getHttpActionTemplateToken();
    }

    private Optional<String> getHttpActionTemplateToken() {
        try {
            final ActionTemplates templates = soapClient.execute(new GetActionTemplates(), GetActionTemplatesResponse.class).getActionTemplates();

            // A null template list, or a template with a null token, makes this line throw. The
            // catch below then reports no HTTP support.
            final Optional<ActionTemplate> template = templates.getActionTemplate().stream()
                    .filter(p -> p.getTemplateToken().equals(HTTP_ACTION_TEMPLATE) || p.getTemplateToken().equals(FIXED_HTTP_ACTION_TEMPLATE))
                    .findFirst();

            final Optional<String> temp = template.isPresent() ? Optional.ofNullable(template.get().getTemplateToken()) : Optional.empty();
            if (!temp.isPresent()) {
                LOG.warn("Unable to receive events does not appear to support HTTP notifications.");
            }

            return temp;

        } catch (Exception e) {
            LOG.error("Unable to retrieve action templates from '{}', reason: {}", ipAddress.getHostAddress(), e.getMessage());
            return Optional.empty();
        }
    }

}
