/*
 * Formats playback positions and durations as m:ss, or as h:mm:ss from one hour on. It also
 * converts byte counts to whole kilobytes and fills caller-supplied format strings with kilobyte
 * texts built from a string resource.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;

import java.util.Locale;

/**
 * Texts for playback times (m:ss, h:mm:ss from an hour on) and download sizes in kilobytes.
 */
public final class TimeFormat {

	/** A position or length in milliseconds. */
	public static String formatPosition(int millis) {
		// Integer division drops the milliseconds, so 1999 ms shows as 0:01.
		return formatDuration(millis / 1000);
	}

	/** A duration in seconds, as the feed gives it. */
	public static String formatDuration(int seconds) {
		int hours = seconds / 3600;
		// For example, 3725 s gives hours 1, minutes 62 % 60 = 2 and secs 5, so the text is
		// 1:02:05. Under an hour the minutes are unpadded, so 125 s gives 2:05.
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if(hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/** Bytes as whole kilobytes, small enough for a ProgressBar's int. */
	public static int toKilobytes(long bytes) {
		// This truncates, so 1023 bytes is 0. The cast keeps only the low 32 bits, so counts of
		// 2^31 KB or more wrap.
		return (int)(bytes / 1024);
	}

	/** format holds two %s: the bytes so far and the total, each in kilobytes. */
	public static String formatDownloadProgress(Context context, long progress, long max, String format) {
		return String.format(format, kilobytes(context, progress), kilobytes(context, max));
	}

	/** format holds one %s: the bytes so far in kilobytes. */
	public static String formatDownloadedBytes(Context context, long progress, String format) {
		return String.format(format, kilobytes(context, progress));
	}

	private static String kilobytes(Context context, long bytes) {
		return context.getString(R.string.size_kilobytes, toKilobytes(bytes));
	}
}
