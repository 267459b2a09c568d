// Stand-in for the Facebook SDK (com.facebook): the answer to a GraphRequest, made locally; it
// carries nothing, as the app only waits for it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {}
}
