package org.velvato.android.tipple.base;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/** Logs the user's actions, one timestamped line each, to a file in the tipple-store's logs/ folder.
 */

public class TippleLog {

    protected File logDirectory_;
    protected PrintWriter log_writer_;

    public TippleLog(Context context, File logDirectory) {
	logDirectory_ = logDirectory;
    }

    /** Opens a new log file; without a log folder that can be written, logging stays off. */
    public void optStartLog() {
	try {
	    logDirectory_.mkdirs();
	    // The millisecond name gives each start its own file. Autoflush writes every println out
	    // at once.
	    log_writer_ = new PrintWriter(new FileWriter(new File(logDirectory_, "tipple-" + System.currentTimeMillis() + ".log")), true);
	}
	catch (Exception e) {
	    // This also covers a logDirectory_ that is a plain file: mkdirs fails and the FileWriter
	    // throws.
	    System.err.println("No log in " + logDirectory_ + ": carrying on without one");
	}
    }

    public void optMessage(String event) {
	optMessage(event, "");
    }

    public void optMessage(String event, String detail) {
	// With no writer, messages are dropped.
	if (log_writer_ != null)
	    log_writer_.println(new Date() + "\t" + event + "\t" + detail);
    }
}
