package com.E.L.I.lab.dev3939.andapps011;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the callback on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleted(boolean success);
	}
	
	private final FileDeleteCallback callback;
	
	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}
	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onDeleted(success);
	}
}
