package com.tornetia.syncstorage;

import java.util.HashSet;
import java.util.Set;

// class RotatingNames
//
// RotatingNames objects generate a round-robin list of numeric name
// strings ("0", "1", ...) in a circle of length+2 names, which can be
// used to name a sequence of saved revisions.
//
public class RotatingNames
{
   // instance variables
   //
   private final int length ;
   /**
    * Two names beyond the kept revisions stay free, leaving the gap initializeFromNames uses to
    * find current. The default length 2 gives the names "0" to "3".
    */
   private final int circle ;
   private int current ;

   // public constructors

   public RotatingNames()
   { this(2); }

   protected RotatingNames( int length )
   {
      // Lengths 2 to 6 give circles of 4 to 8 names.
      if(length < 2)
         throw new IllegalArgumentException("Too small: " + length) ;
      if(length > 6)
         throw new IllegalArgumentException("Too large: " + length) ;
      this.length = length ;
      this.circle = length + 2 ;
      this.current = 0 ;
   }

   // toString()
   //
   @Override public String toString()
   { return("name '" + relativeName(0) + "' in " + circle + "-circle") ; }

   // instance methods

   public int length()
   { return(length) ; }

   public void advance()
   { setCurrent(current+1); }

   public synchronized void setCurrent(int value)
   { current = circular(value) ; }

   public String relativeName(int previous)
   { return( nameString(current + previous) ) ; }

   // `nameString(i)`
   //
   // @returns  A plain unadorned string like "0" or "3" of the ith
   //           name in the circle

   private String nameString(int i) { return(String.valueOf(circular(i))) ; }

   /**
    * Java's % keeps the sign of i. For example, with circle 4, -1 % 4 is -1, which becomes 3.
    */
   private int circular(int i)
   {
      // Reduce modulo the circle size
      i = i % circle;

      // and make negative results positive
      if(i < 0) i += circle;
      return(i);
   }

   // initializeFromNames(names[])
   //
   // Called to set the current position from the names of files
   // present in some directory, as listed in names.
   //
   public void initializeFromNames(String [] names)
         throws IllegalStateException
   {
   // Construct set for evaluation
      if(names == null || names.length == 0) return ;
      Set nameSet = stringsAsSet(names) ;
      // An array of only nulls leaves current unchanged at its previous value.
      if(nameSet.size() == 0) return ;

   // Count names of the circle that are present.
      int namesDetected = 0;

   // Scan the circle downward, looking for a present name
   // whose successor is absent: that one is the current.
   //
      int N = circular(-1);
      // Scans from circle-1 down to 0, and N+1 wraps. With circle 4, {"3","0"} gives current 0 and
      // {"0","1"} gives current 1. Names outside the circle are ignored, so if only those are
      // present, current stays unchanged.
      while(true)
      {
         if(nameSet.contains(nameString(N)))
         {
            namesDetected++;

            if(!nameSet.contains(nameString(N+1)))
            {
               setCurrent(N);
               return;
            }
         }

         N -= 1;
         if(N<0) break;
      }

   // If we reach here, names were present but no gap follows any of them.

      if(namesDetected != 0)
      {
         // Every circle name is present, so no gap shows where the rotation stands.
         throw( new IllegalStateException(
            "Can't find a suitable gap in names") ) ;
      }
   }

   // stringsAsSet(names)
   //
   // Utility function that converts array to a set of its non-null members,
   // eliminating any duplicates.
   //
   private Set stringsAsSet ( String [] names )
   {
      Set <String> nameSet = new HashSet <String> () ;
      for(int i=0; i<names.length; i++)
      {
         String name = names[i] ;
         if(name != null) nameSet.add(name) ;
      }
      return nameSet ;
   }

} // end class RotatingNames
