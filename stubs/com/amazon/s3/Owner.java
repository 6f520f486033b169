// Stands in for Amazon's S3 sample library (com.amazon.s3.Owner): the owner of a listed object.
package com.amazon.s3;

public class Owner {
    public String id;
    public String displayName;
}
