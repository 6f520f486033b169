/*
 * A mutable long counter, updated in place as segment sizes are summed.
 */
package com.bj5.sess.backend;

class Sum
{
   long sum;

   public String toString()
   {
      return String.valueOf(sum);
   }
   
}
