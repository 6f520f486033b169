/*
 * Builds the sync-server reply once from the fake properties, with a user id from fakeDbUserID;
 * missing keys fall back to fixed defaults.
 */
package com.bj5.core.commdb;

import java.util.Properties;

/**
 * Tells the client the sync server protocol, its credentials and storage location.
 */
class Reply2_GetSyncServ extends Reply {

    protected Reply2_GetSyncServ(Properties props) {
        String protocolName = props.getProperty("protocol", "XYZZY");
        String username = props.getProperty("reply.username", "no-username");
        String secret = props.getProperty("reply.secret", "no-key");
        String pathname = props.getProperty("reply.pathname.sync", "");
        String bucket = props.getProperty("s3.bucket", "");
        String dbUserID = String.valueOf(fakeDbUserID());
        // The order is status, protocol, secret, 0, path, user, user id, bucket, and then the
        // timestamp slot.
        reply = new String[]{"OK", protocolName, secret, "0", pathname, username, dbUserID, bucket, "0"};
    }

    @Override
    protected String[] fakeReply(String pCGIName, String[][] params, String[][] authArray) {
        return fabricateTimestamp(reply);
    }
}
