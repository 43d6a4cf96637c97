/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook). Facebook's Graph API can't be
 * reached here; see GraphRequest.
 */
package com.facebook;

public class GraphResponse {
}
