// Stand-in for the DashBoard host's upgrade-file library: reads the product codes an upgrade .bin declares.
package com.tallarix.gear.ogp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an upgrade file. This stand-in uses a plain header of its own: the file's first line,
 * in ASCII, of the form
 *
 * <pre>
 * products=ut,xx
 * </pre>
 *
 * ended by a line feed (an optional carriage return before it is dropped). The codes after
 * "products=" are split on commas and trimmed; empty ones are skipped. A file whose first line
 * is not such a header declares no products. The header is at most 4096 bytes.
 */
public class FileUpload {
	private static final String HEADER_PREFIX = "products=";
	private static final int MAX_HEADER = 4096;

	private final String[] products;

	/**
	 * Reads the header of an upgrade file.
	 *
	 * @param file the upgrade file
	 * @param unused not used by this stand-in
	 * @throws IOException if the file cannot be read
	 */
	public FileUpload(File file, boolean unused) throws IOException {
		products = readProducts(file);
	}

	private static String[] readProducts(File file) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			int b;
			while ((b = in.read()) >= 0 && b != '\n' && line.size() < MAX_HEADER) {
				line.write(b);
			}
		}
		String header = new String(line.toByteArray(), StandardCharsets.US_ASCII);
		if (header.endsWith("\r"))
			header = header.substring(0, header.length() - 1);
		if (!header.startsWith(HEADER_PREFIX))
			return new String[0];

		List<String> codes = new ArrayList<>();
		for (String code : header.substring(HEADER_PREFIX.length()).split(",")) {
			code = code.trim();
			if (!code.isEmpty())
				codes.add(code);
		}
		return codes.toArray(new String[0]);
	}

	/**
	 * @return the product codes the file declares, empty when it declares none
	 */
	public String[] getProducts() {
		return products.clone();
	}
}
