// Stands in for Amazon's S3 sample library (com.amazon.s3.Response): the connection a request
// was made on, for its status and headers.
package com.amazon.s3;

import java.net.HttpURLConnection;

public class Response {
    public HttpURLConnection connection;

    public Response(HttpURLConnection connection) {
        this.connection = connection;
    }
}
