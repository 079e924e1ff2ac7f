// Stand-in for the generated JAXB binding of WS-BaseNotification (wsnt): its ObjectFactory, written from its callers.
package org.oasis_open.docs.wsn.b_2;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Callers put this bean and QueryExpressionType straight into FilterType's any list;
     * JAXB loads this factory along with FilterType (its lax any), so a context that writes a filter knows both.
     */
    public TopicExpressionType createTopicExpressionType() {
        return new TopicExpressionType();
    }

    /**
     * See createTopicExpressionType.
     */
    public QueryExpressionType createQueryExpressionType() {
        return new QueryExpressionType();
    }
}
