/*
 * Runs File.delete on a background thread for the first path given to execute, then hands the
 * boolean result to the callback on the main thread.
 */
package com.mivorio.dev468896.app499259;

import android.os.AsyncTask;

import java.io.File;

//
// Deletes a file off the main thread and reports the outcome on it.
//
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult( boolean success );
	}

	private final Callback callback;

	public FileDeleteTask( Callback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		// Any further paths are ignored; false also when the file is absent.
		return new File( paths[0] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean success )
	{
		this.callback.onResult( success );
	}
}
