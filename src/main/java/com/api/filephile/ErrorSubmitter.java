/*
 * Sends one error report to a web endpoint on its own thread. The constructor prints the exception
 * locally and starts the thread at once. run then issues a GET whose query carries the user id,
 * exception class, message and context. It reads the reply to its end, discards it, and retries
 * when an attempt fails.
 */
package com.api.filephile;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public final class ErrorSubmitter extends Thread {
    private final String context;
    private final Throwable exception;
    private final long user_id;

    public ErrorSubmitter(long iuser_id, String icontext, Throwable iexception) {
        super("ErrorSubmitter");
        // Because the thread is non-daemon, the JVM does not exit normally while a report is still
        // being sent. This must be set before start.
        super.setDaemon(false);
        
        context = icontext;
        exception = iexception;
        user_id = iuser_id;
        
        if(exception != null) {
            System.out.println("*** FilePhile: Submitting error report for this exception:");
            System.out.println("*** Context: " + icontext);
            exception.printStackTrace();
        }

        // start is the last step, so every field is already assigned when run reads it.
        super.start();
    }
    
    public void run() {
        /* submit the error report over HTTP, retrying up to 10 times */
        InputStream error_submit_stream;
        byte[] bitbucket = new byte[128];
        // Up to ten attempts are made; a fully read reply breaks out early.
        for(int attempt = 0; attempt < 10; attempt++) {
            try {
                // A null exception gives an empty class and message. A null message is also
                // replaced by "", because URLEncoder.encode throws on null.
                String silly_safety = exception == null ? "" : exception.getMessage();
                if(silly_safety == null) {
                    silly_safety = "";
                }
                /* yes, some exceptions are like that! */
                error_submit_stream = new URL(
                    "http://www.reports.example/fp_report_error.php?uid=" + user_id +
                    "&ec=" + URLEncoder.encode(exception == null ? "" : exception.getClass().getName(), "UTF8") +
                    "&em=" + URLEncoder.encode(silly_safety, "UTF8") +
                    "&ctx=" + URLEncoder.encode(context, "UTF8")
                ).openStream();
                try {
                    // The response is drained in 128-byte chunks and its content ignored.
                    while(true) {
                        if(error_submit_stream.read(bitbucket) <= 0) {
                            break;
                        }
                    }
                } finally {
                    error_submit_stream.close();
                }
                break;
            } catch(UnknownHostException network_problem) {
                // Only an unknown host waits one second before the next attempt.
                try { Thread.sleep(1000l); } catch(Throwable oops) { }
            } catch(Throwable pain) {
                // Every other failure prints its stack trace and retries at once.
                pain.printStackTrace();
            }
        }
    }
}
