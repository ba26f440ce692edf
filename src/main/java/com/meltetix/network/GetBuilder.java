/*
 * Callers chain addParam calls on one builder and then ask buildUrl for the address.
 */
package com.meltetix.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A GET request to the works server: controller and action make the path, and each parameter is
 * added to the query string, URL-encoded.
 */
public class GetBuilder {
	private final String controller;
	private final String action;
	private final StringBuilder query = new StringBuilder();

	public GetBuilder(String controller, String action) {
		this.controller = controller;
		this.action = action;
	}

	public GetBuilder addParam(String name, String value) {
		try {
			// The & goes before every parameter except the first. For example, controller works,
			// action list and addParam with the name "a b" and value 1 give works/list?a+b=1 after
			// the base URL, since a space encodes as +.
			query.append(query.length() == 0 ? "" : "&")
					.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this line is not reached in practice.
			throw new IllegalStateException(e);
		}
		return this;
	}

	/**
	 * The request's address under the server's base URL, which ends with '/'.
	 */
	public String buildUrl(String baseUrl) {
		String url = baseUrl + controller + "/" + action;
		return query.length() == 0 ? url : url + "?" + query;
	}
}
