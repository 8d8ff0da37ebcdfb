/*
 * A transform stream that feeds its queued bytes into a StreamEncoder, which hands its output back
 * through receive. There the output is counted in bytesOut and forwarded to an optional listener.
 * transform is driven by state: 0 creates the encoder and falls through to 3, 3 drains the queue
 * into the encoder, and 1 finishes the encoder and moves to 2, where further calls do nothing.
 * transform returns 0 in all of these states.
 */
package NorvaNo;

class EncodingOutputStream extends TransformStream implements EncodedDataSink
{
   private int blockSize = 16;

   private StreamEncoder encoder = null;

   private DataListener listener = null;

   public EncodingOutputStream(int blockSize)
   {
      super();
      
      this.blockSize = blockSize;

      state = 0;
      queue = new StreamBuffer();

      reset();
   }

   @Override
   public int transform(byte [] dest, int destOffset, int wanted) throws ZlibFormatException
   {
      try
      {
         switch (state)
         {
            case 0:
               state = 3;
               // Passing this as the sink routes encoded bytes back through receive. A wanted of
               // zero or less falls back to a size of 4096.
               encoder = new StreamEncoder(null, blockSize, this, (wanted > 0) ? wanted : 4096);
                  
            // Case 0 has no break, so the first call also drains whatever is already queued.
            case 3:
               // Feed every pending byte to the encoder.
               if (!isQueueEmpty())
               {
                  while (true)
                  {
                     int v = readQueued();

                     if (v == -1)
                     {
                        break;
                     }

                     encoder.encode(v);
                  } 
               }
                  
               break;

            case 1:
               // If finishing comes before any data, an encoder is still created here so that
               // finish has one to close.
               if (encoder == null)
               {
                  encoder = new StreamEncoder(null, blockSize, this, wanted);
               }
               
               encoder.finish();
               state = 2;
                  
               break;
         }
      }
      catch (Exception e)
      {
         // Every failure is reported as code 104 with a fixed message. The caught exception is not
         // passed along.
         throw new ZlibFormatException(104, "Error encoding data.");
      }

      return 0;
   }

   public void setListener(DataListener listener)
   {
      this.listener = listener;
   }

   @Override
   public void receive(byte [] data, int offset, int length)
   {
      if (null != listener)
      {
         // Exceptions from the listener are ignored, and bytesOut still grows by length.
         try
         {
            listener.receive(data, offset, length);
         }
         catch (Exception e) {}
      }
      
      bytesOut += length;
   }
}
