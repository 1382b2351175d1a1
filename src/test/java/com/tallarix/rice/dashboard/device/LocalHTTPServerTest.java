package com.tallarix.rice.dashboard.device;

import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.set;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.system;
import static com.tallarix.rice.dashboard.device.DashBoardHostExtension.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.sharecentre.JsonShareServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@ExtendWith(DashBoardHostExtension.class)
class LocalHTTPServerTest {
	private static final HttpClient client = HttpClient.newHttpClient();

	private static String url(String path) {
		return text("0xFF0D") + path;
	}

	private static byte[] multipart(Map<String, byte[]> files) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + f.getKey()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(f.getValue());
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return body.toByteArray();
	}

	private static String upload(HttpRequest.BodyPublisher body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url("/uploads"))).header("Content-Type", "multipart/form-data; boundary=XyZ")
				.POST(body).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String upload(Map<String, byte[]> files) throws Exception {
		return upload(HttpRequest.BodyPublishers.ofByteArray(multipart(files)));
	}

	private static String upload(String name, byte[] content) throws Exception {
		return upload(Map.of(name, content));
	}

	private static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toByteArray();
	}

	private static HttpResponse<byte[]> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static void select(File f) throws Exception {
		set("panel.upload.tree", new String[] {f == null ? "" : "FileNavigator," + f.getAbsolutePath().replace(File.separatorChar, ',') + (f.isDirectory() ? "," : "")});
	}

	@Test
	void uploadsSavePanelsZipsAndUpgrades() throws Exception {
		File panels = system().getCustomPanelRoot();
		String ok = "Version:1\nStatus:OK Upload succeeded\n";
		select(null);
		assertEquals(ok, upload("first.grid", "<abs/>".getBytes()));
		assertTrue(new File(panels, "first.grid").isFile());

		File selected = new File(panels, "uploads");
		selected.mkdir();
		select(selected);
		assertEquals(ok, upload("second.grid", "<abs/>".getBytes()));
		assertTrue(new File(selected, "second.grid").isFile());
		assertEquals(ok, upload("Pack.zip", zip("p.grid", "<abs/>", "../evil.grid", "x")));
		assertTrue(new File(selected, "Pack/p.grid").isFile());
		assertFalse(new File(selected, "evil.grid").exists());
		assertFalse(new File(selected, "Pack.zip").exists());
		assertEquals(ok, upload("Same.zip", zip("Same/s.grid", "<abs/>")));
		assertTrue(new File(selected, "Same/s.grid").isFile());
		assertEquals("Version:1\nStatus:ERROR Selected zip does not contain a .grid file\n", upload("NoGrid.zip", zip("readme.txt", "x")));
		assertFalse(new File(selected, "NoGrid.zip").exists());
		// a chunked upload has no Content-Length
		byte[] chunked = multipart(Map.of("chunked.grid", "<abs/>".getBytes()));
		assertEquals(ok, upload(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(chunked))));
		assertTrue(new File(selected, "chunked.grid").isFile());
		// a zip upload is answered once: a second answer fails in the server
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		Logger serverLog = Logger.getLogger("com.sun.net.httpserver");
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getThrown() != null) {
					failures.add(record.getThrown());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		serverLog.setLevel(Level.ALL);
		serverLog.addHandler(handler);
		try {
			assertEquals(ok, upload("Kept.zip", zip("k.grid", "<abs/>")));
			Thread.sleep(200);
		} finally {
			serverLog.removeHandler(handler);
		}
		assertEquals(List.of(), failures);
		assertTrue(new File(selected, "Kept/k.grid").isFile());

		assertEquals("Version:1\nStatus:OK Upgrade Starting\n", upload("up.bin", "products=ut,xx\n\u0001".getBytes()));
		assertTrue(new File(system().getUpgradePath(), "up.bin").isFile());
		assertEquals("Version:1\nStatus:ERROR Invalid upload type. Expected \"ut\" and found \"xx\"\n", upload("bad.bin", "products=xx\n".getBytes()));
		assertFalse(new File(system().getUpgradePath(), "bad.bin").exists());
		assertEquals("Version:1\nStatus:ERROR Selected file is not .grid or .zip\n", upload("notes.txt", "x".getBytes()));
		Map<String, byte[]> two = new LinkedHashMap<>();
		two.put("one.grid", "<abs/>".getBytes());
		two.put("two.grid", "<abs/>".getBytes());
		assertTrue(upload(two).startsWith("Version:1\nStatus:ERROR "));
	}

	@Test
	void downloadsGiveTheSelectedPanelOrFolder() throws Exception {
		File folder = new File(system().getCustomPanelRoot(), "download");
		File grid = new File(folder, "d.grid");
		File text = new File(folder, "d.txt");
		folder.mkdirs();
		Files.writeString(grid.toPath(), "<abs name=\"d\"/>");
		Files.writeString(text.toPath(), "x");
		select(grid);
		HttpResponse<byte[]> response = get("/downloads");
		assertEquals("<abs name=\"d\"/>\n", new String(response.body(), StandardCharsets.UTF_8));
		assertEquals("application/xml", response.headers().firstValue("Content-Type").get());

		select(folder);
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get("/downloads").body()))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		assertEquals(List.of("d.grid", "d.txt"), entries.stream().sorted().toList());

		select(null);
		assertEquals(404, get("/downloads").statusCode());
		assertEquals("ERROR: Could not get file on device.", new String(get("/downloads").body(), StandardCharsets.UTF_8));
		select(text);
		assertEquals("ERROR: Not a .grid file or folder.", new String(get("/downloads").body(), StandardCharsets.UTF_8));
	}

	@Test
	void connectionPropertiesDescribeThisDevice() throws Exception {
		NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(get("/connect/connection-props.xml").body())).getElementsByTagName("entry");
		Map<String, String> props = new LinkedHashMap<>();
		for (int i = 0; i < entries.getLength(); i++) {
			props.put(((Element) entries.item(i)).getAttribute("key"), entries.item(i).getTextContent());
		}
		assertEquals(Map.of("serviceUrl", "service:broadcast-equipment", "equipmentType", "opengear-json", "address", system().getIP(),
				"port", Integer.toString(JsonShareServer.getInstance().getPort()), "node-id", system().getDeviceId(), "node-name",
				system().getDeviceName()), props);
	}
}
