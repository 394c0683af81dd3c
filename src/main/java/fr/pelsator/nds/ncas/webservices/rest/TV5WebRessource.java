/*
 * Serves merged JSON exports under /tv5/vdcm. Each endpoint scans /tmp for files with a fixed
 * prefix (channels_ or serviceRoutings_) and a .json suffix, parses each one with Gson, and joins
 * them into one JSON array. A file whose top level is an array contributes its elements; any other
 * top-level value is appended as a single element. With no matching file the body is the empty
 * array "[]". A read or parse error in any matching file aborts the whole request with 500.
 */
package fr.pelsator.nds.ncas.webservices.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import fr.fenvavio.common.FileUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.io.File;
import java.io.FileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/tv5")
public class TV5WebRessource
{
    private static final Logger _log = LoggerFactory.getLogger(TV5WebRessource.class);

    @GET
    @Path("/vdcm/channels/export")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response tv5vdcmChannelsExport()
    {
        Gson gson = new Gson();
        JsonArray combinedJsonArray = new JsonArray();
        try
        {
            String dir = "/tmp";

            // Files without the prefix and suffix are skipped inside the loop. Merged elements
            // follow the order in which getFileListing returns the files.
            for (File f : FileUtils.getFileListing(new File(dir), false, false))
            {
                try
                {
                    if (f.getName().startsWith("channels_") && f.getName().endsWith(".json"))
                    {
                        try (JsonReader reader = new JsonReader(new FileReader(f)))
                        {
                            JsonParser parser = new JsonParser();
                            JsonElement jsonElement = parser.parse(reader);

                            // Flattens one level only. A file holding [{a},{b}] adds two elements
                            // and a file holding {c} adds one, giving [{a},{b},{c}].
                            if (jsonElement.isJsonArray())
                            {
                                JsonArray jsonArray = jsonElement.getAsJsonArray();

                                for (JsonElement element : jsonArray)
                                {
                                    combinedJsonArray.add(element);
                                }
                            }
                            else
                            {
                                combinedJsonArray.add(jsonElement);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // One bad file fails the whole request rather than being skipped, and the
                    // elements gathered so far are dropped.
                    return Response.serverError().build();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Response.serverError().build();
        }
        // The merged array is serialized once, after every file has been read.
        return Response.ok(gson.toJson(combinedJsonArray)).build();
    }

    /**
     * Same merge as tv5vdcmChannelsExport, applied to files named serviceRoutings_*.json.
     */
    @GET
    @Path("/vdcm/serviceRoutings/export")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response tv5vdcmServiceRoutingExport()
    {
        Gson gson = new Gson();
        JsonArray combinedJsonArray = new JsonArray();
        try
        {
            String dir = "/tmp";

            for (File f : FileUtils.getFileListing(new File(dir), false, false))
            {
                try
                {
                    if (f.getName().startsWith("serviceRoutings_") && f.getName().endsWith(".json"))
                    {
                        try (JsonReader reader = new JsonReader(new FileReader(f)))
                        {
                            JsonParser parser = new JsonParser();
                            JsonElement jsonElement = parser.parse(reader);

                            if (jsonElement.isJsonArray())
                            {
                                JsonArray jsonArray = jsonElement.getAsJsonArray();

                                for (JsonElement element : jsonArray)
                                {
                                    combinedJsonArray.add(element);
                                }
                            }
                            else
                            {
                                combinedJsonArray.add(jsonElement);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // As in the channels export, a single unreadable or invalid file turns the
                    // whole response into 500.
                    return Response.serverError().build();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Response.serverError().build();
        }
        return Response.ok(gson.toJson(combinedJsonArray)).build();
    }

}
