/*
 * A value object with no fields that Config.envParams serializes to JSON.
 */
package com.zaldeto.httprequest;

public class EnvParams {

    public EnvParams() {}
}
