/*
 * Exposes two REST operations that move a whole database between the server and a client through a
 * temporary SQL file under /tmp. Export runs the mariadb-dump client with the connection settings
 * from the shared configuration, waits for it, reads the dump file back and returns its bytes as a
 * download. Import writes the posted bytes to such a file and has the mariadb client execute it
 * with a source command. Both build the command as an argument list, merge the child's stderr into
 * stdout and log each output line before checking the exit code, so a non-zero exit becomes an
 * HTTP 500.
 */
package fr.pelsator.nds.nsas.WebServices.rest.server;

import fr.fenvavio.common.FileUtils;
import fr.pelsator.nds.nsas.WebServices.rest.AbstractEndpoint;
import fr.pelsator.nds.nsas.session.ConfigurationModel;
import fr.pelsator.nds.nsas.session.SharedMemory;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

@Path("/sync")
public class EndpointSync extends AbstractEndpoint {

    @Path("/export/db/nds")
    @Produces("application/force-download")
    @GET
    public Response exportDbCentreon() {

        // The random UUID gives each request its own file, so concurrent exports never write to
        // the same path; the finally block deletes it whatever the outcome.
        String dbfilename = "/tmp/nds-" + UUID.randomUUID() + ".sql";
        try {
            // Exclude tables
            List<String> ignoreTables = new ArrayList<>();

            ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
            String mysqldumpPath = "mariadb-dump";
            List<String> command = new ArrayList<>();
            command.add(mysqldumpPath);
            command.add("-h");
            command.add(cm.getSqlAddress());
            command.add("-u");
            command.add(cm.getSqlUser());
            // The password is attached directly to -p in a single argument, because the client
            // treats a separate following argument as something other than the password.
            command.add("-p" + cm.getSqlPass());
            command.add("--result-file=" + dbfilename);
            // The list is empty here, so no --ignore-table options are added; an entry such as
            // "logs" would become "--ignore-table=<database>.logs".
            for(String t:ignoreTables) {
                command.add("--ignore-table=" + cm.getSqlDatabase() + "." + t);
            }
            command.add("--extended-insert");
            command.add("--no-create-db");
            // --databases makes the dump name its database while --no-create-db leaves out the
            // CREATE DATABASE statement, so the file restores into a database that already exists.
            command.add("--databases");
            command.add(cm.getSqlDatabase());

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // With stderr merged, one reader drains everything; reading to the end before waitFor
            // keeps the child from blocking on a full output pipe.
            processBuilder.redirectErrorStream(true);
            try {
                Process process = processBuilder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // readLine returns null only once the process has closed its output, so this loop
                // also waits for the dump to finish writing.
                while ((line = reader.readLine()) != null) {
                    _log.info(line);
                }
                int exitCode = process.waitFor();
                _log.info("Processus terminé avec le code de sortie : " + exitCode);
                if (exitCode != 0) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                }
            } catch (IOException | InterruptedException e) {
                _log.error("Dump ERROR", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }

            // The whole dump is held in memory, so the response size equals the file size.
            byte[] byteArray = Files.readAllBytes(Paths.get(dbfilename));

            // The bytes are already in the array when finally deletes the file, so the deletion
            // does not affect the response.
            return Response.ok(byteArray)
                    .header("Content-Disposition", "attachment; filename=nds.sql")
                    .build();
        } catch (Exception e) {
            // Any other failure, such as the dump file being unreadable, falls through to the 500
            // below after the temp file is deleted.
            e.printStackTrace();
        } finally {
            FileUtils.fileDelete(dbfilename);
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }


    /**
     * Restores a dump sent as raw bytes in the request body; on failure the exception message,
     * where there is one, is sent with the 500.
     */
    @Path("/import/db/nds")
    @POST
    @Consumes("application/octet-stream")
    public Response importDbCentreon(byte[] sqlFile) {
        String dbfilename = "/tmp/nds-" + UUID.randomUUID() + ".sql";
        try {
            InputStream is = new ByteArrayInputStream(sqlFile);

            File file = new File(dbfilename);
            // try-with-resources closes the file before the client runs, so every byte is flushed
            // to disk when source reads it.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                IOUtils.copy(is, outputStream);
            } catch (Exception e) {
                _log.error("Restore ERROR", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
            }

            ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
            String mysqlClientPath = "mariadb";
            List<String> command = new ArrayList<>();
            command.add(mysqlClientPath);
            command.add("-h");
            command.add(cm.getSqlAddress());
            command.add("-u");
            command.add(cm.getSqlUser());
            command.add("-p" + cm.getSqlPass());
            // The positional database name selects the default database, and -e makes the client
            // run the given source command, which reads statements from the temp file.
            command.add(cm.getSqlDatabase());
            command.add("-e");
            command.add("source " + dbfilename);

            // Password is masked in the logged command line
            StringBuilder s = new StringBuilder();
            for (String c:command) {
                // Any argument starting with -p is replaced, e.g. "-psecret" is logged as
                // "-p****"; the list handed to ProcessBuilder keeps the real value.
                s.append(c.startsWith("-p") ? "-p****" : c).append(" ");
            }
            _log.info("Execute : {}", s.toString());

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            try {
                Process process = processBuilder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    _log.info(line);
                }
                int exitCode = process.waitFor();
                _log.info("Processus terminé avec le code de sortie : " + exitCode);
                // The temp file is removed only after a successful restore.
                if(exitCode == 0) {
                    FileUtils.fileDelete(dbfilename);
                } else {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                }
            } catch (IOException | InterruptedException e) {
                _log.error("Restore ERROR", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
            }

            return Response.ok().build();
        } catch (Exception e) {
            // Catches any other failure; for example a null body makes the ByteArrayInputStream
            // constructor throw, which ends here as a 500.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
        }
    }

}
