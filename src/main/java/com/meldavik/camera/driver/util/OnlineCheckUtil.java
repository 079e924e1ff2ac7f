package com.meldavik.camera.driver.util;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineCheckUtil {
    private static final Logger LOG = LoggerFactory.getLogger(OnlineCheckUtil.class);
    private static final int DEFAULT_RTSP_PORT = 554;

    private OnlineCheckUtil() {}

    /**
     * This method checks the online connection state of a device represented by a `DeviceDriver`
     * ip address, and return the status.
     * Internally it iterates through the list cameraDevices searching for RTSP URI and issues
     * an RTSP OPTIONS request on the endpoint.
     * If the request receives a response and that response has the status code 200 OK or 401 UNAUTHORIZED,
     * the method returns true (online). Else it will return false (offline)
     * If no RTSP URIs was found, the method will use ping instead (ICMP ECHO) sending a ping request to the
     * ip address and returning it's status.
     *
     * @param deviceDriver - the DeviceDriver to be evaluated to check the online status
     * @param ipAddress - the IP address
     * @param timeoutMillis - Timeout value to wait for the method to complete the ping. ( in milliseconds, e.g. 500 )
     * @return - return the device driver online status
     */
    public static boolean isOnline(
        DeviceDriver deviceDriver,
        InetAddress ipAddress,
        int timeoutMillis
    ) {
        // Only the first RTSP source found is probed, and its result decides. Other sources are
        // never tried. Devices with no RTSP source fall through to ICMP.
        for (CameraDevice device : deviceDriver.getCameraDevices()) {
            for (VideoDataSource videoDataSource : device.getVideoDataSources()) {
                if (videoDataSource instanceof RtspVideoDataSource) {
                    RtspVideoDataSource rtspVideoDataSource = (RtspVideoDataSource) videoDataSource;
                    URI rtspEndpoint = rtspVideoDataSource.getRtspEndpoint();
                    try {
                        LOG.debug("Checking online status of device {} via RTSP OPTIONS on URI {}", ipAddress, rtspEndpoint);
                        String statusLine = sendRtspOptionsRequest(rtspEndpoint, timeoutMillis);
                        // A null line means the stream ended before any status line arrived.
                        if (statusLine == null) {
                            // Connection closed without any response
                            return false;
                        }
                        String responseStatusLine = statusLine.toUpperCase();
                        // Accept 401 UNAUTHORIZED response as it is a response from the device
                        boolean result = responseStatusLine.contains("200 OK") || responseStatusLine.contains("401 UNAUTHORIZED");
                        LOG.debug("Online status of device {} is {}", ipAddress, result);
                        return result;

                    } catch (IOException e) {
                        // Refused connections and timeouts count as offline. There is no ICMP
                        // fallback once an RTSP source exists.
                        return false;
                    }
                }
            }
        }

        // No RTSP URI was found so use ICMP instead
        try {
            LOG.debug("Checking online status of device {} via ICMP ECHO", ipAddress);
            boolean result = ipAddress.isReachable(timeoutMillis);
            LOG.debug("Online status of device {} is {}", ipAddress, result);
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    private static String sendRtspOptionsRequest(URI rtspUri, int timeoutMillis) throws IOException {
        // CSeq is the one header RTSP requires. The blank line ends the request.
        String request = "OPTIONS " + rtspUri.toString() + " RTSP/1.0\r\n" +
                "CSeq: 1\r\n\r\n";
        SocketAddress socketAddress = new InetSocketAddress(
            rtspUri.getHost(),
            rtspUri.getPort() > 0 ? rtspUri.getPort() : DEFAULT_RTSP_PORT
        );

        try (Socket rtspClient = new Socket()) {
            // The timeout applies separately to connect and to the read. With 500 ms, the whole
            // check can take about 1000 ms.
            rtspClient.connect(socketAddress, timeoutMillis);
            rtspClient.setSoTimeout(timeoutMillis);
            rtspClient.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            rtspClient.getOutputStream().flush();

            InputStreamReader inputStreamReader = new InputStreamReader(rtspClient.getInputStream(), StandardCharsets.UTF_8);
            BufferedReader responseStream = new BufferedReader(inputStreamReader);

            // The socket is closed by try-with-resources as soon as the first line is read.
            return responseStream.readLine(); // only the first line is needed
        }
    }
}
