package com.bj5.sess.backend.dotmac;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/*
    -- speciality classes for handling remote WebDAV XML
*/
class MyXML {

    /**
     * One factory per instance. The constructor configures it before any builder is made, so these
     * settings apply to every parse through this object.
     */
    private DocumentBuilderFactory myFactory =
    DocumentBuilderFactory.newInstance();

    // resource decoders, built once per instance

    private NodeDecoder simpleListDecoder;
    private NodeDecoder complexListDecoder;
    private NodeDecoder quotaDecoder;

    // cached PROPFIND request bodies, built on first use

    private static byte[] xmlNameList;
    private static byte[] xmlLongList;
    private static byte[] xmlTypeList;
    private static byte[] xmlQuota;

    /*  --- MyXML

        > constructor : instance construction (here simple construction only)

        ++ initializes own resources and decoder ++
    */
    protected MyXML() {
        myFactory.setValidating(false);
        // Decoders match on the DAV: namespace URI and strip prefixes. Without namespace
        // awareness, getNamespaceURI returns null and nothing would match.
        myFactory.setNamespaceAware(true);
        myFactory.setIgnoringComments(true);

        // server responses must not pull in external entities or DTDs
        try {
            myFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            myFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            myFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false);
        } catch (ParserConfigurationException ignored) {
            // parser does not support these features
        }

        // Decoders depend only on constant tags, so they are built once and reused by every call.
        initDecoders();
    }
    /*  --- init[]Decoder

        > constructs a specific decoder for this setup only */
    private void initDecoders() {
        // Each chain is built inside out: the last wrapper matches the document element, and each
        // earlier one matches one level further down.
        NodeDecoder decoder;

        // simple listing decoder..
        decoder = new NodeTextDecoder();
        decoder = new NodeSubDecoder("href", decoder);
        decoder = new NodeSubDecoder("response", decoder);
        // The resulting path is multistatus > response > href > text, and each href is reported
        // with length 0.
        decoder = new NodeSubDecoder("multistatus", decoder);

        simpleListDecoder = decoder;



        // complex listing decoder..
        decoder = new ResponseNodeDecoder();
        // Whole response elements go to ResponseNodeDecoder, which reads href, type and length
        // itself.
        decoder = new NodeSubDecoder("multistatus", decoder);

        complexListDecoder = decoder;



        // quota decoder..
        decoder = new NodeLongDecoder("quota");
        decoder = new NodeSubDecoder("prop", decoder);
        decoder = new NodeSubDecoder("propstat", decoder);
        decoder = new NodeSubDecoder("response", decoder);
        // The path is multistatus > response > propstat > prop > quota*. Any DAV child of prop
        // whose name starts with "quota" is reported with its numeric value.
        decoder = new NodeSubDecoder("multistatus", decoder);

        quotaDecoder = decoder;
    }

    /*  --- listing[]Decoder

        > access to the DOM decoder tuples for WebDAV lists and resources */

    // simple listings, like in NAME only...
    protected NodeDecoder simpleListingDecoder() {
        return simpleListDecoder;
    }
    // listings including size (=getcontentlength), folder flag, etc...
    protected NodeDecoder complexListingDecoder() {
        return complexListDecoder;
    }
    // quota values: any DAV element whose name starts with "quota"
    protected NodeDecoder quotaDecoder() {
        return quotaDecoder;
    }

    /*  --- buildFromXML()

        -->   * InputStream xmlStream - the stream to read XML bytes from
              * NodeDecoder decoder - the decoder for action
              * MyBuilder listingBuilder - the goal of the XML decoding
              * LogAdapter logger - if available

        <<    * void

        > general WebDAV XML -> DOM -> type transformation

        : throws XMLException if something goes wrong
    */
    protected void buildFromXML(
    InputStream xmlStream, NodeDecoder decoder, MyBuilder listingBuilder,
    LogAdapter logger
    ) throws XMLException {
        try {
            // A fresh builder per call carries an error handler bound to this call's logger.
            // Passing true makes parser warnings and errors abort the parse.
            DocumentBuilder parser = newDocumentBuilder(true, logger);

            if (logger != null) {
                logger.log(" reading XML from: " + xmlStream.getClass());
                logger.log("     parsing with: " + parser.getClass());
            }

            long millis = System.currentTimeMillis();
            Document dom = parser.parse(xmlStream);
            millis = System.currentTimeMillis() - millis;

            if (logger != null) {
                logger.log("## XML parsing took: " + millis + " ms");
            }
            millis = System.currentTimeMillis();

            // Decoding starts at the root, so the outermost NodeSubDecoder must name the root
            // element, multistatus here.
            decoder.decode(dom.getDocumentElement(), listingBuilder, logger);

            millis = System.currentTimeMillis() - millis;
            if (logger != null) {
                logger.log("## DOM decoding took: " + millis + " ms");
            }

        } catch (Exception cause) {
            // Any failure, whether parsing, I/O or a runtime error from a decoder, surfaces as
            // XMLException with the cause attached.
            throw new XMLException(cause);
        }
    }

    /*  --- newDocumentBuilder()

        -->   * boolean errorsThrowException: true if XML errors and warnings
                throw
              * LogAdapter logger: for logging non-fatal incidents

        <<    * DocumentBuilder: the XML builder - ready to use
    */
    private DocumentBuilder newDocumentBuilder(
    boolean errorsThrowException, LogAdapter logger
    ) throws ParserConfigurationException {
        DocumentBuilder builder = myFactory.newDocumentBuilder();

        builder.setErrorHandler(
            new MyXMLErrorHandler(
                errorsThrowException, logger
            )
        );
        return builder;
    }

    /*  -- (short) XML sets to use for the WebDAV commands
    */
    protected byte[] xmlForNameList() {
        // These bodies are static, so all instances share the copy built by the first caller.
        if (xmlNameList == null) {
            xmlNameList = xmlUTF8(xmlForProps(new String[] {}));
        }
        return xmlNameList;
    }
    protected byte[] xmlForExtendedList() {
        if (xmlLongList == null) {
            xmlLongList = xmlUTF8(xmlForProps(new String[] {
                "resourcetype", "getcontentlength"
                }));
        }
        return xmlLongList;
    }
    protected byte[] xmlForTypeList() {
        if (xmlTypeList == null) {
            xmlTypeList = xmlUTF8(xmlForProps(new String[] { "resourcetype" }));
        }
        return xmlTypeList;
    }
    protected byte[] xmlForQuota() {
        if (xmlQuota == null) {
            xmlQuota = xmlUTF8(xmlForProps(new String[] {
                "quota-available-bytes"
                }));
        }
        return xmlQuota;
    }
    /*  --- xmlForProps()

        -->   * String list - list of extended properties asked for

        <<    * String xml - the valid XML for PROPFIND */
    private String xmlForProps(String[] requestedProps) {
        // Property names are appended unescaped and must be valid XML names. Example:
        // {"resourcetype"} yields <?xml version='1.0' encoding='utf-8'?><D:propfind
        // xmlns:D='DAV:'><D:prop><D:resourcetype/></D:prop></D:propfind>.
        StringBuffer s = new StringBuffer(
            "<?xml version=\'1.0\' encoding=\'utf-8\'?>"
            );
        s.append("<D:propfind xmlns:D=\'DAV:\'>");

        if (requestedProps.length == 0) {
            // An empty list still sends an empty prop element rather than leaving it out.
            s.append("<D:prop/>");
        } else {
            s.append("<D:prop>");

            for (int i = 0; i < requestedProps.length; i++) {
                s.append("<D:").append(requestedProps[i]).append("/>");
            }
            s.append("</D:prop>");
        }
        return s.append("</D:propfind>").toString();
    }
    /**
     * Output of xmlForProps already starts with the declaration, so the prefix is only added for
     * other text.
     */
    private byte[] xmlUTF8(String xmlText) {
        try {
            // make sure the XML declaration is present
            if (!xmlText.startsWith("<?xml")) {
                xmlText = "<?xml version=\'1.0\' encoding=\'utf-8\'?>" +
                xmlText;
            }
            return xmlText.getBytes("UTF8");
        } catch (Exception ignored) {
            // On encoding failure, a marker text is returned instead of an exception, so callers
            // always get bytes.
            return "<<< ## BAD XML BYTES ##".getBytes();
        }
    }
}
