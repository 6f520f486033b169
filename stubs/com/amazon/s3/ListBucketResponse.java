// Stands in for Amazon's S3 sample library (com.amazon.s3.ListBucketResponse): a bucket listing
// (ListBucketResult XML), read when the status is below 400.
package com.amazon.s3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Only the entries, common prefixes, truncation flag and next marker are read in this stub, while
 * Amazon's class also keeps the listing's bucket name, prefix, marker, delimiter and max keys.
 */
public class ListBucketResponse extends Response {
    public List<ListEntry> entries;
    public List<CommonPrefixEntry> commonPrefixEntries;
    public boolean isTruncated;
    /** Sent by S3 only when a delimiter was given and the listing is truncated. */
    public String nextMarker;

    public ListBucketResponse(HttpURLConnection connection) throws IOException {
        super(connection);
        if (connection.getResponseCode() >= 400)
            return;
        Element result;
        try (InputStream in = connection.getInputStream()) {
            result = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Bad bucket listing: " + e.getMessage(), e);
        }
        isTruncated = "true".equals(text(result, "IsTruncated"));
        nextMarker = text(result, "NextMarker");
        entries = new ArrayList<ListEntry>();
        commonPrefixEntries = new ArrayList<CommonPrefixEntry>();
        for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("Contents".equals(n.getNodeName())) {
                Element e = (Element) n;
                ListEntry entry = new ListEntry();
                entry.key = text(e, "Key");
                String modified = text(e, "LastModified");
                entry.lastModified = (modified == null) ? null : Date.from(Instant.parse(modified));
                entry.eTag = text(e, "ETag");
                entry.size = Long.parseLong(text(e, "Size"));
                entry.storageClass = text(e, "StorageClass");
                NodeList owners = e.getElementsByTagName("Owner");
                if (owners.getLength() > 0) {
                    entry.owner = new Owner();
                    entry.owner.id = text((Element) owners.item(0), "ID");
                    entry.owner.displayName = text((Element) owners.item(0), "DisplayName");
                }
                entries.add(entry);
            } else if ("CommonPrefixes".equals(n.getNodeName())) {
                CommonPrefixEntry prefix = new CommonPrefixEntry();
                prefix.prefix = text((Element) n, "Prefix");
                commonPrefixEntries.add(prefix);
            }
        }
    }

    /** The text of the first child element of that name, or null. */
    private static String text(Element parent, String name) {
        NodeList found = parent.getElementsByTagName(name);
        return (found.getLength() == 0) ? null : found.item(0).getTextContent();
    }
}
