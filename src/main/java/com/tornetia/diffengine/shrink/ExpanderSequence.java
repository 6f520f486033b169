package com.tornetia.diffengine.shrink;

import java.io.IOException;

/**
* A ExpanderSequence maintains a sequence of {@link Expander } s, allowing one at a time to be in
* effect.
*/
public class ExpanderSequence
{

   /** An array of Expanders, processed in sequential order. */
   protected Expander[] sequence;

   /**
    * The index position of the current {@link Expander } in {@link #sequence }.
    */
   protected int        current = 0;

   /** Configure with the specified <code>sequence</code> of Expanders. */
   public void setup(Expander[] sequence)
   {
      // setup must run before current(), reset() or advance(); until then sequence is null.
      this.sequence = sequence;
      this.current = 0;
   }

   /** Return to the first Expander in this sequence and reset it. */
   public void reset()
   {
      this.current = 0;
      this.current().reset();
   }

   /**
    * Return the current {@link Expander } in effect.
    */
   public Expander current()
   {
      return sequence[current];
   }

   /**
    * Finish the current {@link Expander }, advance to the next one in the sequence (wrapping
    * around), and reset it.
    */
   public void advance() throws IOException
   {
      // finish() runs before the index moves, so if it throws, current stays on the same expander.
      current().finish();
      // After the last expander the index wraps to 0, and that first expander is reset to accept
      // data again.
      current = (current + 1) % sequence.length;
      current().reset();
   }

   /** Close all Expanders in the sequence. */
   public void close() throws IOException
   {
      // Every expander gets closed even if an earlier one fails. The first IOException is
      // rethrown once all expanders have been closed.
      IOException failure = null;
      for (int i = 0; i < sequence.length; ++i)
      {
         // iterate regardless of errors
         try
         {
            sequence[i].close();
         }
         catch (IOException e)
         {
            if (failure == null)
               failure = e;
         }
      }
      if (failure != null)
         throw failure;
   }

}
