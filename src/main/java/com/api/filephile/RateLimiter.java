package com.api.filephile;

/**
 * This class implements rate throttling and yield-mode delays.
 *
 */

public final class RateLimiter
{
   public double rateLimit;
   public boolean yieldMode;

   public volatile long averageResponseTime;
   public volatile long buffer;


   public RateLimiter()
   {
      rateLimit = 0;
      yieldMode = false;
   }


   public final double rateLimit() { return(rateLimit); }
   public final void setRateLimit(double rateLimit) { this.rateLimit = rateLimit; }


   public final boolean yieldMode() { return(yieldMode); }
   public final void setYieldMode(boolean yieldMode) { this.yieldMode = yieldMode; }


   public final void delay(double currentRate, long responseTime)
   {
      long averageResponseTime = this.averageResponseTime;


      // In yield mode, sleep off the amount by which this response time
      // exceeds the running average:
      //
      if (yieldMode && (responseTime > averageResponseTime))
      {
         try { Thread.sleep(responseTime - averageResponseTime); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
      }


      // If the current rate exceeds the limit, sleep in proportion to the
      // excess; delays under 10 ms are accumulated in buffer until a later
      // sleep.
      //
      if (rateLimit > 0)
      {
         if (currentRate > rateLimit)
         {
            try
            {
               // Sleep time scales with the fraction of the rate above the limit, up to about 2010
               // ms; at rate 150 against limit 100, (50 / 150) * 2010 rounds to 670 ms.
               long delay = Math.round(((currentRate - rateLimit) / currentRate) * 2010.0);

               if (delay >= 10)
               {
                  // Any sub-10 ms delays saved in buffer are added to the next full sleep, then
                  // buffer is cleared.
                  Thread.sleep(delay + buffer);
                  buffer = 0;
               }
               else
               {
                  buffer += delay;
               }
            }
            catch(InterruptedException interrupted)
            {
               // Keep the interrupt for the caller
               Thread.currentThread().interrupt();
            }
         }
      }

      // The running average moves halfway toward each sample; average 100 with response 300 gives
      // 200.
      this.averageResponseTime = (averageResponseTime + responseTime) / 2;


      return;
   }


   /**
    * This method returns true if this RateLimiter is more restrictive than
    * the one specified.
    * Note: If unlimited throughput is expected for both nodes, this method
    * will return false.
    *
    */

   public final boolean isMoreRestrictiveThan(RateLimiter peerRateLimiter)
   {
      // A positive limit counts as restrictive against a higher limit or against none.
      if (peerRateLimiter.rateLimit > 0)
      {
         if (rateLimit <= 0)
         {
            return(false);
         }
         else
         {
            return(rateLimit < peerRateLimiter.rateLimit);
         }
      }
      else
      {
         if (!peerRateLimiter.yieldMode)
         {
            return(yieldMode || (rateLimit > 0));
         }
         else
         {
            // The peer is in yieldMode, so this one is never more restrictive:
            return(false);
         }
      }
   }
}
