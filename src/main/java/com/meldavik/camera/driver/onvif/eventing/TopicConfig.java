/*
 * Holds one configured event topic: its event kind, its topic path as a list of qualified names,
 * the kind of source token, and optional source names. fromConfig builds an instance from a
 * string-keyed map and resolves path prefixes to namespace URIs through parseTopicPath and the
 * given NamespaceContext. toCanonical writes the stored path back out as a prefixed, slash-joined
 * string. The namespace methods collect prefix-to-URI pairs from the same path.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.base.MoreObjects;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class TopicConfig
{
    /**
     * Map keys read by fromConfig, also used as labels in toString.
     */
    public static final class Field
    {
        public static final String TYPE = "type";
        public static final String PATH = "path";
        public static final String SOURCE_TYPE = "source_type";
        public static final String SOURCE_NAMES = "source_names";
    }

    public enum Type
    {
        ALARM,
        MOTION,
        /**
         * Analytic constants carry their matching AnalyticEvent type, while ALARM and MOTION use
         * the no-argument constructor, so getAnalyticType returns empty for those two.
         */
        ANALYTIC_ABANDONED_OBJECT(AnalyticEvent.Type.ABANDONED_OBJECT),
        ANALYTIC_ADAPTIVE_MOTION(AnalyticEvent.Type.ADAPTIVE_MOTION),
        ANALYTIC_DIRECTIONAL_MOTION(AnalyticEvent.Type.DIRECTIONAL_MOTION),
        ANALYTIC_LOITERING(AnalyticEvent.Type.LOITERING),
        ANALYTIC_MOTION(AnalyticEvent.Type.MOTION),
        ANALYTIC_OBJECT_COUNT(AnalyticEvent.Type.OBJECT_COUNT),
        ANALYTIC_OBJECT_REMOVAL(AnalyticEvent.Type.OBJECT_REMOVAL),
        ANALYTIC_SABOTAGE(AnalyticEvent.Type.SABOTAGE),
        ANALYTIC_STOPPED_VEHICLE(AnalyticEvent.Type.STOPPED_VEHICLE);

        // analyticType is only set if this Type is an analytic event type
        // (such as "ANALYTIC_MOTION");
        // if this is motion or alarm, then this field is null
        private final AnalyticEvent.Type analyticType;

        Type(AnalyticEvent.Type analyticType)
        {
            this.analyticType = analyticType;
        }

        Type()
        {
            this.analyticType = null;
        }

        public Optional<AnalyticEvent.Type> getAnalyticType()
        {
            return Optional.ofNullable(analyticType);
        }

        public static Optional<Type> fromString(String str)
        {
            return EnumUtil.toEnum(Type.values(), str);
        }
    }


    public enum SourceType
    {
        VIDEO_SOURCE_TOKEN,
        DIGITAL_INPUT_TOKEN,
        WINDOW_TOKEN,
        VIDEO_ANALYTICS_CONFIGURATION_TOKEN
    }

    private List<QName> topicPath;
    private Type type;
    private SourceType sourceType;
    private List<String> sourceNames;

    public static TopicConfig fromConfig(Map<String, Object> topicConfigMap, NamespaceContext ctx)
    {
        TopicConfig topicConfig = new TopicConfig();

        // valueOf throws for a missing or unknown name, so TYPE and SOURCE_TYPE must be present
        // and match a constant, and PATH must be present for the split in parseTopicPath;
        // SOURCE_NAMES may be absent and then stays null, which getSourceNames reports as empty.
        topicConfig.type = Type.valueOf((String) topicConfigMap.get(Field.TYPE));
        topicConfig.topicPath = parseTopicPath((String) topicConfigMap.get(Field.PATH), ctx);
        topicConfig.sourceType = SourceType.valueOf((String) topicConfigMap.get(Field.SOURCE_TYPE));
        topicConfig.sourceNames = (List<String>) topicConfigMap.get(Field.SOURCE_NAMES);

        return topicConfig;
    }

    /**
     * Splits on '/' and then each segment on ':'; for example "tns1:VideoSource/MotionAlarm" gives
     * QName(URI of tns1, "VideoSource", "tns1") followed by QName("MotionAlarm") with empty
     * namespace and prefix.
     */
    public static List<QName> parseTopicPath(String pathStr, NamespaceContext ctx)
    {
        List<QName> qnames = new ArrayList<>();
        String[] parts = pathStr.split("/");
        for (int i = 0; i < parts.length; ++i)
        {
            String[] qname = parts[i].split(":");
            switch (qname.length)
            {
                case 1:
                    qnames.add(new QName(qname[0]));
                    break;
                case 2:
                    String ns = ctx.getNamespaceURI(qname[0]);
                    qnames.add(new QName(ns, qname[1], qname[0]));
                    break;
                // Segments holding more than one colon add no QName, so the returned list can be
                // shorter than the number of segments.
                default:
            }
        }
        return qnames;
    }

    public Type getType()
    {
        return this.type;
    }

    public SourceType getSourceType()
    {
        return this.sourceType;
    }

    public Optional<List<String>> getSourceNames()
    {
        return Optional.ofNullable(this.sourceNames);
    }

    /**
     * Reverses parseTopicPath by joining segments with '/' and writing "prefix:" only for a
     * non-empty prefix, so the example path comes back as "tns1:VideoSource/MotionAlarm".
     */
    public String toCanonical()
    {
        final StringBuilder sb = new StringBuilder();

        for (QName qname : this.topicPath)
        {
            if (sb.length() > 0)
            {
                sb.append('/');
            }
            String prefix = qname.getPrefix();
            if (!"".equals(prefix))
            {
                sb.append(prefix).append(':');
            }
            sb.append(qname.getLocalPart());
        }

        return sb.toString();
    }

    @Override
    public String toString()
    {
        // Source names are not part of this text.
        return MoreObjects.toStringHelper(TopicConfig.class)
                .add(Field.TYPE, this.type.toString())
                .add(Field.PATH, this.toCanonical())
                .add(Field.SOURCE_TYPE, this.sourceType.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Only segments with both a prefix and a namespace contribute; putIfAbsent keeps the first URI
     * seen when a prefix repeats along the path.
     */
    public Map<String, String> getCanonicalNamespaces()
    {
        Map<String, String> retval = new HashMap<>();

        for (QName qname : this.topicPath)
        {
            String ns = qname.getNamespaceURI();
            String prefix = qname.getPrefix();
            if (!"".equals(prefix) && !"".equals(ns))
            {
                retval.putIfAbsent(prefix, ns);
            }
        }

        return retval;
    }

    /**
     * Same selection as getCanonicalNamespaces, but merges into the caller's map and leaves any
     * entry already held for a prefix unchanged.
     */
    public void addCanonicalNamespaces(Map<String, String> nsMap)
    {
        for (QName qname : this.topicPath)
        {
            String ns = qname.getNamespaceURI();
            String prefix = qname.getPrefix();
            if (!"".equals(prefix) && !"".equals(ns))
            {
                nsMap.putIfAbsent(prefix, ns);
            }
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in toCanonical and in
     * both namespace methods.
     */
    public List<QName> getQNameList()
    {
        return this.topicPath;
    }
}
