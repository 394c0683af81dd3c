/*
 * Admin REST endpoints under /admin that move monitoring state between servers through export and
 * import. Database backup and restore run the external mariadb-dump and mariadb tools through
 * ProcessBuilder. Credentials and the database name come from the shared ConfigurationModel, and
 * each request uses a UUID-named file in /tmp that a finally block removes. Engine retention and
 * status files are returned whole, or overwritten from an uploaded body. Plugin directories are
 * zipped for download; uploaded zips are checked for entries that leave /usr/lib, unpacked there,
 * and made executable. applyCfg drives a REST client through authenticate, generate-and-reload and
 * logout, in that order.
 */
package fr.pelsator.nds.ncas.webservices.rest;

import fr.fenvavio.common.FileUtils;
import fr.fenvavio.common.ZipUtils;
import fr.pelsator.nds.lib.rest.centreon.CentreonRestAPIV2Client;
import fr.pelsator.nds.ncas.session.ConfigurationModel;
import fr.pelsator.nds.ncas.session.SharedMemory;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/admin")
public class AdminWebRessource
{
    private static final Logger _log = LoggerFactory.getLogger(AdminWebRessource.class);

    @Path("/centreon/export/db")
    @GET
    @Produces("application/force-download")
    public Response exportDbCentreon()
    {
        // The random UUID in the name keeps concurrent exports from writing to the same dump file.
        String dbfilename = "/tmp/centreon-" + UUID.randomUUID() + ".sql";
        try
        {
            // Each name becomes --ignore-table=<database>.<table> below, so these tables are left
            // out of the dump.
            List<String> ignoreTables = new ArrayList<>();
            ignoreTables.add("cfg_centreonbroker");
            ignoreTables.add("cfg_centreonbroker_info");
            ignoreTables.add("cfg_centreonbroker_log");
            ignoreTables.add("cfg_nagios");
            ignoreTables.add("cfg_nagios_broker_module");
            ignoreTables.add("cfg_nagios_logger");
            ignoreTables.add("cfg_resource");
            ignoreTables.add("cfg_resource_instance_relations");
            ignoreTables.add("connector");
            ignoreTables.add("cron_operation");
            ignoreTables.add("informations");
            ignoreTables.add("provider_configuration");
            ignoreTables.add("remote_servers");
            ignoreTables.add("rs_poller_relation");
            ignoreTables.add("session");
            ignoreTables.add("topology");
            ignoreTables.add("topology_JS");
            ignoreTables.add("security_authentication_tokens");
            ignoreTables.add("security_provider_access_group_relation");
            ignoreTables.add("security_provider_contact_group_relation");
            ignoreTables.add("security_token");

            ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
            String mysqldumpPath = "mariadb-dump";
            List<String> command = new ArrayList<String>();
            command.add(mysqldumpPath);
            command.add("-u");
            command.add(cm.getCentreon_user());
            // The password must be joined to -p with no space. Given as a separate argument, the
            // client would prompt for a password and read the value as a database name.
            command.add("-p" + cm.getCentreon_password());
            // The dump goes to the temp file rather than to stdout, so stdout carries only the
            // tool's messages, which get logged.
            command.add("--result-file=" + dbfilename);
            for (String t : ignoreTables)
            {
                command.add("--ignore-table=" + cm.getCentreon_database() + "." + t);
            }
            command.add("--extended-insert");
            // With --databases the dump names its database, while --no-create-db drops the CREATE
            // DATABASE statement. A restore therefore needs the database to exist already.
            command.add("--no-create-db");
            command.add("--databases");
            command.add(cm.getCentreon_database());
            StringBuilder s = new StringBuilder();
            // The password argument is masked in the logged command
            for (String c : command)
                s.append(c.startsWith("-p") ? "-p****" : c).append(" ");
            _log.info("Execute : {}", s.toString());
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Stderr is merged into stdout so that one read loop drains both. Reading to end of
            // stream before waitFor stops the child from blocking on a full pipe.
            processBuilder.redirectErrorStream(true);
            try
            {
                Process process = processBuilder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                    _log.info(line);
                int exitCode = process.waitFor();
                _log.info("Processus terminé avec le code de sortie : " + exitCode);
                // A non-zero exit returns 500 before the file is read. The finally block still
                // deletes any partial dump.
                if (exitCode != 0)
                {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Erreur lors de l'exportation MySQL").build();
                }
            }
            catch (IOException | InterruptedException e)
            {
                _log.error("Dump ERROR", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
            }
            // The whole dump is loaded into memory before the finally block deletes the file, so
            // the deletion does not affect the response body.
            byte[] byteArray = Files.readAllBytes(Paths.get(dbfilename));
            return Response.ok(byteArray).header("Content-Disposition", "attachment; filename=centreon.sql").build();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, including after the returns above.
            FileUtils.fileDelete(dbfilename);
        }
        return Response.noContent().build();
    }

    @Path("/centreon/import/db")
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response importDbCentreon(byte[] sqlFile)
    {
        // Per-request UUID name, as in the export, so parallel restores use separate files.
        String dbfilename = "/tmp/centreon-" + UUID.randomUUID() + ".sql";
        try
        {
            // The body is already in memory, but it is spooled to a file because the client's
            // "source" command reads SQL from a file path.
            InputStream is = new ByteArrayInputStream(sqlFile);
            File file = new File(dbfilename);
            try (OutputStream outputStream = new FileOutputStream(file))
            {
                IOUtils.copy(is, outputStream);
            }
            catch (Exception e)
            {
                _log.error("Restore ERROR", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
            }
            ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
            String mysqlClientPath = "mariadb";
            List<String> command = new ArrayList<String>();
            command.add(mysqlClientPath);
            command.add("-u");
            command.add(cm.getCentreon_user());
            command.add("-p" + cm.getCentreon_password());
            command.add(cm.getCentreon_database());
            command.add("-e");
            command.add("source " + dbfilename);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            try
            {
                Process process = processBuilder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                    _log.info(line);
                int exitCode = process.waitFor();
                _log.info("Processus terminé avec le code de sortie : " + exitCode);
                // Any non-zero exit from the client is reported as 500. Output already logged
                // above is the only detail kept.
                if (exitCode != 0)
                {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Erreur lors de l'importation MySQL").build();
                }
            }
            catch (IOException | InterruptedException e)
            {
                _log.error("Restore ERROR", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
            }
            return Response.ok().build();
        }
        catch (Exception e)
        {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
        }
        finally
        {
            // The temp SQL file is removed whether the restore succeeded or failed.
            FileUtils.fileDelete(dbfilename);
        }
    }

    @Path("/centreon/export/retention")
    @GET
    @Produces("application/force-download")
    public Response centreonExportRetention()
    {
        // Fixed engine path. If the file is missing or unreadable, the stack trace is printed and
        // the method ends with 204 No Content.
        String filename = "/var/log/centreon-engine/retention.dat";
        try
        {
            try
            {
                byte[] byteArray = Files.readAllBytes(Paths.get(filename));
                return Response.ok(byteArray).header("Content-Disposition", "attachment; filename=retention.dat").build();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
        return Response.noContent().build();
    }

    @Path("/centreon/import/retention")
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response centreonImportRetention(byte[] retfile)
    {
        // The upload is first written to a fixed temp path, then copied over the live engine file,
        // replacing any existing one.
        String dbfilename = "/tmp/retention.dat";
        String destfilename = "/var/log/centreon-engine/retention.dat";
        try
        {
            InputStream is = new ByteArrayInputStream(retfile);
            File file = new File(dbfilename);
            try (OutputStream outputStream = new FileOutputStream(file))
            {
                IOUtils.copy(is, outputStream);
            }
            catch (Exception e)
            {
                _log.error("Retention", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
            }
            // Copier le fichier.
            FileUtils.copy(file.toPath(), new File(destfilename).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Response.ok().build();
        }
        catch (Exception e)
        {
            // A failure while copying to the engine path is reported as 500 with the exception
            // message.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
        }
    }

    @Path("/centreon/export/status")
    @GET
    @Produces("application/force-download")
    public Response centreonExportStatus()
    {
        // Same pattern as the retention export: the whole file is read into memory, and a read
        // failure gives 204.
        String filename = "/var/log/centreon-engine/status.dat";
        try
        {
            try
            {
                byte[] byteArray = Files.readAllBytes(Paths.get(filename));
                return Response.ok(byteArray).header("Content-Disposition", "attachment; filename=status.dat").build();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
        return Response.noContent().build();
    }

    @Path("/centreon/import/status")
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response centreonImportStatus(byte[] retfile)
    {
        // Same two-step write as the retention import, using its own fixed temp and destination
        // paths.
        String dbfilename = "/tmp/status.dat";
        String destfilename = "/var/log/centreon-engine/status.dat";
        try
        {
            InputStream is = new ByteArrayInputStream(retfile);
            File file = new File(dbfilename);
            try (OutputStream outputStream = new FileOutputStream(file))
            {
                IOUtils.copy(is, outputStream);
            }
            catch (Exception e)
            {
                _log.error("Retention", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
            }
            // Copier le fichier.
            FileUtils.copy(file.toPath(), new File(destfilename).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Response.ok().build();
        }
        catch (Exception e)
        {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
        }
    }

    @Path("/centreon/applycfg")
    @GET
    public Response applyCfg()
    {
        try
        {
            ConfigurationModel cm = SharedMemory.getInstance().getConfiguration();
            Client client = CentreonRestAPIV2Client.createClient();
            // Calls run in order on one client: authenticate with the CLAPI credentials, then
            // generateAndReload (its result is logged), then logout. Any exception ends the
            // request with 500 and its message.
            CentreonRestAPIV2Client.authenticate(client, cm.getCentreonApiUrl(), cm.getClapi_user(), cm.getClapi_password());
            _log.info(CentreonRestAPIV2Client.generateAndReload(client, cm.getCentreonApiUrl()));
            CentreonRestAPIV2Client.logout(client, cm.getCentreonApiUrl());
            return Response.ok().build();
        }
        catch (Exception e)
        {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
        }
    }

    @Path("/centreon/export/plugins")
    @GET
    @Produces("application/force-download")
    public Response exportPluginsCentreon()
    {
        // Fixed zip path. The whole /usr/lib/centreon tree is zipped, read into memory, and the
        // zip is deleted in finally.
        String nameZip = "/tmp/centreonPlugins.zip";
        try
        {
            ZipUtils appZip = new ZipUtils(nameZip, "/usr/lib/centreon");
            appZip.zipIt();
            byte[] byteArray = Files.readAllBytes(Paths.get(nameZip));
            return Response.ok(byteArray).header("Content-Disposition", "attachment; filename=pluginsCentreon.zip").build();
        }
        catch (Exception e)
        {
            _log.error("exportPluginsCentreon", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
        }
        finally
        {
            FileUtils.fileDelete(nameZip);
        }
    }

    @Path("/centreon/import/plugins")
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response importPluginsCentreon(byte[] zip)
    {
        String nameZip = "/tmp/centreonPlugins.zip";
        try
        {
            // Entry names are checked before anything is written, so a rejected archive leaves the
            // disk unchanged. The rejection's IOException lands in the catch and produces a server
            // error.
            checkZipEntries(zip, new File("/usr/lib/"));
            FileUtils.writeFile(nameZip, zip);
            // The returned text is empty on success; otherwise it is sent back as the body of a
            // server error.
            String errors = ZipUtils.unzipIt(nameZip, new File("/usr/lib/"));
            // Permissions are reset even when unzip reported errors, so the files that did unpack
            // still become executable.
            changePermissionsOfPlugins("/usr/lib/centreon/plugins/", ignoreFiles);
            if (errors.isEmpty())
                return Response.ok().build();
            else
                return Response.serverError().entity(errors).build();
        }
        catch (Exception e)
        {
            _log.error("importPluginsCentreon", e);
            return Response.serverError().entity(e).build();
        }
        finally
        {
            FileUtils.fileDelete(nameZip);
        }

    }

    @Path("/nagios/export/plugins")
    @GET
    @Produces("application/force-download")
    public Response exportPluginsNagios()
    {
        String nameZip = "/tmp/nagiosPlugins.zip";
        try
        {
            ZipUtils appZip = new ZipUtils(nameZip, "/usr/lib/nagios");
            // The exclusion lists apply only to this export; the centreon plugin export calls
            // zipIt with no lists.
            appZip.zipIt(ignoreFiles, ignoreDirs);
            byte[] byteArray = Files.readAllBytes(Paths.get(nameZip));
            return Response.ok(byteArray).header("Content-Disposition", "attachment; filename=pluginNagios.zip").build();
        }
        catch (Exception e)
        {
            _log.error("exportPluginsNagios", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage()).build();
        }
        finally
        {
            FileUtils.fileDelete(nameZip);
        }
    }

    @Path("/nagios/import/plugins")
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response importPluginsNagios(byte[] zip)
    {
        String nameZip = "/tmp/nagiosPlugins.zip";
        try
        {
            checkZipEntries(zip, new File("/usr/lib/"));
            FileUtils.writeFile(nameZip, zip);
            String errors = ZipUtils.unzipIt(nameZip, new File("/usr/lib/"));
            changePermissionsOfPlugins("/usr/lib/nagios/plugins/", ignoreFiles);
            if (errors.isEmpty())
                return Response.ok().build();
            else
                return Response.serverError().entity(errors).build();
        }
        catch (Exception e)
        {
            _log.error("importPluginsNagios", e);
            return Response.serverError().entity(e).build();
        }
        finally
        {
            FileUtils.fileDelete(nameZip);
        }

    }

    /**
     * Ignorer les fichiers bins.
     */
    private static List<String> ignoreFiles = new ArrayList<>();
    /**
     * Matched by ZipUtils.zipIt during the nagios plugin export.
     */
    private static List<String> ignoreDirs;

    /**
     * Static initializers run in textual order, so ignoreFiles is already a list when this block
     * adds to it. Placed above that declaration, the block would hit a null list.
     */
    static
    {
        ignoreFiles.add("check_icmp");
        ignoreDirs = new ArrayList<>();
        ignoreDirs.add("nagios/plugins/centreon-plugins/");
    }

    /**
     * Validates entry names without extracting anything. Each name is resolved against the
     * normalized absolute base and normalized again, and the whole archive is rejected if any
     * entry lands outside. With base /usr/lib: "../etc/x" becomes /usr/etc/x and is rejected;
     * absolute "/etc/x" resolves to itself and is rejected; "nagios/plugins/check_a" becomes
     * /usr/lib/nagios/plugins/check_a and is accepted.
     */
    private static void checkZipEntries(byte[] zip, File destDir) throws IOException
    {
        java.nio.file.Path base = destDir.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                java.nio.file.Path target = base.resolve(entry.getName()).normalize();
                // Path.startsWith compares whole name elements, so /usr/libx is not treated as
                // being inside /usr/lib.
                if (!target.startsWith(base))
                    throw new IOException("Invalid zip entry : " + entry.getName());
            }
        }
    }

    /**
     * Sets rwxrwxr-x (775) on each regular file directly inside directory; subdirectories are not
     * descended into. The ignoreFiles parameter shadows the static list of the same name.
     */
    private void changePermissionsOfPlugins(String directory, List<String> ignoreFiles)
    {
        java.nio.file.Path dir = Paths.get(directory);

        try (DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(dir))
        {
            for (java.nio.file.Path path : stream)
            {
                if (Files.isRegularFile(path))
                {
                    String fileName = path.getFileName().toString();

                    // A listed name is skipped only if it also lacks a .pl, .sh, .py or .php
                    // suffix. So "check_icmp" keeps its permissions, while a listed "foo.sh" would
                    // still be changed.
                    if (ignoreFiles.contains(fileName) && !fileName.endsWith(".pl") && !fileName.endsWith(".sh") && !fileName.endsWith(".py") && !fileName.endsWith(".php"))
                    {
                        continue; // Ignore file
                    }

                    try
                    {
                        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxrwxr-x");
                        Files.setPosixFilePermissions(path, perms);
                        _log.debug("File permissions changed : " + fileName);
                    }
                    catch (Exception e)
                    {
                        // A per-file failure is logged and the loop moves on to the next file.
                        _log.error("Can't change permissions of file " + fileName);
                    }
                }
            }
        }
        catch (IOException | UnsupportedOperationException e)
        {
            // If the directory cannot be opened, for example because it is missing, no file is
            // changed. This is not reported to the caller, so the import still answers from its
            // unzip result.
            e.printStackTrace();
        }
    }

}
