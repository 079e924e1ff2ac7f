/*
 * Serves cached firmware files over HTTP at Packages/{uuid}/{file}, where the UUID is the one
 * FirmwareClient registered. Only Manifest.xml and update.ppm are served. Fetching update.ppm also
 * deletes the manifest temp file and drops the cache entry, so the manifest must be fetched first,
 * and neither file resolves for that UUID afterwards.
 */
package com.meldavik.camera.driver.meldavik.firmware;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(SoftwareUpdateHandler.HANDLER_PATH)
public class SoftwareUpdateHandler {
    public static final String HANDLER_PATH = "Packages";

    private static final Logger LOG = LoggerFactory.getLogger(SoftwareUpdateHandler.class);
    private static final String MODEL_TEMPLATE = "{model}";
    private static final String FILE_TEMPLATE = "{file}";
    private static final String MODEL_NAME = "model";
    private static final String FILE_NAME = "file";
    private static final String SOFTWARE_PACKAGE_PATH = MODEL_TEMPLATE + "/" + FILE_TEMPLATE;

    /**
     * The first path segment is bound through the model template but carries the cache UUID.
     */
    @GET
    @Path(SOFTWARE_PACKAGE_PATH)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFirmwareFile(@PathParam(MODEL_NAME) String uuid, @PathParam(FILE_NAME) String fileName) {
        String updateFilePath = null;
        if (fileName.equalsIgnoreCase("Manifest.xml")) {
            updateFilePath = SoftwareUpdateFileInfo.INSTANCE.getManifestFilePath(uuid);
            return createResponse(updateFilePath, fileName);

        } else if (fileName.equalsIgnoreCase("update.ppm")) {
            // The image path is read before the entry is removed; removing first would leave
            // nothing to serve.
            updateFilePath = SoftwareUpdateFileInfo.INSTANCE.getUpdateFilePath(uuid);
            // This runs before remove because deleteManifestFile looks the path up by UUID.
            deleteManifestFile(uuid);
            SoftwareUpdateFileInfo.INSTANCE.remove(uuid);
            return createResponse(updateFilePath, fileName);
        } else {
            // Unknown file names get 204 No Content rather than an error status.
            LOG.error("Invalid file requested, {}", fileName);
            return Response.noContent().build();
        }
    }

    private void deleteManifestFile(String uuid) {
        String manifestFilePath = SoftwareUpdateFileInfo.INSTANCE.getManifestFilePath(uuid);
        if (manifestFilePath != null && !manifestFilePath.isEmpty()) {
            File manifestFile = new File(manifestFilePath);
            if (manifestFile.exists()) {
                manifestFile.delete();
            }
        }
    }

    private Response createResponse(String updateFilePath, String fileName) {
        // unknown uuids have no cached path
        File updateFile = updateFilePath == null ? null : new File(updateFilePath);
        // A missing or unreadable file also gets 204 No Content.
        if (updateFile == null || !updateFile.exists() || !updateFile.canRead()) {
            LOG.error("Unable to access the file specified, {}", fileName);
            return Response.noContent().build();
        }
        // The file is sent as the entity, and the attachment header reuses the requested name
        // exactly as written.
        Response.ResponseBuilder response = Response.ok(updateFile);
        response.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        return response.build();
    }

}
