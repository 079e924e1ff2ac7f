/*
 * Converts between the device's stream-configuration SOAP types and the driver's settings, with
 * static methods only and no shared state. createSetting turns a name and text into a typed
 * Setting. createVideoStreamSettings walks a reported configuration, pairs each setting with its
 * options entry to attach limits or allowed values, and adds multicast port and IPv4 defaults when
 * the device omits them. retryWithDefaultGOP patches and resends a save request. toVideoFormat
 * maps encoding names for both directions of this flow.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.streamconfiguration._1.DecimalEnumeration;
import com.meldavik.schemas.service.streamconfiguration._1.IntRange;
import com.meldavik.schemas.service.streamconfiguration._1.Resolution;
import com.meldavik.schemas.service.streamconfiguration._1.ResolutionEnumeration;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettings;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettingsResponse;
import com.meldavik.schemas.service.streamconfiguration._1.Setting;
import com.meldavik.schemas.service.streamconfiguration._1.SettingOptions;
import com.meldavik.schemas.service.streamconfiguration._1.StreamConfigurationInfo;
import com.meldavik.schemas.service.streamconfiguration._1.StreamIDSettings;
import com.meldavik.schemas.service.streamconfiguration._1.StringEnumeration;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class MeldavikStreamSettingsUtil
{
    /**
     * Setting names as the device reports them; they are matched with case-sensitive equals
     * everywhere except getValidFormats.
     */
    private static final String NAME_GOP                            = "gop";
    private static final String NAME_MULTICAST_PORT                 = "multicastPort";
    private static final String NAME_MULTICAST_IP                   = "multicastIP";
    private static final String NAME_BITRATE                        = "bitrate";
    private static final String NAME_RESOLUTION                     = "resolution";
    private static final String NAME_FRAMERATE                      = "framerate";
    private static final String NAME_ENCODING                       = "encoding";
    private static final String NAME_DESCRIPTIVE_NAME               = "descriptiveName";
    private static final String NAME_PROFILE                        = "profile";
    private static final String NAME_RATECONTROL                    = "rateControl";

    /**
     * Default multicast ports: source 0 gets 6780 and every other source id gets 6820.
     */
    private static final int DEFAULT_SECONDARY_MULTICAST_PORT       = 6820;
    private static final int DEFAULT_PRIMARY_MULTICAST_PORT         = 6780;
    /**
     * Replaces the first octet of the device IPv4 address to form a default multicast group.
     */
    private static final String DEFAULT_MULTICAST_IP_FIRST_OCTECT   = "239";
    
    protected MeldavikStreamSettingsUtil()
    {

    }

    /**
     * Stores the value in the typed field its name calls for: text for profile, rate control,
     * multicast IP, encoding and descriptive name; a Long for bitrate, multicast port and GOP; a
     * BigDecimal for framerate; a Resolution for resolution. Any other name returns a Setting with
     * only its name set.
     */
    public static Setting createSetting( String settingName, String value )
    {
        Setting setting = new Setting();
        setting.setName( settingName );
        switch( settingName )
        {
            case NAME_PROFILE:
            case NAME_RATECONTROL:
            case NAME_MULTICAST_IP:
            case NAME_ENCODING:
            case NAME_DESCRIPTIVE_NAME:
                setting.setStringValue( value );
                break;
            case NAME_BITRATE:
            case NAME_MULTICAST_PORT:
            case NAME_GOP:
                // Whitespace is trimmed first, and non-integer text throws NumberFormatException;
                // for example " 4000 " stores 4000.
                setting.setIntValue( Long.valueOf( value.trim() ) );
                break;
            case NAME_FRAMERATE:
                // Parsed through a double, so "29.97" stores 29.97 and "30" stores 30.0.
                setting.setDecimalValue( BigDecimal.valueOf( Double.valueOf( value.trim() ).doubleValue() ) );
                break;
            case NAME_RESOLUTION:
                setting.setResolutionValue( createResolution( value ) );
                break;
        }
        return setting;
    }

    /**
     * Splits on x, X or a comma, so "1920x1080", "1920X1080" and "1920,1080" all give width 1920
     * and height 1080. Any other number of parts, or a part that is not an integer, throws
     * DriverException.
     */
    private static Resolution createResolution( String resolutionString )
    {
        Resolution resolution = new Resolution();
        String[] resolutionValues = resolutionString.split( "[x,X]" );

        if( resolutionValues.length == 2 )
        {
            try
            {
                resolution.setWidth( Integer.parseInt( resolutionValues[ 0 ].trim() ) );
                resolution.setHeight( Integer.parseInt( resolutionValues[ 1 ].trim() ) );
            }
            catch( NumberFormatException e )
            {
                throw new DriverException( "Invalid resoltuion setting " + resolutionString, e );
            }
        }
        else 
        {
            throw new DriverException( "Invalid resoltuion setting " +  resolutionString); 
        }
        
        return resolution;
    }

    /**
     * Holds the min, max and default of an integer range option; each is null when no matching
     * option or range exists.
     */
    private static class SettingRange
    {
        Integer min;
        Integer max;
        Integer def;

        public SettingRange( Integer min, Integer max, Integer def )
        {
            this.min = min;
            this.max = max;
            this.def = def;
        }
    }

    /**
     * Finds a SettingOptions entry whose name equals the setting's name and copies its IntRange
     * bounds. When several entries match, findAny picks one.
     */
    private static SettingRange getSettingRangeFor( Setting setting, StreamConfigurationInfo configInfo )
    {
        Preconditions.checkNotNull( setting );
        Preconditions.checkNotNull( configInfo );
        
        Optional<SettingOptions> settingOptions = 
            configInfo.getResult().getSettingOptions().stream()
            .filter( settingOption -> settingOption.getName().equals( setting.getName() ) )
            .findAny();
        Integer min = null;
        Integer max = null;
        Integer def = null;
        if( settingOptions.isPresent() )
        {
            IntRange intRange = settingOptions.get().getIntRange();
            if ( intRange != null ) 
            {
                min = intRange.getMinValue();
                max = intRange.getMaxValue();
                def = intRange.getDefault();
            }
        }
        return new SettingRange(min, max, def);
    }

    /**
     * Builds the driver settings for one stream. The encoding fixes the format, and each known
     * setting is copied with the limits or choices from its options entry. Multicast port and IP
     * are added with defaults only when missing. sourceId becomes the settings id and picks the
     * default port.
     */
    public static VideoStreamSettings createVideoStreamSettings( StreamConfigurationInfo configInfo, int sourceId, InetAddress deviceIpAddress )
    {
        Optional<Setting> encodingSetting = configInfo.getResult().getSetting().stream().
            filter( s -> s.getName().equals( NAME_ENCODING ) ).
            findAny();

        // A missing encoding setting leaves an empty string, which toVideoFormat rejects with
        // DriverException.
        String encoding = encodingSetting.isPresent() ? encodingSetting.get().getStringValue() : "";

        VideoFormat format = toVideoFormat( encoding );

        List<VideoFormat> validFormats = getValidFormats( configInfo );
        VideoStreamSettings.Builder videoStreamSettingsBuilder = 
            VideoStreamSettings.builder( String.valueOf( sourceId ), format, validFormats );

        int defaultMulticastPort =
            ( sourceId == 0 ) ? DEFAULT_PRIMARY_MULTICAST_PORT : DEFAULT_SECONDARY_MULTICAST_PORT;

        // These flags record whether the device supplied multicast values, so after the loop
        // defaults are added only for the missing ones.
        boolean addedMulticastIp = false;
        boolean addedMulticastPort = false;

        for( Setting s : configInfo.getResult().getSetting() )
        {
            // Looked up for each setting; the bitrate and GOP case repeats this lookup through
            // getSettingRangeFor.
            Optional<SettingOptions> settingOptions = 
                configInfo.getResult().getSettingOptions().stream()
                    .filter( settingOption -> settingOption.getName().equals( s.getName() ) )
                    .findAny();

            switch( s.getName() )
            {
                case NAME_ENCODING:
                    // Already handled
                    break;
                case NAME_BITRATE:
                case NAME_GOP:
                {
                    // Any of the three bounds may be null when the device gives no IntRange for
                    // this name.
                    SettingRange settingRange = getSettingRangeFor( s, configInfo );
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                            .builder(s.getName() )
                            .setValue(s.getIntValue().intValue())
                            .setMinValue( settingRange.min )
                            .setMaxValue( settingRange.max )
                            .setDefaultValue( settingRange.def )
                            .build() );
                    break;
                }

                case NAME_RESOLUTION:
                {
                    // Stays null unless the options carry a resolution enumeration; each device
                    // Resolution is copied into the driver's Resolution type.
                    List<com.meldavik.camera.driver.api.Resolution> validValues = null;
                    if( settingOptions.isPresent() )
                    {
                        ResolutionEnumeration value = settingOptions.get().getResolutionEnumeration();
                        if( value != null )
                        {
                            validValues = new ArrayList<>();
                            for( Resolution resolution : value.getValue() )
                            {
                                validValues.add( new com.meldavik.camera.driver.api.Resolution( 
                                                    resolution.getWidth(), 
                                                    resolution.getHeight() ) );
                            }
                        }
                    }
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                            .builder(s.getName())
                            .setValue(new com.meldavik.camera.driver.api.Resolution(
                                    s.getResolutionValue().getWidth(),
                                    s.getResolutionValue().getHeight()))
                            .setValidValues(validValues)
                            .build());
                    break;
                }
                case NAME_FRAMERATE:
                {
                    List<BigDecimal> validValues = null;
                    if( settingOptions.isPresent() )
                    {
                        DecimalEnumeration value = settingOptions.get().getDecimalEnumeration();
                        validValues = ( value == null ) ? null : value.getValue();
                    }
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                            .builder( s.getName() )
                            .setValue( s.getDecimalValue() )
                            .setValidValues( validValues )
                            .build() );
                    break;
                }

                case NAME_MULTICAST_PORT:
                    // The port limits are fixed here, 0 to 65536, and are not read from the
                    // options entry.
                    videoStreamSettingsBuilder.withSetting( 
                            DeviceSetting
                            .builder( s.getName() )
                            .setValue( s.getIntValue().intValue() )
                            .setMinValue( 0 )
                            .setMaxValue( 65536 )
                            .setDefaultValue( defaultMulticastPort )
                            .build() );

                    addedMulticastPort = true;
                    break;
                case NAME_MULTICAST_IP:
                    videoStreamSettingsBuilder.withSetting( 
                            DeviceSetting.builder(s.getName())
                            .setValue( s.getStringValue() )
                            .build() );
                    addedMulticastIp = true;
                    break;
                case NAME_DESCRIPTIVE_NAME:
                case NAME_PROFILE:
                case NAME_RATECONTROL:
                {
                    // Descriptive name, profile and rate control share one path: the value as
                    // text, plus the string enumeration, if there is one, as valid values.
                    List<String> validValues = null;
                    if( settingOptions.isPresent() )
                    {
                        StringEnumeration value = settingOptions.get().getStringEnumeration();
                        validValues = ( value == null ) ? null : value.getValue();
                    }
                    videoStreamSettingsBuilder.withSetting( 
                            DeviceSetting
                            .builder( s.getName() )
                            .setValue( s.getStringValue() )
                            .setValidValues( validValues )
                            .build() );
                    break;
                }

                // Names not listed above are left out of the result.
                default:
                    break;
            }
        }
        
        if( !addedMulticastPort )
        {
            // The default is used as both the value and the default value, for example 6820 when
            // sourceId is 1.
            videoStreamSettingsBuilder.withSetting( DeviceSetting.builder(NAME_MULTICAST_PORT)
                                                    .setValue( defaultMulticastPort )
                                                    .setMinValue( 0 )
                                                    .setMaxValue( 65536 )
                                                    .setDefaultValue( defaultMulticastPort )
                                                    .build() );
        }
        
        if( !addedMulticastIp )
        {
            // Only an IPv4 address gets a derived group; for any other address no multicast IP
            // setting is added.
            if( deviceIpAddress instanceof Inet4Address )
            {
                String multicastAddress = deviceIpAddress.getHostAddress().replaceFirst(
                                            "\\d+",
                                            DEFAULT_MULTICAST_IP_FIRST_OCTECT );
    
                videoStreamSettingsBuilder.withSetting( DeviceSetting.builder(NAME_MULTICAST_IP)
                                                        .setValue( multicastAddress )
                                                        .build() );
            }
        }

        return videoStreamSettingsBuilder.build();
    }


    /**
     * Maps each string in the encoding options' enumeration through toVideoFormat and returns an
     * empty list when there are no encoding options. One unsupported entry throws DriverException
     * for the whole call.
     */
    private static List<VideoFormat> getValidFormats( StreamConfigurationInfo streamConfigurationInfo )
    {
        Optional<SettingOptions> validFormats = streamConfigurationInfo.getResult().getSettingOptions().stream()
            .filter( s -> s.getName().equalsIgnoreCase( NAME_ENCODING ) )
            .findAny();

        if( validFormats.isPresent() )
        {
            return validFormats.get().getStringEnumeration().getValue().stream()
                .map( o -> toVideoFormat( (String)o ) )
                .collect( Collectors.toList() );
        }
        else
        {
            return new ArrayList<>();
        }
    }

    /**
     * A GOP of 15, used when an H264 stream omits one.
     */
    private static Setting createDefaultGOPSetting()
    {
        Setting gopSetting = new Setting();
        gopSetting.setName( NAME_GOP );
        gopSetting.setIntValue( 15l );
        return gopSetting;
    }

    /**
     * Adds a default GOP setting to every H264 stream in the request that has none and,
     * if any was added, sends the request again.
     * @param saveRequest - the request that is about to be sent to the encoder to set its config
     * @param streamConfigurationService - the stream config service used to communicate with the encoder.
     * @return true if the request was submitted again after setting a default value for GOP, false otherwise
     */
    public static boolean retryWithDefaultGOP(SaveAllSettings saveRequest, Optional<SoapService> streamConfigurationService)
    {
        // Set once any stream gets a default GOP, so the request is sent a single time after the
        // loop.
        boolean shouldRetry = false;
        for( StreamIDSettings streamidSetting : saveRequest.getStreamSettingsList().getStreamIDSettings() )
        {
            if( streamidSetting != null &&
                streamidSetting.getSettings() != null &&
                streamidSetting.getSettings().getSetting() != null )
            {
                List<Setting> allSettings = streamidSetting.getSettings().getSetting();
                              
                // Each checked stream needs an encoding setting; without one, findAny().get()
                // throws NoSuchElementException.
                String encoding = allSettings.stream().filter( p -> p.getName().equals( NAME_ENCODING ) ).findAny().get().getStringValue();
                // Compared ignoring case with the enum name, so "h264" also qualifies.
                if ( encoding.equalsIgnoreCase( VideoFormat.H264.name() ) )
                {
                    Setting gopSetting = allSettings.stream().filter( p -> p.getName().equals( NAME_GOP ) ).findAny().orElse( null );
                    if( gopSetting == null )
                    {
                        // The setting for GOP is missing - give it the default value and submit again
                        shouldRetry = true;
                        // Adds to the list inside saveRequest itself, so the default GOP is still
                        // in the caller's request after this returns.
                        allSettings.add( createDefaultGOPSetting() );
                    }
                }
            }
        }

        if ( shouldRetry )
        {
            // The service must be present whenever a retry is needed, because Optional.get throws
            // on an empty Optional.
            streamConfigurationService.get().execute( saveRequest, SaveAllSettingsResponse.class, 5000, 60000 );
        }
        
        return shouldRetry;
    }
    
    /**
     * Matches exact, case-sensitive names. JPEG and MJPEG both map to MJPEG, and anything else,
     * the empty string included, throws DriverException.
     */
    private static VideoFormat toVideoFormat( String encoding )
    {
        switch( encoding )
        {
            case "H264":
                return VideoFormat.H264;
            case "MJPEG":
            case "JPEG":
                return VideoFormat.MJPEG;
            case "MPEG4":
                return VideoFormat.MPEG4;
            default:
                throw new DriverException( "Unsupported VideoEncoding type '%s'", encoding );
        }
    }
}
