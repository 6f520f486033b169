// Stands in for Amazon's S3 sample library (com.amazon.s3.GetResponse): a GET's object, read
// whole when the status is below 400, with the x-amz-meta- headers as its metadata.
package com.amazon.s3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GetResponse extends Response {
    public S3Object object;

    public GetResponse(HttpURLConnection connection) throws IOException {
        super(connection);
        if (connection.getResponseCode() < 400) {
            Map<String, List<String>> metadata = new TreeMap<String, List<String>>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                String name = header.getKey();
                if (name != null && name.toLowerCase().startsWith(AWSAuthConnection.METADATA_PREFIX))
                    metadata.put(name.substring(AWSAuthConnection.METADATA_PREFIX.length()), header.getValue());
            }
            try (InputStream in = connection.getInputStream()) {
                object = new S3Object(in.readAllBytes(), metadata);
            }
        }
    }
}
