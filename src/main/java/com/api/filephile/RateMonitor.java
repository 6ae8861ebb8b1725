package com.api.filephile;

/**
 * This class tracks the transfer rate as a moving average over the last
 * MOVING_AVERAGE_LENGTH samples.
 *
 */

public final class RateMonitor
{
   private static final int MOVING_AVERAGE_LENGTH = 32;


   private volatile double[] movingAverage;
   private volatile double pendingBytes;

   private volatile int movingAveragePtr;
   private volatile long lastTimeMark;


   public RateMonitor()
   {
      movingAverage = new double[MOVING_AVERAGE_LENGTH];

      for (int x = 0; x < MOVING_AVERAGE_LENGTH; x++)
      {
         // A negative value marks a slot with no sample yet, so rate() skips it.
         movingAverage[x] = -1;
      }

      lastTimeMark = System.currentTimeMillis();
   }


   public final void fallOff(long currentTime)
   {
      // The fall-off logic is designed to bring us gradually to 0, so that a
      // transition back to non-zero can be detected immediately if the
      // current peer starts communicating again.
      //
      if ((currentTime - lastTimeMark) > 5000)
      {
         // Writing five zeros per idle call pulls the average down in steps instead of erasing all
         // history at once.
         int slot = movingAveragePtr;
         movingAverage[slot++] = 0;
         slot %= MOVING_AVERAGE_LENGTH;
         movingAverage[slot++] = 0;
         slot %= MOVING_AVERAGE_LENGTH;
         movingAverage[slot++] = 0;
         slot %= MOVING_AVERAGE_LENGTH;
         movingAverage[slot++] = 0;
         slot %= MOVING_AVERAGE_LENGTH;
         movingAverage[slot++] = 0;

         movingAveragePtr = slot % MOVING_AVERAGE_LENGTH;
      }


      return;
   }


   public final void update(long newTimeMark, int bytes)
   {
      double timeMarkDelta = (double)(newTimeMark - lastTimeMark) / 1000;

      // Samples are taken at least half a second apart; bytes from shorter gaps wait in pendingBytes for
      // the next sample.
      if (timeMarkDelta > 0.5)
      {
         int slot = this.movingAveragePtr;

         // With 3000 bytes over 1.5 s, the slot gets 2000.0 bytes per second.
         movingAverage[slot++] = (pendingBytes + bytes) / timeMarkDelta;
         pendingBytes = 0;
         lastTimeMark = newTimeMark;

         this.movingAveragePtr = slot % MOVING_AVERAGE_LENGTH;
      }
      else
      {
         pendingBytes += bytes;
      }


      return;
   }


   public final void resetTimer()
   {
      lastTimeMark = System.currentTimeMillis();
   }


   public final double rate()
   {
      // Average over the filled-in samples only (unused slots are negative);
      // the division is done once, after the loop.
      //
      double sum = 0;
      double count = 0;


      for (int x = 0; x < MOVING_AVERAGE_LENGTH; x++)
      {
         if (movingAverage[x] >= 0)
         {
            sum += movingAverage[x];
            count++;
         }
      }


      return((count > 0) ? (sum / count) : 0);
   }


   public final static int calcTimeRemaining(double rate,
                                             long totalSent,
                                             long totalOwed)
   {
      // Returns 0 before dividing once everything owed has been sent.
      if (totalSent >= totalOwed) return(0);


      int timeRemaining = (int)Math.round(((double)(totalOwed - totalSent) / rate));

      // Negative results are clamped to 0.
      return(timeRemaining < 0 ? 0 : timeRemaining);
   }


   public final static String timeRemainingToString(int seconds)
   {
      StringBuffer result = new StringBuffer(32);

      int afterDays;
      int afterHours;

      // For 90061 seconds the result is "1d:01:01:01"; for 3725 it is "01:02:05".
      int days = seconds / 86400;
      afterDays = seconds - (days * 86400);
      int hours = afterDays / 3600;
      afterHours = afterDays - (hours * 3600);
      int minutes = afterHours / 60;
      int secs = afterHours - (minutes * 60);


      if (days > 0)
      {
         result.append(Integer.toString(days));
         result.append('d');
         result.append(':');
      }

      // Hours, minutes and seconds are always zero-padded to at least two digits.
      if (hours <= 9)
      {
         result.append('0');
      }
      result.append(Integer.toString(hours));
      result.append(':');
      if (minutes <= 9)
      {
         result.append('0');
      }
      result.append(Integer.toString(minutes));
      result.append(':');
      if (secs <= 9)
      {
         result.append('0');
      }
      result.append(Integer.toString(secs));


      return(result.toString());
   }
}
