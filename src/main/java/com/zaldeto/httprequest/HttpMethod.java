/*
 * Lists the HTTP request methods: GET, POST, PUT and DELETE.
 */
package com.zaldeto.httprequest;

public enum  HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
