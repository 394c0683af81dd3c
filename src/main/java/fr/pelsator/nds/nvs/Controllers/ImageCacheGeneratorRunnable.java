/*
 * Builds a cache of downscaled images as a timer task. Each run collects candidate image paths
 * with the width they are needed at from three sources: plain database rows, "regex" entries
 * inside XML from a second query, and a fixed server icon. Through registerPath, a candidate
 * enters a shared map only when its cached copy is missing, unreadable or narrower than needed,
 * and the map keeps the largest width per path. A second pass then scales every mapped source
 * image to its width and writes it under the cache folder. The connection taken at the start is
 * closed in the finally block.
 */
package fr.pelsator.nds.nvs.Controllers;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nsas.server.ServerController;
import fr.pelsator.nds.nsas.session.SharedMemory;
import fr.pelsator.nds.nvs.MySQL.DbNds;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCacheGeneratorRunnable extends TimerTask {
    private static final Logger _log = LoggerFactory.getLogger(ImageCacheGeneratorRunnable.class);
    
    /**
     * The check ignores case, so only names ending in .jpg or .jpeg give "jpeg". Every other name,
     * for example .gif or .bmp, is written as "png".
     */
    private static String getFormatFromFile(File file) {
        String n = file.getName().toLowerCase();
        return (n.endsWith(".jpg") || n.endsWith(".jpeg"))? "jpeg" : "png";
    }
    
    private static BufferedImage scaleImage(BufferedImage img, int width, String format) {
        // The height keeps the aspect ratio and is truncated by the cast. For example, 800x600
        // scaled to width 200 gives 600 * (200/800.0) = 150. A target width of 0 gives height 0,
        // and the BufferedImage constructor then throws IllegalArgumentException, which run logs
        // for that image.
        int newH = (int) (img.getHeight()*(((double)width)/img.getWidth()));
        //jpeg has no alpha channel, png keeps it
        int imgType = (format.equals("jpeg"))? BufferedImage.TYPE_INT_RGB: BufferedImage.TYPE_INT_ARGB;
        BufferedImage scaledImage = new BufferedImage(width, newH, imgType);
        Graphics2D graphics = scaledImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Drawing into the target rectangle makes Graphics2D resample using the bilinear hint.
        // dispose releases the graphics context once drawing is done.
        graphics.drawImage(img, 0, 0, width, newH, null);
        graphics.dispose();
        return scaledImage;
    }
    
    private String getImagePath() {
        return SharedMemory.getInstance().getConfiguration().getImagePath();
    }
    
    private String getCachePath() {
        return SharedMemory.getInstance().getConfiguration().getImageCachePath();
    }
    
    /**
     * Both sides are made absolute and normalized, so ".." segments are resolved before comparing.
     * Path.startsWith compares whole name elements, so with base /img, "../etc/x" becomes /etc/x
     * and is outside, and /img2/a is not inside /img either.
     */
    private static boolean isInside(String base, File file) {
        Path basePath = new File(base + File.separatorChar).toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath);
    }
    
    /**
     * Will add the path to the Hashmap if the output file doesn't exists, or is invalid, or too small
     * @param pathWidthList map of path to the largest width needed
     * @param path path of the image, relative to the image folder
     * @param dbSize width needed
     * @param output cached file
     */
    private void registerPath(HashMap<String, Integer> pathWidthList, String path, int dbSize, File output) {
        //Check that output doesn't exists, or is too small
        int width;
        // A readable cached file that is already at least as wide as needed means no work.
        // ImageIO.read returns null when no reader fits the file, so getWidth then throws, and the
        // file is logged and deleted before the path is registered.
        if (output.exists()) {
            try {
                BufferedImage img = ImageIO.read(output);
                width = img.getWidth();
                if(width >= dbSize) {
                    return;
                }
            } catch (Exception e) {
                _log.error("Image Cache Generator - Error with output file - Deleting it {}", path, e);
                output.delete();
            }
        } 
        // The same path can arrive from several rows or sources. merge with Math::max keeps the
        // widest, so widths 300 then 500 leave 500.
        pathWidthList.merge(path, dbSize, Math::max);
    }

    @Override
    public void run() {
        //To avoid doing same image twice, we do it in a hashmap to make sure we only get the biggest in database
        HashMap<String,Integer> pathWidthList = new HashMap<>();
        
        Connection conn = null;
        try {
            DbNds db = new DbNds(ServerController.getInstance().sqlDataSourceManager);
            conn = ServerController.getInstance().sqlDataSourceManager.getConnection();
            ResultSet res = db.getMaxSizeUsedImages(conn);
            res.beforeFirst();//Should already be before first
            while (res.next()) { 
                String path = res.getString("icon");
                if (path == null) {
                    continue;
                }
                // Trimming and removing a single leading slash leaves a path that is appended to
                // the image or cache folder. A second leading slash would stay.
                path = path.trim();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                int dbSize = res.getInt("width");
                //Get file in file system
                try {
                    File file = new File(getImagePath()+File.separatorChar+path);
                    // Rows whose file lies outside the image folder, is missing or is a directory
                    // are skipped. The inner try logs an error for one row without ending the
                    // loop.
                    if (!isInside(getImagePath(), file) || !file.exists() || file.isDirectory()) {
                        continue;
                    }                    
                    File output = new File(getCachePath()+File.separator+path);
                    // The cache destination is checked separately, because it is built from the
                    // same relative path under a different base.
                    if (!isInside(getCachePath(), output)) {
                        continue;
                    }
                    registerPath(pathWidthList, path, dbSize, output);
                } catch (Exception e) {
                    _log.error("Image Cache Generator for {}", path, e);
                }
            }
            db.closeResultSet(res); 
            //Get max size used in multiple forms
            res = db.getMaxSizeUsedImagesInMultiple(conn);
            res.beforeFirst();//Should already be before first
            while (res.next()) { 
                try {
                    String xml = res.getString("xml");
                    // Only text starting with the XML declaration is parsed, and any other value
                    // in the column is skipped.
                    if (xml == null || !xml.startsWith("<?xml")) {
                        continue;
                    }
                    Element rectangle = Xml2Utils.getRootElement(xml);
                    if (rectangle == null || rectangle.getChild("images") == null || rectangle.getChild("images").getChildren("regex") == null) {
                        continue;
                    }
                    // Every regex path under "images" in this row shares the row's width. Because
                    // the try wraps the whole row, an exception on one entry skips the rest of
                    // that row's entries.
                    int dbSize = res.getInt("width");                    
                    for (Element regex : rectangle.getChild("images").getChildren("regex")) {
                        String path = regex.getAttributeValue("path");
                        if (path == null) {
                            continue;
                        }
                        path = path.trim();
                        if (path.startsWith("/")) {
                            path = path.substring(1);
                        }
                        File file = new File(getImagePath()+File.separatorChar+path);
                        if (!isInside(getImagePath(), file) || !file.exists() || file.isDirectory()) {
                            continue;
                        }                    
                        File output = new File(getCachePath()+File.separator+path);
                        if (!isInside(getCachePath(), output)) {
                            continue;
                        }
                        registerPath(pathWidthList, path, dbSize, output);
                    }
                } catch (Exception e) {
                    _log.error("Image Cache Generator", e);
                }
            }                  
            
            db.closeResultSet(res);
            //Get max size used servericon
            String path = "servericon.png";
            File file = new File(getImagePath()+File.separatorChar+path);
            if (!file.exists() || file.isDirectory()) {
                _log.error("Image Cache Generator - Error with output file - Can't find {}", path);
            }
                else {
                File output = new File(getCachePath()+File.separator+path);
                registerPath(pathWidthList, path, 256, output);
            }
            
            
            // Second phase: each collected path is read again from the image folder. It is scaled
            // to its recorded width and written in the format chosen from its extension. A failure
            // on one entry is logged and the loop continues.
            for (Map.Entry<String, Integer> entry : pathWidthList.entrySet()) {
                try {
                    String p = entry.getKey();
                    int s = entry.getValue();
                    _log.info("Make cache for image {}{}{} to size {}", getImagePath(), File.separatorChar, p, s);
                    File f = new File(getImagePath()+File.separatorChar+p);
                    String ext = getFormatFromFile(f);
                    BufferedImage img = ImageIO.read(f);
                    BufferedImage imgScaled = scaleImage(img, s, ext);
                    File o = new File(getCachePath()+File.separator+p);
                    // mkdirs recreates the nested folders of the relative path under the cache
                    // folder before writing.
                    o.getParentFile().mkdirs();
                    ImageIO.write(imgScaled, ext, o);
                } catch (Exception e) {
                    _log.error("Image Cache Generator", e);
                }
            }
        } catch (Exception e) {
            _log.error("Image Cache Generator - Unexpected error",e);
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    _log.error("Image Cache Generator - Failed to close connection", e);
                }
        }
    }
    
    
    
}
