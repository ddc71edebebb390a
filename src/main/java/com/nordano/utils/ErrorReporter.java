/*
 * Keeps a crash report across a restart. Init puts the single instance in front of whatever
 * default uncaught handler was set. uncaughtException writes the throwable's stack trace, with
 * date, app version, device model and Android release, to one file in the app's files folder, then
 * passes the exception on. On a later start CheckErrorsAndSendMailIfUserApproves reads that file,
 * deletes it and offers to send its text through an ACTION_SEND intent. Init must run before any
 * crash, since saveReport and getVersion use the context it stores.
 */
package com.nordano.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.nordano.smileypops.lib.R;

/**
 * Saves a report of an uncaught exception in the files folder, then hands the exception on to
 * the handler that was there before. On the next start the user is asked to mail the report.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * One fixed name, and saveReport opens it without append, so a second crash before the next
	 * check replaces the first report.
	 */
	private static final String REPORT_FILE = "crash_report.txt";

	private static ErrorReporter instance;

	/**
	 * Forwarding target, so the platform's usual crash handling still runs after the report is
	 * saved; null when no handler was set, and then nothing is forwarded.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;

	public static synchronized ErrorReporter getInstance() {
		if (instance == null) {
			instance = new ErrorReporter();
		}
		return instance;
	}

	private ErrorReporter() {
	}

	public void Init(Context context) {
		Context appContext = context.getApplicationContext();
		this.context = appContext != null ? appContext : context;
		// A second Init must not make this its own previous handler.
		Thread.UncaughtExceptionHandler current = Thread
				.getDefaultUncaughtExceptionHandler();
		// Example: the first Init finds platform handler H and stores it; a second Init finds this
		// reporter and skips, so previousHandler stays H.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * Any failure while saving, including a null context before Init, is swallowed so the original
	 * exception still reaches the previous handler.
	 */
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			saveReport(e);
		} catch (Exception ignored) {
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, e);
		}
	}

	/**
	 * Asks to mail a saved report, if there is one. The file is removed whatever the answer.
	 */
	public void CheckErrorsAndSendMailIfUserApproves(final Context context) {
		File file = new File(context.getFilesDir(), REPORT_FILE);
		if (!file.exists()) {
			return;
		}
		String text = null;
		try {
			text = readFile(file);
		} catch (IOException e) {
		}
		// Deleted before the dialog, and even when reading failed, so a report is asked about on
		// one start only, whatever the answer.
		file.delete();
		if (text == null) {
			return;
		}
		final String report = text;

		new AlertDialog.Builder(context)
				.setTitle(R.string.CrashReport_MailSubject)
				.setMessage("Send the crash report by e-mail?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendMail(context, report);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * The body is the resource text, a newline, then the report. With no app to take the intent
	 * the exception is dropped, and the report is gone because the file was already deleted.
	 */
	private void sendMail(Context context, String report) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { context.getString(R.string.CrashReport_MailAddress) });
		intent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.CrashReport_MailSubject));
		intent.putExtra(Intent.EXTRA_TEXT,
				context.getString(R.string.CrashReport_MailBody) + "\n" + report);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Layout: four header lines, a blank line, then the printed stack trace; written as UTF-8,
	 * which readFile decodes the same way.
	 */
	private void saveReport(Throwable e) throws IOException {
		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		e.printStackTrace(printWriter);
		printWriter.close();

		StringBuilder report = new StringBuilder();
		report.append("Date: ").append(new Date()).append('\n');
		report.append("Version: ").append(getVersion()).append('\n');
		report.append("Model: ").append(Build.MODEL).append('\n');
		report.append("Android: ").append(Build.VERSION.RELEASE).append('\n');
		report.append('\n').append(stackTrace);

		OutputStream out = new FileOutputStream(new File(context.getFilesDir(),
				REPORT_FILE));
		try {
			out.write(report.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "unknown";
		}
	}

	private static String readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
