// Stands in for Amazon's S3 sample library (com.amazon.s3.AWSAuthConnection): S3 REST requests,
// path-style (endpoint/bucket/key), signed with AWS signature version 2 (HMAC-SHA1). The endpoint
// is the setting s3.endpoint (e.g. http://localhost:9000); unset, it is s3.amazonaws.com over
// https (secure) or http.
package com.amazon.s3;

import com.bj5.core.BJConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AWSAuthConnection {
    static final String METADATA_PREFIX = "x-amz-meta-";

    private final String awsAccessKeyId;
    private final String awsSecretAccessKey;
    private final String endpoint;

    public AWSAuthConnection(String awsAccessKeyId, String awsSecretAccessKey, boolean isSecure) {
        this.awsAccessKeyId = awsAccessKeyId;
        this.awsSecretAccessKey = awsSecretAccessKey;
        String url = BJConfig.getUserOrConfigString("s3.endpoint", (isSecure ? "https" : "http") + "://s3.amazonaws.com");
        this.endpoint = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public ListBucketResponse listBucket(String bucket, String prefix, String marker, Integer maxKeys,
            String delimiter, Map<String, List<String>> headers) throws IOException {
        Map<String, String> args = new TreeMap<String, String>();
        if (prefix != null) args.put("prefix", prefix);
        if (marker != null) args.put("marker", marker);
        if (maxKeys != null) args.put("max-keys", maxKeys.toString());
        if (delimiter != null) args.put("delimiter", delimiter);
        return new ListBucketResponse(makeRequest("GET", bucket, "", args, headers, null));
    }

    public Response head(String bucket, String key, Map<String, List<String>> headers) throws IOException {
        return new Response(makeRequest("HEAD", bucket, key, null, headers, null));
    }

    public GetResponse get(String bucket, String key, Map<String, List<String>> headers) throws IOException {
        return new GetResponse(makeRequest("GET", bucket, key, null, headers, null));
    }

    public Response put(String bucket, String key, S3Object object, Map<String, List<String>> headers)
            throws IOException {
        HttpURLConnection connection = makeRequest("PUT", bucket, key, null, headers, object.metadata);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(object.data.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(object.data);
        }
        return new Response(connection);
    }

    public Response delete(String bucket, String key, Map<String, List<String>> headers) throws IOException {
        return new Response(makeRequest("DELETE", bucket, key, null, headers, null));
    }

    /** A signed GET, not yet connected. */
    public HttpURLConnection retrieveFileConnection(String bucket, String key, Map<String, String> pathArgs,
            Map<String, List<String>> headers) throws IOException {
        return makeRequest("GET", bucket, key, pathArgs, headers, null);
    }

    /** A signed PUT for the caller to send the body on; not yet connected. */
    public HttpURLConnection bjStoreUploadConnection(String bucket, String key, Map<String, List<String>> metadata,
            Map<String, List<String>> headers) throws IOException {
        HttpURLConnection connection = makeRequest("PUT", bucket, key, null, headers, metadata);
        connection.setDoOutput(true);
        return connection;
    }

    private HttpURLConnection makeRequest(String method, String bucket, String key, Map<String, String> pathArgs,
            Map<String, List<String>> headers, Map<String, List<String>> metadata) throws IOException {
        String resource = "/" + bucket + (key.isEmpty() ? "" : "/" + encode(key).replace("%2F", "/"));
        StringBuilder query = new StringBuilder();
        if (pathArgs != null)
            for (Map.Entry<String, String> arg : pathArgs.entrySet())
                query.append(query.length() == 0 ? "?" : "&").append(arg.getKey()).append('=').append(encode(arg.getValue()));
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + resource + query).openConnection();
        connection.setRequestMethod(method);

        // Header names lower-cased for signing; values of one name joined by ','.
        Map<String, String> signed = new TreeMap<String, String>();
        if (headers != null)
            for (Map.Entry<String, List<String>> h : headers.entrySet())
                for (String value : h.getValue()) {
                    connection.addRequestProperty(h.getKey(), value);
                    signed.merge(h.getKey().toLowerCase(), value, (a, b) -> a + "," + b);
                }
        if (metadata != null)
            for (Map.Entry<String, List<String>> m : metadata.entrySet())
                for (String value : m.getValue()) {
                    connection.addRequestProperty(METADATA_PREFIX + m.getKey(), value);
                    signed.merge(METADATA_PREFIX + m.getKey().toLowerCase(), value, (a, b) -> a + "," + b);
                }
        // The time goes in x-amz-date, signed among the x-amz- headers, with the Date line left empty.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        connection.setRequestProperty("x-amz-date", date);
        signed.put("x-amz-date", date);

        StringBuilder toSign = new StringBuilder(method).append('\n')
            .append(signed.getOrDefault("content-md5", "")).append('\n')
            .append(signed.getOrDefault("content-type", "")).append('\n')
            .append('\n');
        for (Map.Entry<String, String> h : signed.entrySet())
            if (h.getKey().startsWith("x-amz-"))
                toSign.append(h.getKey()).append(':').append(h.getValue().trim()).append('\n');
        toSign.append(resource);
        connection.setRequestProperty("Authorization", "AWS " + awsAccessKeyId + ":" + sign(toSign.toString()));
        return connection;
    }

    /** Base64 of the HMAC-SHA1 of the text under the secret key. */
    private String sign(String text) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(awsSecretAccessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException("Can't sign request: " + e.getMessage(), e);
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
