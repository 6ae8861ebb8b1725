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
   private volatile double buffer;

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
         int mavg = movingAveragePtr;
         movingAverage[mavg++] = 0;
         mavg %= MOVING_AVERAGE_LENGTH;
         movingAverage[mavg++] = 0;
         mavg %= MOVING_AVERAGE_LENGTH;
         movingAverage[mavg++] = 0;
         mavg %= MOVING_AVERAGE_LENGTH;
         movingAverage[mavg++] = 0;
         mavg %= MOVING_AVERAGE_LENGTH;
         movingAverage[mavg++] = 0;

         movingAveragePtr = mavg % MOVING_AVERAGE_LENGTH;
      }


      return;
   }


   public final void update(long newTimeMark, int bytes)
   {
      double timeMarkDelta = (double)(newTimeMark - lastTimeMark) / 1000;

      // Samples are taken at least half a second apart; bytes from shorter gaps wait in buffer for
      // the next sample.
      if (timeMarkDelta > 0.5)
      {
         int mavg = this.movingAveragePtr;

         // With 3000 bytes over 1.5 s, the slot gets 2000.0 bytes per second.
         movingAverage[mavg++] = (buffer + bytes) / timeMarkDelta;
         buffer = 0;
         lastTimeMark = newTimeMark;

         this.movingAveragePtr = mavg % MOVING_AVERAGE_LENGTH;
      }
      else
      {
         buffer += bytes;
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
      double avg = 0;
      double count = 0;


      for (int x = 0; x < MOVING_AVERAGE_LENGTH; x++)
      {
         if (movingAverage[x] >= 0)
         {
            avg += movingAverage[x];
            count++;
         }
      }


      return((count > 0) ? (avg / count) : 0);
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

      int left1;
      int left2;

      // For 90061 seconds the result is "1d:01:01:01"; for 3725 it is "01:02:05".
      int days = seconds / 86400;
      left1 = seconds - (days * 86400);
      int hours = left1 / 3600;
      left2 = left1 - (hours * 3600);
      int minutes = left2 / 60;
      left1 = left2 - (minutes * 60);
      int seconds2 = left1;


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
      if (seconds2 <= 9)
      {
         result.append('0');
      }
      result.append(Integer.toString(seconds2));


      return(result.toString());
   }
}
