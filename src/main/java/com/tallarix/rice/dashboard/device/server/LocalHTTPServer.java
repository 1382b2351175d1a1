/*
 * Runs an embedded HTTP server for a device with three routes. /connect returns an XML properties
 * document describing how to reach the device's JSON share service. /downloads sends the device's
 * selected .grid file as XML, or its selected folder zipped into a temporary archive. /uploads,
 * handled by this class's own handle method, accepts one multipart file: .grid and .zip files go
 * to the selected folder or the custom panel root, zips are checked for a .grid entry and
 * extracted, and .bin files go to the upgrade path after their product list is checked. The
 * constructor binds the port and registers handlers, and start and stop then act on that server.
 */
package com.tallarix.rice.dashboard.device.server;

import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.rice.dashboard.device.DashBoardSystemDevice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.InvalidFileNameException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * LocalHTTPServer handles communications between the dashboard and a web browser.
 * This communication handles file downloads and uploads of CustomPanels and upgrade files.
 * 
 */
public class LocalHTTPServer implements HttpHandler {
    /**
     * sendResponse adds its version header only when handed this exact constant, so text replies
     * must pass TEXT_CONTENT_TYPE itself.
     */
    private static final String TEXT_CONTENT_TYPE = "text/plain";
    private static final String XML_CONTENT_TYPE = "application/xml";
    private static final String ZIP_CONTENT_TYPE = "application/zip";

    /**
     * Supplies the port setting, paths, selected file or folder, and identity values that every
     * handler reads.
     */
    private DashBoardSystemDevice device;
    /**
     * Set by start and cleared by stop; isStarted reports it.
     */
    private boolean started;
    /**
     * Stays null when HttpServer.create throws in the constructor, and start and stop then return
     * without doing anything.
     */
    private HttpServer httpServer;
    private com.sun.net.httpserver.HttpContext uploadsContext;
    private com.sun.net.httpserver.HttpContext downloadsContext;
    private com.sun.net.httpserver.HttpContext upgradesContext;
    private com.sun.net.httpserver.HttpContext connectContext;
    /**
     * The initial 50000 is overwritten by the port actually bound once the server is created.
     */
    private Integer listenPort = 50000;

    /**
     * Creates a new HTTP server.
     */
    public LocalHTTPServer(DashBoardSystemDevice device) {
        this.device = device;

        try {
            // A null configured port falls back to 80; a port of 0 lets the system choose, which
            // is why the bound port is read back below.
            Integer port = device.getSystem().getWebServerPort();
            httpServer = HttpServer.create(new InetSocketAddress(port == null ? 80 : port.intValue()), 0);
            // A cached pool runs each exchange on its own thread, reusing idle threads, so
            // handlers can run concurrently.
            httpServer.setExecutor(Executors.newCachedThreadPool());
            listenPort = httpServer.getAddress().getPort();
            // The device learns the real listening port, which can differ from the configured one
            // when 0 was configured.
            device.setPortNumber(listenPort);

            uploadsContext = httpServer.createContext("/uploads", this);

            connectContext = httpServer.createContext("/connect", new HttpHandler() {

                @Override
                public void handle(HttpExchange httpExchange) throws IOException {
                    // The text is matched anywhere in the URI, so a query string after it still
                    // matches; any other path under /connect gets the 404 reply.
                    if (httpExchange.getRequestURI().toString().indexOf("/connect/connection-props.xml") >= 0) {
                        String serviceUrl = "service:broadcast-equipment";
                        String equipmentType = "opengear-json";
                        String ipAddress = device.getSystem().getIP();
                        // The advertised port is the JSON share server's, not this HTTP server's.
                        String port = Integer.toString(JsonShareServer.getInstance().getPort());
                        String nodeId = device.getSystem().getDeviceId();
                        String nodeName = device.getDeviceName();

                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db;

                        try {
                            db = dbf.newDocumentBuilder();
                            Document dom = db.newDocument();
                            // Builds a properties root holding one comment and six keyed entry
                            // elements, the element layout used by java.util.Properties XML files.
                            Element properties = dom.createElement("properties");
                            Element entry;
                            Element comment = dom.createElement("comment");

                            comment.setTextContent("DashBoard Device Connection Settings");
                            properties.appendChild(comment);

                            entry = dom.createElement("entry");
                            entry.setAttribute("key", "serviceUrl");
                            entry.setTextContent(serviceUrl);
                            properties.appendChild(entry);

                            entry = dom.createElement("entry");
                            entry.setAttribute("key", "equipmentType");
                            entry.setTextContent(equipmentType);
                            properties.appendChild(entry);

                            entry = dom.createElement("entry");
                            entry.setAttribute("key", "address");
                            entry.setTextContent(ipAddress);
                            properties.appendChild(entry);

                            entry = dom.createElement("entry");
                            entry.setAttribute("key", "port");
                            entry.setTextContent(port);
                            properties.appendChild(entry);

                            entry = dom.createElement("entry");
                            entry.setAttribute("key", "node-id");
                            entry.setTextContent(nodeId);
                            properties.appendChild(entry);

                            entry = dom.createElement("entry");
                            entry.setAttribute("key", "node-name");
                            entry.setTextContent(nodeName);
                            properties.appendChild(entry);

                            dom.appendChild(properties);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Only the properties element is serialized; the body is then sent as
                            // text with the XML content type.
                            XMLUtils.writeXML(properties, baos);
                            sendResponse(httpExchange, baos.toString(), XML_CONTENT_TYPE);
                        } catch (ParserConfigurationException e) {

                        }
                    } else {
                        // sendErrorResponse answers with status 404 and a plain-text body.
                        sendErrorResponse(httpExchange, "ERROR: Unknown request.");
                    }
                }
            });

            downloadsContext = httpServer.createContext("/downloads", new HttpHandler() {

                @Override
                public void handle(HttpExchange httpExchange) throws IOException {
                    // What gets sent depends only on the file or folder selected on the device;
                    // the request URI is not examined.
                    File toDownload = device.getSelectedFileOrFolder();

                    if (toDownload == null || !toDownload.exists()) {
                        sendErrorResponse(httpExchange, "ERROR: Could not get file on device.");
                        return;
                    }

                    if (toDownload.isDirectory()) {
                        // Sending a folder. Needs to be compressed first.
                        File zipFile = File.createTempFile("temp", ".zip");

                        try {
                            // The empty prefix makes entry names relative to the folder's
                            // contents, because the top-level call replaces the folder's own name
                            // with this prefix.
                            zip(toDownload, zipFile, "");
                            byte[] ba = Files.readAllBytes(zipFile.toPath());
                            // The whole archive is read into memory to send a fixed-length body;
                            // the finally block deletes the temporary zip even when sending
                            // throws.
                            sendResponse(httpExchange, ba);
                        } finally {
                            zipFile.delete();
                        }
                    } else if (toDownload.getName().toLowerCase().endsWith(".grid")) {
                        // Sending a file. No compression necessary.
                        String fileToSend = FileUtils.readFileToString(toDownload, StandardCharsets.UTF_8);
                        // The extension test is case-insensitive, so "Show.GRID" also qualifies;
                        // the file is read and sent as UTF-8 text.
                        sendResponse(httpExchange, fileToSend, XML_CONTENT_TYPE);
                    } else {
                        sendErrorResponse(httpExchange, "ERROR: Not a .grid file or folder.");
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the HTTP server.
     */
    public void start() {
        // The server is missing when it could not be created, e.g. on a port in use.
        if (httpServer == null) {
            return;
        }
        // started is set only if start returns without throwing.
        httpServer.start();
        started = true;
    }

    /**
     * Stops the HTTP server.
     */
    public void stop() {
        if (httpServer == null) {
            return;
        }
        // A delay of 0 stops at once without waiting for running exchanges; a stopped HttpServer
        // cannot be started again.
        httpServer.stop(0);
        started = false;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // DiskFileItemFactory keeps small parts in memory and spills larger ones to temporary
        // files.
        FileUpload upload = new FileUpload(new DiskFileItemFactory());
        // Only one file per upload.
        upload.setFileCountMax(1);

        // This HttpContext is the package's own class, not the com.sun type used by the fields;
        // parseRequest reads the multipart body through it.
        HttpContext context = new HttpContext(httpExchange);
        List<FileItem> items = null;

        try {
            items = upload.parseRequest(context);
        } catch (FileUploadException e) {
            // Parse failures, including a second file exceeding the count limit, are answered with
            // HTTP 200 and a Status:ERROR line.
            sendResponse(httpExchange, "Status:ERROR " + e.getMessage(), TEXT_CONTENT_TYPE);
            return;
        }
        
        String statusMessage = null;
        // Only the first item is examined, and it must be a disk-backed file part rather than a
        // plain form field.
        if (items.size() > 0 && items.get(0) instanceof DiskFileItem && !items.get(0).isFormField()) {
            String newName = null;
            File toSend = null;
            boolean badName = false;

            try {
                // The client-supplied name may include directory parts, which are stripped further
                // down.
                newName = items.get(0).getName();
            } catch (InvalidFileNameException e) {
                badName = true;
                // The placeholder ends in .grid, so it never passes the .bin or .zip checks;
                // badName sends it down the numbered-name path instead.
                newName = "Uploaded CustomPanel.grid";
            }
            
            File selectedFolder = device.getSelectedFolder();
            // Fall back to the custom panel root when no existing folder is selected.
            if (selectedFolder == null || !selectedFolder.exists()) {
                // The root may also be null, which the next check handles.
                selectedFolder = device.getSystem().getCustomPanelRoot();
            }
            // Without any folder only .bin uploads may continue, since they are stored in the
            // upgrade path instead.
            if (selectedFolder == null && (newName == null || !newName.toLowerCase().endsWith(".bin"))) {
                sendResponse(httpExchange, "Status:ERROR No folder selected", TEXT_CONTENT_TYPE);
                return;
            }
            if (badName) {
                File file = null;
                int counter = 0;
                // Default name to "Uploaded CustomPanelN.grid". Creates new name if one already exists.
                while (file == null || file.exists()) {
                    // Example: if "Uploaded CustomPanel0.grid" exists and "Uploaded
                    // CustomPanel1.grid" does not, counter 0 and then 1 yield the latter;
                    // selectedFolder is non-null here because the placeholder is not a .bin name.
                    file = new File(selectedFolder, "Uploaded CustomPanel" + counter + ".grid");
                    ++counter;
                }
                toSend = file;
            }
            if (toSend == null) {
                // Splits on backslash or slash and keeps the last segment, so
                // "C:\panels\Show.grid" and "a/b/Show.grid" both become "Show.grid".
                String[] parts = newName.split("(\\\\|/)");

                if (parts != null && parts.length > 0) {
                    newName = parts[parts.length - 1];
                    // Both extensions are stored in the chosen folder; .zip files are extracted
                    // afterwards by unZip.
                    if (newName.toLowerCase().endsWith(".grid") || newName.toLowerCase().endsWith(".zip")) {
                        toSend = new File(selectedFolder, newName);
                    } else if (newName.toLowerCase().endsWith(".bin")) {
                        // An attempted upgrade file upload
                        File upgradeFolder = device.getSystem().getUpgradePath();
                        if (upgradeFolder == null || !upgradeFolder.exists()) {
                            sendResponse(httpExchange, "Status:ERROR Cannot find storage desination for upgrade files", TEXT_CONTENT_TYPE);
                            return;
                        }
                        // Upgrade files ignore the selected folder and get their own success
                        // message.
                        toSend = new File(upgradeFolder, newName);
                        statusMessage = "OK Upgrade Starting";
                    } else {
                        sendResponse(httpExchange, "Status:ERROR Selected file is not .grid or .zip", TEXT_CONTENT_TYPE);
                        return;
                    }
                }
            }
            
            // Write the uploaded file
            boolean deleteOnError = false;
            try {
                items.get(0).write(toSend);
                // Only .bin files are inspected; deleteOnError is set after a successful write, so
                // failures on .grid or .zip files never delete anything.
                if (toSend.getName().toLowerCase().endsWith(".bin")) {
                    deleteOnError = true;
                    // Opens the stored file to read its product list; upload is accepted only if
                    // some product equals "ut".
                    com.tallarix.gear.ogp.FileUpload ogpUpload = new com.tallarix.gear.ogp.FileUpload(toSend, false);
                    String[] products = ogpUpload.getProducts();
                    boolean found = false;
                    String lastProduct = "";
                    if (products != null) {
                        for (String product : products) {
                            lastProduct = product;
                            if ("ut".equals(product)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        // Example: products {"ab","cd"} reports "cd", the last one seen; a null
                        // list reports an empty string.
                        throw new FileUploadException("Invalid upload type. Expected \"ut\" and found \"" + lastProduct + "\"");
                    }
                }
            } catch (Exception e) {
                if (deleteOnError) {
                    toSend.delete();
                }
                sendResponse(httpExchange, "Status:ERROR " + e.getMessage(), TEXT_CONTENT_TYPE);
                return;
            }
            
            // unZip writes the reply itself and deletes the uploaded zip once it has been
            // validated or extracted.
            if (newName.toLowerCase().endsWith(".zip")) {
                // unZip sends the answer.
                unZip(httpExchange, toSend, newName, selectedFolder);
                return;
            }
        } else {
            // Reached when there are no items, or the first item is a form field or not
            // disk-backed.
            sendResponse(httpExchange, "Status:ERROR No file selected", TEXT_CONTENT_TYPE);
            return;
        }

        // .bin uploads keep "OK Upgrade Starting"; every other successful upload reports "OK
        // Upload succeeded".
        if (statusMessage == null) {
            statusMessage = "OK Upload succeeded";
        }
        sendResponse(httpExchange, "Status:" + statusMessage, TEXT_CONTENT_TYPE);
    }

    /**
     * Sends a response to the client with a message.
     * 
     * @param httpExchange
     * @param message
     * @throws IOException
     */
    private void sendResponse(HttpExchange httpExchange, String message, String contentType) throws IOException {
        // With no content type, nothing is sent at all, neither headers nor body.
        if (contentType == null) { return; }
        String response = null;

        // Text replies get a "Version:1" first line, so a client sees "Version:1", then
        // "Status:...", each ended by a newline; other types get just the message and a newline.
        if (message != null && contentType == TEXT_CONTENT_TYPE) {
            response = "Version:1\n" + message + "\n";
        } else {
            response = message + "\n"; 
        }

        // Content-Length comes from the UTF-8 bytes, so it stays correct for non-ASCII text.
        byte[] resp = response.getBytes("UTF-8");

        httpExchange.getResponseHeaders().set("Content-Type", contentType);
        // Status is always 200, including for Status:ERROR replies, so clients must read the
        // Status line to detect failure.
        httpExchange.sendResponseHeaders(200, resp.length);
        httpExchange.getResponseBody().write(resp);
        // Closing the body stream completes the exchange.
        httpExchange.getResponseBody().close();
    }

    /**
     * Sends zipped content to the client.
     * 
     * @param httpExchange
     * @param zipBytes
     * @throws IOException
     */
    private void sendResponse(HttpExchange httpExchange, byte[] zipBytes) throws IOException {
        httpExchange.getResponseHeaders().set("Content-Type", ZIP_CONTENT_TYPE);
        // The length is known up front because the whole archive is already in memory.
        httpExchange.sendResponseHeaders(200, zipBytes.length);

        httpExchange.getResponseBody().write(zipBytes);
        httpExchange.getResponseBody().close();
    }
    
    /**
     * Sends a response to the client if there is an error.
     * 
     * @param httpExchange
     * @param message
     * @throws IOException
     */
    private void sendErrorResponse(HttpExchange httpExchange, String message) throws IOException {

        httpExchange.getResponseHeaders().set("Content-Type", TEXT_CONTENT_TYPE);
        // Every error uses 404; the length and body both come from getBytes() with the platform
        // default charset, so they agree with each other.
        httpExchange.sendResponseHeaders(404, message.getBytes().length);

        httpExchange.getResponseBody().write(message.getBytes());
        httpExchange.getResponseBody().close();
    }
        
    /**
     * Compresses a directory into a .zip file.
     * @param directoryToZip
     * @param outputFile
     * @param pathFromZipRoot
     * @throws IOException
     */
    private void zip(File directoryToZip, File outputFile, String pathFromZipRoot) throws IOException {
        // A missing folder adds nothing, leaving outputFile as it was.
        if (directoryToZip.exists()) {
            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            try {
                fos = new FileOutputStream(outputFile);
                zos = new ZipOutputStream(fos);
                
                // true marks the top folder so its own name is left out of every entry path.
                zip(zos, directoryToZip, pathFromZipRoot, true);
                System.out.println("Saving zip");
            } finally {
                // Closing zos writes the archive's central directory; close errors are ignored so
                // an exception from zipping is the one that propagates.
                try {
                    if (zos != null) {
                        zos.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Recursively adds files under their zip paths. Example with prefix "" on folder "panels"
     * holding "a.grid" and "sub/b.grid": the base call swaps "panels" for "", "a.grid" gets entry
     * "a.grid", "sub" gets path "sub", and its child "b.grid" gets "sub/b.grid" because "sub"
     * lacks a trailing slash.
     */
    private void zip(ZipOutputStream zos, File directory, String pathFromZipRoot, boolean baseDirectory) throws IOException {
        if (directory.exists()) {
            String newPath = directory.getName();
            
            if (pathFromZipRoot.length() > 0) {
                // A prefix with no trailing slash, or exactly "/" or "./", gets a "/" inserted;
                // any other prefix ending in "/" is joined directly, e.g. "sub/" and "b.grid" give
                // "sub/b.grid".
                if ("/".equals(pathFromZipRoot) || "./".equals(pathFromZipRoot) || !pathFromZipRoot.endsWith("/")) {
                    if (pathFromZipRoot.length() >= 1) {
                        newPath = pathFromZipRoot + "/" + directory.getName();
                    }
                } else {
                    newPath = pathFromZipRoot + directory.getName();
                }
            }
            // Directories add no entries of their own, so empty folders do not appear in the
            // archive.
            if (directory.isDirectory()) {
                if (baseDirectory) {
                    newPath = pathFromZipRoot;
                }
                // Entry order follows listFiles, whose order is not specified.
                File[] files = directory.listFiles();
  
                for (int i = 0; i < files.length; i++) {
                    zip(zos, files[i], newPath, false);
                } 
            } else {
                FileInputStream fis = null;     
                
                try {
                    fis = new FileInputStream(directory);
                    // Each file becomes one entry named by the slash-separated path built above.
                    ZipEntry theEntry = new ZipEntry(newPath);
                    
                    zos.putNextEntry(theEntry);
                    byte[] readBuffer = new byte[1024];
                    int byteCount = 0;
            
                    // read returns -1 at end of file, ending the copy.
                    while ((byteCount = fis.read(readBuffer)) >= 0) {
                        zos.write(readBuffer, 0, byteCount);
                    }
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Checks the stored zip, extracts it into a folder named after the upload, flattens a lone
     * top-level folder, and sends one reply on each path through the method.
     */
    private void unZip(HttpExchange httpExchange, File zipFile, String newName, File selectedFolder) throws IOException {
        // Validate that the zip contains a .grid file
        {
            boolean atLeastOneGrid = false;
            ZipFile zip = null;
            boolean hasSameNameWithZip = false;
            LinkedList<ZipEntry> rootFolderEntryList = new LinkedList<ZipEntry>();
            try {
                zip = new ZipFile(zipFile);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.getName().toLowerCase().endsWith(".grid")) {
                        atLeastOneGrid = true;
                    }
                    if (entry.isDirectory()) {
                        // File drops the trailing slash of a directory entry, so "Show/" has no
                        // parent and counts as a root folder, while "Show/sub/" does not.
                        if (new File(entry.getName()).getParent() == null) {
                            rootFolderEntryList.add(entry);
                        }
                    }
                }
                // The same-name check runs only when the zip lists at most one root directory
                // entry.
                if (rootFolderEntryList.size() == 0 || rootFolderEntryList.size() == 1) {
                    String zipFileName = zipFile.getName();
                    // may have folder with same name with zip
                    HashSet<String> rootFolderSet = new HashSet<String>();
                    entries = zip.entries();
                    
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // Walks each nested entry up to its first path segment, e.g.
                        // "Show/sub/a.grid" yields "Show"; entries directly at the root have no
                        // parent and are skipped, so they do not affect the set.
                        Path path = Paths.get(entry.getName());
                        if (path.getParent() == null) {
                            continue;
                        }
                        do {
                            path = path.getParent();
                            if (path.getParent() == null) {
                                break;
                            }
                        } while (true);

                        rootFolderSet.add(path.getFileName().toString());
                    }
                    // True when all nested entries sit under one folder named like the stored zip
                    // minus its extension, e.g. "Show.zip" holding "Show/a.grid"; extraction then
                    // targets the selected folder directly, giving Show rather than Show/Show.
                    if(rootFolderSet.size() == 1 && rootFolderSet.iterator().next().equals(zipFileName.substring(0, zipFileName.lastIndexOf('.')))) {
                        hasSameNameWithZip = true;
                    }
                }
                // Evaluated after the full scan, so a .grid entry anywhere in the archive is
                // enough; otherwise the zip is rejected and removed.
                if (!atLeastOneGrid) {
                    sendResponse(httpExchange, "Status:ERROR Selected zip does not contain a .grid file", TEXT_CONTENT_TYPE);
                    zipFile.delete();
                    return;
                }
            } catch (Exception e) {
                sendResponse(httpExchange, "Status:ERROR " + e.getMessage(), TEXT_CONTENT_TYPE);
                zipFile.delete();
                return;
            } finally {
                // The finally block also closes the archive on the early returns above.
                if (zip != null) {
                    zip.close();
                }
            }

            // UnZip file
            byte[] buffer = new byte[1024];

            try {    
                // Strips any directory part and the four-character ".zip" suffix, e.g. "Show.zip"
                // gives selectedFolder/Show; the earlier case-insensitive match means ".ZIP" is
                // also four characters.
                File folder = new File(selectedFolder, newName.substring(newName.lastIndexOf(File.separator) + 1, newName.length() - 4));
                if (hasSameNameWithZip) {
                    folder = selectedFolder;
                }
                if(!folder.exists()){ 
                    // mkdir creates only this one level, so it relies on selectedFolder already
                    // existing.
                    folder.mkdir(); 
                } 
                // The trailing separator keeps a sibling such as "Show2" from matching the "Show"
                // prefix.
                String folderPrefix = folder.getCanonicalPath() + File.separator;
                ZipInputStream zipIS = null;
                ZipEntry entry = null;
                try {
                    zipIS = new ZipInputStream(new FileInputStream(zipFile));
                    entry = zipIS.getNextEntry();

                    while(entry != null){     
                        String fileName = entry.getName();
                        File newFile = new File(folder + File.separator + fileName); 

                        // Skip entries that would land outside the target folder
                        if (!newFile.getCanonicalPath().startsWith(folderPrefix)) {
                            entry = zipIS.getNextEntry();
                            continue;
                        }
                        // Parent folders are created here because archives may hold file entries
                        // without separate directory entries.
                        new File(newFile.getParent()).mkdirs(); 
                        if (entry.isDirectory()) {
                            newFile.mkdir();
                            entry = zipIS.getNextEntry();
                            continue;
                        }
                        FileOutputStream fileOS = null; 
                        try {
                            fileOS = new FileOutputStream(newFile);            
                            int len;     
                            // On a ZipInputStream, read returns data for the current entry only
                            // and stops at its end.
                            while ((len = zipIS.read(buffer)) > 0) {     
                              fileOS.write(buffer, 0, len);     
                            }
                        } finally {
                            if (fileOS != null) {
                                fileOS.close();
                            }
                            fileOS = null;
                            // Advancing in finally moves past the entry even when writing failed,
                            // though the exception still propagates.
                            entry = zipIS.getNextEntry();  
                        }
                    }
                } finally {
                    // The uploaded zip is deleted whether or not extraction finished.
                    zipIS.closeEntry();   
                    zipIS.close();
                    zipIS = null;
                    zipFile.delete();
                }
                
                File[] sub = folder.listFiles();
                // If the target holds exactly one folder, e.g. Show holding only Other, Other is
                // moved up beside Show and Show removed; with a same-name zip the target is the
                // selected folder itself, so nothing moves.
                if (sub != null && sub.length == 1 && sub[0].isDirectory()) {
                    if (!hasSameNameWithZip) {
                        moveUp(folder, sub[0]);
                    }
                } else if (sub != null && sub.length == 2 && (sub[0].getAbsolutePath().endsWith(".DS_Store") || sub[1].getAbsolutePath().endsWith(".DS_Store"))){
                    if (sub[0].getAbsolutePath().endsWith(".DS_Store")) {
                        sub[0].delete();
                       moveUp(folder, sub[1]);
                    } else {
                        sub[1].delete();
                        moveUp(folder, sub[0]);
                    }
                }

            } catch (IOException ex) { 
                ex.printStackTrace();
                sendResponse(httpExchange, "Status:ERROR " + ex.getMessage(), TEXT_CONTENT_TYPE);
                return;
            }
        }

        // Reached only after validation and extraction both completed.
        sendResponse(httpExchange, "Status:OK Upload succeeded", TEXT_CONTENT_TYPE);
    }
    
    private void moveUp(File oldFolder, File newFolder) throws IOException {
        // Example: oldFolder "panels/Show" and newFolder "panels/Show/Other" give a destination of
        // "panels/Other".
        File upOne = new File(oldFolder.getParentFile().getAbsolutePath() + File.separator + newFolder.getName());
        // ATOMIC_MOVE makes the move all-or-nothing; Files.move throws
        // AtomicMoveNotSupportedException when the file system cannot do it atomically.
        Files.move(newFolder.toPath(), upOne.toPath(), StandardCopyOption.ATOMIC_MOVE);
        // The old folder is removed only if empty after the move, otherwise this throws
        // DirectoryNotEmptyException; callers delete any ".DS_Store" first for this reason.
        Files.deleteIfExists(oldFolder.toPath());
    }
    
    /**
     * Returns whether or not the local http server is started.
     * 
     * @return true once the server has been started
     */
    public boolean isStarted() {
        // Reflects only the start and stop calls on this object.
        return started;
    }

}
