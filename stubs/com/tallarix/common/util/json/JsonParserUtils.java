// Stand-in for the DashBoard host's common utilities: turns JSON text into plain Java maps and lists.
package com.tallarix.common.util.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses JSON text. Objects come back as {@link LinkedHashMap}, arrays as {@link java.util.List}
 * and small whole numbers as {@link Integer}.
 */
public class JsonParserUtils {
	private static final JsonParserUtils DEFAULT = new JsonParserUtils();

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * @return the shared instance
	 */
	public static JsonParserUtils getDefault() {
		return DEFAULT;
	}

	/**
	 * @param json JSON text whose top level is an object
	 * @return the object's members, in document order
	 * @throws IOException if the text is not a JSON object
	 */
	public Map<String, Object> jsonToMap(String json) throws IOException {
		return mapper.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
		});
	}
}
