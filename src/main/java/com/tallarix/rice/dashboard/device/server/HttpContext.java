/*
 * Adapts a JDK HttpServer HttpExchange to the commons-fileupload RequestContext so an upload
 * parser can read the request's headers and body; each method falls back to a default when no
 * exchange is set.
 */
package com.tallarix.rice.dashboard.device.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;

/**
 * Class used to handle requests coming from the HTTP server
 * 
 *
 */
public class HttpContext implements RequestContext {
	private HttpExchange exchange;
	
	
	/**
	 * Ctor
	 * 
	 * @param exchange
	 */
	public HttpContext(HttpExchange exchange) {
		this.exchange = exchange;
	} 
	
    
    
	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.RequestContext#getCharacterEncoding()
	 */
	@Override
	public String getCharacterEncoding() {
		// Takes the charset parameter of Content-Type, so "multipart/form-data; charset=UTF-8"
		// gives "UTF-8"; the prefix match is case-sensitive, and a missing exchange, header or
		// charset part gives ISO-8859-1.
		if(exchange == null) return "ISO-8859-1";
		Headers headers = exchange.getRequestHeaders();
		String encoding = headers.getFirst("Content-Type");
		if(encoding == null) return "ISO-8859-1";
		String[] encParts = encoding.split(";");
		for(String p : encParts) {
			p = p.trim();
			if(p.startsWith("charset="))
				return p.substring(p.indexOf("charset=") + "charset=".length());
		}
		return "ISO-8859-1";
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.fileupload.RequestContext#getContentType()
	 */
	@Override
	public String getContentType() {
		if(exchange == null) return null;
		Headers headers = exchange.getRequestHeaders();
		return headers.getFirst("Content-Type");
	}
	

	@Override
	public int getContentLength() {
		// With no exchange the length is 0, unlike the -1 returned for a missing header.
		if(exchange == null ) return 0;
		Headers headers = exchange.getRequestHeaders();
		// A missing Content-Length, as in a chunked upload, is -1: the length is unknown.
		String length = headers.getFirst("Content-Length");
		// A non-numeric header makes Integer.valueOf throw NumberFormatException.
		return length == null ? -1 : Integer.valueOf(length);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The body stream belongs to the exchange and can be read only once.
		if(exchange == null) return null;
		return exchange.getRequestBody();
	}
}
