package com.bj5.sess.backend;

// Remote file as shown to users, with no s3Dir.
public class PublicRemoteFile extends BJBERemoteFile
{
   public PublicRemoteFile
      (  String               pName
      ,  String               pSessDir
      ,  long                 pSize
      ,  boolean              pIsFolder
      )
   {
      // The s3Dir is empty so the user-facing item carries no storage location.
      super("", pName, pSessDir, pSize, pIsFolder);
   }

   // Inject one whose s3Dir we don't care about:
   public PublicRemoteFile
      (  BJBERemoteFile       item
      ,  String               sessDir
      )
   {
      // Keeps name, size and folder flag, but takes the session dir from the argument.
      super("", item.getName(), sessDir, item.getSize(), item.getIsFolder());
   }
}
