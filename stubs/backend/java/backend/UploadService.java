/* Part of the stand-in for the school backend, which can't be had (see Backend.java): UploadService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Service class "uploadService": reserves upload slots on the stand-in itself. A slot's filePath is the handle
 * later calls pass back; its bytes go up to uploadUrl and come down from downloadUrl (both /files/filePath).
 */
public class UploadService {

    static void register(Backend backend) {
        backend.register("uploadService", "getUploadURLs", UploadService::getUploadURLs);
    }

    /** One slot per requested MIME type, in the same order; each is kept in "uploads". */
    private static JsonNode getUploadURLs(Call call) {
        ArrayNode uploadURLs = call.array();
        for (JsonNode mimeType : call.params.path("uploadMimeTypes")) {
            int idUpload = call.store.nextId("uploads", "idUpload");
            String filePath = "uploads/" + idUpload + "." + extension(mimeType.asText());
            ObjectNode slot = call.store.list("uploads").addObject();
            slot.put("idUpload", idUpload);
            slot.put("filePath", filePath);
            slot.put("mimeType", mimeType.asText());
            slot.put("idProfessional", call.login.path("idProfessional").asInt());
            if (mimeType.asText().equals("application/pdf")) {
                // The app shows a PDF's thumbnail from the download address with .png for .pdf.
                call.store.putFile("uploads/" + idUpload + ".png", call.store.getFile("documento.png"));
            }
            ObjectNode urls = uploadURLs.addObject();
            urls.put("uploadUrl", call.fileUrl(filePath));
            urls.put("downloadUrl", call.fileUrl(filePath));
            urls.put("filePath", filePath);
        }
        ObjectNode data = call.object();
        data.set("uploadURLs", uploadURLs);
        return data;
    }

    /** File name extension for a MIME type, e.g. "jpg" for image/jpeg. */
    public static String extension(String mimeType) {
        String subtype = mimeType.substring(mimeType.indexOf('/') + 1).replaceFirst("^x-", "");
        if (subtype.equals("jpeg")) {
            return "jpg";
        }
        if (subtype.equals("quicktime")) {
            return "mov";
        }
        String extension = subtype.replaceAll("[^A-Za-z0-9]", "");
        return extension.isEmpty() ? "bin" : extension;
    }
}
