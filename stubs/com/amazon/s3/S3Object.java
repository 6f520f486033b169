// Stands in for Amazon's S3 sample library (com.amazon.s3.S3Object): an object's bytes and its
// user metadata (names without the x-amz-meta- prefix).
package com.amazon.s3;

import java.util.List;
import java.util.Map;

public class S3Object {
    public byte[] data;
    public Map<String, List<String>> metadata;

    public S3Object(byte[] data, Map<String, List<String>> metadata) {
        this.data = data;
        this.metadata = metadata;
    }
}
