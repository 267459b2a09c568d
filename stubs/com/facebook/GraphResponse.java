// Stand-in for the Facebook SDK (com.facebook): the answer to a GraphRequest, made locally.
package com.facebook;

public class GraphResponse {

    private final GraphRequest request;
    private final String body;

    GraphResponse(GraphRequest request, String body) {
        this.request = request;
        this.body = body;
    }

    @Override
    public String toString() {
        return "GraphResponse{request=" + request + ", body=" + body + "}";
    }
}
