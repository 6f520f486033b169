/*
 * Stores connection details for a remote host: protocol name, host, port, user, secret, path and
 * bucket name, all set once in the protected constructor. The constructor maps the protocol name
 * to one of the integer constants, and isValidProtocol reports whether that mapping succeeded.
 */
package com.bj5.sess.backend;

/**
 * Information about the host the BJEngineManager talks to.
 */
public class BJHostInfo {

	public final static int FTP = 0;
	public final static int S3 = 1;
	public final static int WEBDAV = 2;
	public final static int APPLESHARE = 3;
    public final static int DOTMAC = 4;

	private String ivProtoName;
	private int ivProtocol;
	private String ivHost;
	private int ivPort;
	private String ivUsername;
	private String ivSecret;
	private String ivS3BucketName;
	private String ivPathname;


	/**
	 * Matching is exact and case-sensitive, and only "FTP", "S3" and "IDISK" are recognized, so
	 * WEBDAV and APPLESHARE never come from here; a null or unknown name gives -1.
	 */
	private static int decodeProtocolName(String protocolName) {
		if ("FTP".equals(protocolName))
			return FTP;
		else if ("S3".equals(protocolName))
			return S3;
		else if ("IDISK".equals(protocolName))  //legacy
			return DOTMAC;
		else
			return -1;
	}

	protected BJHostInfo(String protocolName,
						String host,
                        int port,
						String user,
						String secret,
                        String pathname,
                        String bucketName)
	{
		ivProtoName = protocolName;

		ivHost = host;
        ivPort = port;
		ivUsername = user;
		ivSecret = secret;
        ivPathname = pathname;
		ivS3BucketName = bucketName;

		// Runs after the name is stored, so the code always matches ivProtoName.
		ivProtocol = decodeProtocolName(ivProtoName);
	}

	public boolean isValidProtocol() {
		return (ivProtocol >= 0);
	}

	int getProtocol() { return ivProtocol; }
	public String getProtocolName() { return ivProtoName; }

	public String getHost() { return ivHost; }
	public int getPort() { return ivPort; }

	public String getUsername() { return ivUsername; }
	public String getSecret() { return ivSecret; }
	
	public String getS3BucketName() { return ivS3BucketName; }
}
