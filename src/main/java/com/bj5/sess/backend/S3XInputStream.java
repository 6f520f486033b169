package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

// Sugar for closing the connection ... which closing, we surmise,
// might be the only means of cleaning up.
class S3XInputStream  extends FilterInputStream
{
   private HttpURLConnection  connection;
   private final String name;

   protected S3XInputStream
      (  HttpURLConnection connection
      ,  InputStream      in
      ,  String           name
      )
   {
      super(in);
      this.connection = connection;
      this.name       = name;
   }

   public String toString()
   {
      return name;
   }

   // ...always in the finally clause: Checks status and logs.
   public void close()
   throws IOException
   {
      if ( in == null )
         return; // *************** =>
      
      // in is nulled before closing upstream, so a repeated close returns at once even if
      // upstream.close() threw. In that case the status is never checked.
      InputStream upstream = in;
      in = null;
      upstream.close();

      // If we never saw a connection, the rest is ignored.
      if (connection == null)
         return; // ********************** =>

      try {
         // Only 200 counts as success for downloads. The configurable list applies to uploads
         // only.
         int responseCode = connection.getResponseCode();

         BJLogger.addTrace("S3IO", " dn.close(): " + responseCode
            + " on: " + S3Common.keyTail2(name));

         if (responseCode == HttpURLConnection.HTTP_OK)
            {} // nada
         else 
            throw new S3Exception(
               "HTTP status = " + responseCode
               + " / " + connection.getResponseMessage() + " on: " + name);
      }
      finally {
         // The connection is dropped even when the status check throws, so the status is checked
         // at most once.
         connection = null;
      }
   }
}
