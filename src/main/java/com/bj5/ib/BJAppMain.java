package com.bj5.ib;

import com.apple.cocoa.application.NSApplication;

/**
 * The application's start, in place of the bundle's stub and its MainMenu nib: makes the
 * application and its delegate (BJAppDelegate, or the delegate class whose full name is the first
 * argument), loads the delegate's main nib with the delegate as owner and runs the application
 * until it quits.
 * BJAppDelegate's nib is "MainMenu"; another delegate's is "MainMenu-" plus its short class name.
 */
public class BJAppMain
{
   public static void main(String[] args) throws Exception
   {
      String lvClassName = (args.length > 0) ? args[0] : BJAppDelegate.class.getName();
      Class<?> lvClass = Class.forName(lvClassName);

      NSApplication lvApp = NSApplication.sharedApplication();
      Object lvDelegate = delegateOfClass(lvClass);
      lvApp.setDelegate(lvDelegate);

      // The nib loader calls the delegate's awakeFromNib once its outlets are set.
      String lvNibName = (lvClass == BJAppDelegate.class) ? "MainMenu" : "MainMenu-" + lvClass.getSimpleName();
      if( ! NSApplication.loadNibNamed(lvNibName, lvDelegate) ) {
         System.err.println("BJAppMain could not load the nib " + lvNibName);
         System.exit(1);
      }
      lvApp.run();
   }

   /** The class's shared instance where it keeps one, else a new one. */
   private static Object delegateOfClass(Class<?> pClass) throws Exception
   {
      try {
         return pClass.getMethod("sharedInstance").invoke(null);
      }
      catch( NoSuchMethodException e ) {
         return pClass.getConstructor().newInstance();
      }
   }
}
