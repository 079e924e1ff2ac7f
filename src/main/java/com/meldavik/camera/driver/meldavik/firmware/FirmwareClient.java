/*
 * Starts a firmware update by serving the image over HTTP and asking the device, through a SOAP
 * Update call, to fetch it. updateFirmware pulls the manifest out of the gzip tar image, reads its
 * model name, and caches both file paths in SoftwareUpdateFileInfo under a fresh random UUID. The
 * URLs sent to the device are the handler URI followed by that UUID and a fixed file name, which
 * is the path shape SoftwareUpdateHandler serves. Instances come only from FirmwareClientBuilder,
 * which requires both the SOAP service and the handler URI.
 */
package com.meldavik.camera.driver.meldavik.firmware;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.meldavik.MeldavikDriverException;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.softwareupdate._1.GetModules;
import com.meldavik.schemas.service.softwareupdate._1.GetModulesResponse;
import com.meldavik.schemas.service.softwareupdate._1.Update;
import com.meldavik.schemas.service.softwareupdate._1.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class FirmwareClient {
    /**
     * These two names must match the file names SoftwareUpdateHandler accepts; any other name gets
     * no content.
     */
    private static final String MANIFEST_FILE_NAME = "Manifest.xml";
    private static final String FIRMWARE_FILE_NAME = "update.ppm";

    private SoapService softwareUpdateClient;
    private URI firmwareHandlerURI;

    private FirmwareClient(SoapService softwareUpdateClient, URI firmwareHandlerURI) {
        this.softwareUpdateClient = softwareUpdateClient;
        this.firmwareHandlerURI = firmwareHandlerURI;
    }

    public boolean updateFirmware(File firmwareFile) {
        try {
            String webServiceURLFormat = firmwareHandlerURI.toString() + "/%s/%s";
            Optional<File> manifestFile = extractManifest(firmwareFile);
            if (!manifestFile.isPresent()) {
                throw new MeldavikDriverException("Invalid firmware file, unable to extract manifest file");
            }
            // A new UUID per call keeps separate updates from sharing cache entries.
            String uuid = UUID.randomUUID().toString();
            File manifest = manifestFile.get();
            String modelName = XMLFileParser.MANIFESTFILEPARSER.getModelName(manifest);
            // The paths are registered before the request goes out, so the handler can resolve the
            // UUID in the URLs.
            SoftwareUpdateFileInfo.INSTANCE.cache(uuid, firmwareFile.getAbsolutePath(), manifest.getAbsolutePath());
            // Example: with UUID u, the manifest URL is the handler URI plus /u/Manifest.xml, and
            // the image URL ends in /u/update.ppm.
            String manifestUrl = String.format(webServiceURLFormat, uuid, MANIFEST_FILE_NAME);
            String firmwareUrl = String.format(webServiceURLFormat, uuid, FIRMWARE_FILE_NAME);
            Update updateRequest = new Update();
            updateRequest.setModelName(modelName);
            updateRequest.setManifestURL(manifestUrl);
            updateRequest.setUpdateURL(firmwareUrl);
            updateRequest.setBackoffInterval(1);
            UpdateResponse updateResponse = softwareUpdateClient.execute(updateRequest, UpdateResponse.class);
            // Returns true only when the device reports an updating value of exactly 1.
            return updateResponse.getUpdating() == 1;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // Checked I/O and XML failures are wrapped here. The invalid-manifest exception thrown
            // above is not caught by this clause and propagates as is.
            throw new MeldavikDriverException("Failed to process firmware file", e);
        }
    }

    /**
     * Reads the gzip tar entries in order and copies the first one named Manifest.xml, matched
     * ignoring case, into a new temp file. A firmware file that does not exist yields empty.
     */
    private Optional<File> extractManifest(File firmwareFile) throws IOException {
        if (firmwareFile.exists()) {
            File tempFile = File.createTempFile("Manifest", ".xml");
            TarArchiveInputStream in = null;
            try {
                in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(firmwareFile)));
                ArchiveEntry entry = null;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.getName().equalsIgnoreCase(MANIFEST_FILE_NAME)) {
                        tempFile.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(tempFile)) {
                            // The tar stream yields only the current entry's bytes, so the copy
                            // stops at the end of the manifest.
                            IOUtils.copy(in, out);
                        }
                        break;
                    }

                    tempFile.setLastModified(entry.getLastModifiedDate().getTime());
                }
            } finally {
                // Closing the tar stream also closes the gzip and file streams beneath it.
                IOUtils.closeQuietly(in);
            }
            return Optional.of(tempFile);
        }
        return Optional.empty();
    }

    public GetModulesResponse getModules() {
        return softwareUpdateClient.execute(new GetModules(), GetModulesResponse.class);
    }

    public static FirmwareClientBuilder newBuilder() {
        return new FirmwareClientBuilder();
    }

    public static class FirmwareClientBuilder {
        SoapService softwareUpdatePortType;
        private URI firmwareHandlerURI;

        public FirmwareClientBuilder withSoftwareUpdateClient(SoapService softwareUpdatePortType) {
            this.softwareUpdatePortType = softwareUpdatePortType;
            return this;
        }

        public FirmwareClient build() {
            Preconditions.checkState(softwareUpdatePortType != null, "Required field softwareUpdatePortType not set");
            Preconditions.checkState(firmwareHandlerURI != null, "Required field firmwareHandlerURI not set");
            return new FirmwareClient(softwareUpdatePortType, firmwareHandlerURI);
        }

        public FirmwareClientBuilder withHandlerURI(URI firmwareHandlerURI) {
            this.firmwareHandlerURI = firmwareHandlerURI;
            return this;
        }
    }
}
