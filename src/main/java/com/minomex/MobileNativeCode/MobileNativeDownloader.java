/*
 * Downloads one file over HTTP on a dedicated background HandlerThread and reports progress and
 * completion to native code. DownloadFile or DownloadFileWithResume stores the target in static
 * fields, starts a worker thread, and posts a Runnable that streams the body into
 * DownloadPath/FileName. DownloadFileWithResume appends to an existing partial file using 8 MB
 * Range requests. Pause, Resume and Stop act from other threads through the volatile IsPaused and
 * RunTask fields, which the worker loop rechecks on each pass. Terminate runs on completion,
 * failure or Stop; it clears the handler, unbinds RunTask and quits the worker thread.
 */
package com.minomex.MobileNativeCode;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MobileNativeDownloader 
{
	/**
	 * Called from the worker thread. iDownloaded is the number of bytes received so far; in
	 * resumable mode it counts only the bytes received in this session.
	 */
	public static native void OnNativeDownloadStatus(boolean bPlayDownloader, String strURL, String strFileName, String strSaveDirectoryName, long iDownloaded, long iFileSize);	
	public static native void OnNativeDownloadComplete(boolean bPlayDownloader, String strCompleteMsg);
	
	public static Handler ThreadHandler;
	public static HandlerThread WorkerThread;
	/**
	 * Identifies the live task: each worker loop continues only while RunTask is still its own
	 * Runnable, so setting it to null or replacing it stops the loop.
	 */
	public static volatile Runnable RunTask;
	
	public static final float fOneOfThousand = 1f / 1000f;
	public static String URL = "";
	public static String FileName = "";
	public static String DownloadPath = "";
	public static long FileSize = 0;
	/**
	 * 1024 * 1024 * 8 = 8388608 bytes, the span of each Range request in resumable mode.
	 */
	public static final long Megabyte_8 = 1024L * 1024L * 8L;

	public static long ChunkSize;
	public static long iRequestStartByte;
	/**
	 * Length of the partial file found when a resumable download starts; it is subtracted from
	 * iRequestStartByte so that progress counts only newly fetched bytes.
	 */
	public static long iDownloadedFileSize;
	public static volatile boolean IsPaused = false;
	
	
	/**
	 * The caller-supplied iFileSize decides when reading stops; the response's own length is never
	 * consulted.
	 */
	static void DownloadFile(Activity activity, 
								String strURL,
								String strFileName, 
								String strSaveDirectoryName, 
								long iFileSize)
	{
		{
			IsPaused = false;
			URL = strURL;
			FileName = strFileName;
			DownloadPath = strSaveDirectoryName;
			FileSize = iFileSize;
			
			// A new thread is created on each call. Starting a download while another runs
			// replaces RunTask, so the earlier task's loop exits at its next check.
			WorkerThread = new HandlerThread("MobileNativeDownloader");	
			WorkerThread.setDaemon(true);
			WorkerThread.setPriority(Thread.MIN_PRIORITY);
			WorkerThread.start();	
			ThreadHandler = new Handler(WorkerThread.getLooper());
		
			RunTask = new Runnable()
			{
				@Override
				public void run() 
				{	
					try
					{
						Log.d("Patch", "Try File Download, FileName = " + FileName + ", URL = " + URL );
						URL url = new URL(URL);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						
						urlConnection.setRequestMethod("GET");
						urlConnection.connect();										
						
						File FileDirectory = new File(DownloadPath);
						if(FileDirectory.exists()==false)
							FileDirectory.mkdirs();
						// The stream is opened without append, so any existing file at this path
						// is truncated and the download restarts from byte 0.
						File outputFile = new File(DownloadPath+"/"+FileName);
						long iReceivedBytes = 0;
						try (FileOutputStream fos = new FileOutputStream(outputFile);
							InputStream is = urlConnection.getInputStream())
						{
						
							int iReadByte = 0;
							byte[] buffer = new byte[1024*4];
						
							// If FileSize is 0, the loop below never runs, and an empty file is
							// reported as a success.
							long iStandardTime = System.currentTimeMillis();
						
							Log.d("Patch", "start Downloading... (0/" + FileSize + ")");  

							// While paused the loop keeps spinning without reading; Stop ends it
							while (iReceivedBytes < FileSize && RunTask == this)
							{
								// Pause is checked before each read of up to 4 KB, so it takes
								// effect within one buffer.
								if(IsPaused == false)
								{	
									iReadByte = is.read(buffer);
									// A negative read means the stream ended before FileSize bytes
									// arrived. It is turned into an IOException so the failure
									// path reports it.
									if (iReadByte < 0)
										throw new IOException("Stream ended at " + iReceivedBytes + "/" + FileSize);

									if (iReadByte > 0) 
									{
										fos.write(buffer, 0, iReadByte);

										iReceivedBytes += iReadByte;

										// Reports go out at most every 500 ms. If the last report
										// was at t=1000 and a chunk lands at t=1400, nothing is
										// sent; a chunk at t=1500 reports and moves the mark to
										// 1500.
										long iCurrentTime = System.currentTimeMillis();
										// Report progress at most every half second
										if((iCurrentTime-iStandardTime)/1000.0 >= 0.5)
										{
											Log.d("MobileNativeDownloader", "Downloading... " + FileName + "(" + iReceivedBytes + "/" + FileSize + "), From = " + URL);
											OnNativeDownloadStatus(false, URL, FileName, DownloadPath, iReceivedBytes, FileSize);
											iStandardTime = iCurrentTime;
										}									
									}
								}							
							}
						
							// Returning here skips both completion callbacks, so a stopped
							// download reports nothing and leaves the partial file on disk.
							if (RunTask != this)
								return;	// Stopped: Stop has already terminated the worker
						}
						finally
						{
							urlConnection.disconnect();
						}
						
						Log.d("Patch", "Download Complete!!! File = " + FileName + "(" + iReceivedBytes + "/" + FileSize + "), From = " + URL ); 
						// Terminate runs before the callback, so native code handling completion
						// already sees RunTask null. Quitting the thread from inside this task
						// still lets the running message finish.
						Terminate();
						OnNativeDownloadComplete(true, "Success");
					}

					catch (MalformedURLException e) 
					{
						e.printStackTrace();
						Log.d("Patch", "Catch MalformedURLException, Exception = " + e.getMessage() );
						// Failures also terminate the worker before reporting, passing the
						// exception message as strCompleteMsg.
						Terminate();
						OnNativeDownloadComplete(false, e.getMessage());
					} 
					catch (IOException e)
					{
						e.printStackTrace();
						Log.d("Patch", "Catch IOException, Exception = " + e.getMessage() );
						Terminate();
						OnNativeDownloadComplete(false, e.getMessage());
					}				
				}	
			};

			ThreadHandler.post(RunTask);
		}
	}
	static void DownloadFileWithResume(Activity activity, 
										String strURL,
										String strFileName, 
										String strSaveDirectoryName, 
										long iFileSize)
	{
			URL = strURL;
			FileName = strFileName;
			DownloadPath = strSaveDirectoryName;
			FileSize = iFileSize;
		
			WorkerThread = new HandlerThread("MobileNativeDownloader");	
			WorkerThread.setDaemon(true);
			WorkerThread.setPriority(Thread.MIN_PRIORITY);
			WorkerThread.start();	
			ThreadHandler = new Handler(WorkerThread.getLooper());
		
			RunTask = new Runnable()
			{
				@Override
				public void run() 
				{	
					try
					{			
						File FileDirectory = new File(DownloadPath);
						if(FileDirectory.exists()==false)
							FileDirectory.mkdirs();
						File outputFile = new File(DownloadPath + "/" + FileName);
						// length() is 0 when the file does not exist yet, so a fresh download
						// starts at byte 0.
						iDownloadedFileSize = outputFile.length();
						URL url = new URL(URL);
						
						try (FileOutputStream fos = new FileOutputStream(outputFile, true)) // Append to the partial file
						{
							byte[] buffer = new byte[1024*4];							

							iRequestStartByte = iDownloadedFileSize;

							// Fetch the rest in 8 MB ranges; while paused the loop keeps spinning; Stop ends it
							while (iRequestStartByte < FileSize && RunTask == this)
							{
								if(IsPaused == false)
								{								
									// Range ends are inclusive. With FileSize 20971520 and nothing
									// on disk, the requests are bytes=0-8388607, then
									// 8388608-16777215, then 16777216-20971520, the last one
									// capped by Math.min.
									long iRequestEndByte = Math.min(iRequestStartByte + Megabyte_8 - 1, FileSize);
									// A new connection is opened for every range and closed in the
									// finally below.
									HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
									urlConnection.setRequestMethod("GET");
									urlConnection.setRequestProperty("Range", "bytes=" + iRequestStartByte + "-" + iRequestEndByte);

									try (InputStream is = urlConnection.getInputStream())
									{
										int iReadByte = 0;

										// This inner read loop checks neither IsPaused nor
										// RunTask, so Pause and Stop take effect only between
										// ranges.
										while((iReadByte = is.read(buffer)) > 0)
										{
											fos.write(buffer, 0, iReadByte);
											iRequestStartByte += iReadByte;
										}									
									}
									finally
									{
										urlConnection.disconnect();
									}

									// Progress is sent once per completed range rather than on a
									// timer.
									OnNativeDownloadStatus(false, URL, FileName, DownloadPath, iRequestStartByte - iDownloadedFileSize, FileSize);
								}								
							}								
							if (RunTask != this)
								return;	// Stopped: Stop has already terminated the worker
						}

						Log.d("Patch", "Download Complete!!! File = " + FileName + "(" + iRequestStartByte + "/" + FileSize + "), From = " + URL ); 
						Terminate();
						OnNativeDownloadComplete(true, "Success");
					}

					catch (MalformedURLException e) 
					{
						e.printStackTrace();
						Log.d("Patch", "Catch MalformedURLException, Exception = " + e.getMessage() );
						Terminate();
						// A final status with the bytes reached in this session precedes the
						// failure report, so native code learns how far the resume got.
						OnNativeDownloadStatus(false, URL, FileName, DownloadPath, iRequestStartByte - iDownloadedFileSize, FileSize);
						OnNativeDownloadComplete(false, e.getMessage());
					} 
					catch (IOException e)
					{
						e.printStackTrace();
						Log.d("Patch", "Catch IOException, Exception = " + e.getMessage() );
						Terminate();
						OnNativeDownloadStatus(false, URL, FileName, DownloadPath, iRequestStartByte - iDownloadedFileSize, FileSize);
						OnNativeDownloadComplete(false, e.getMessage());
					}				
				}	
			};

			ThreadHandler.post(RunTask);		
	}
	
	/**
	 * Only sets the flag; the worker keeps its connection and thread while paused.
	 */
	static void Pause()
	{
		Log.d("Patch", "Downloader HandlerTask Paused.");
		IsPaused = true;
	}
	static void Resume()
	{
		Log.d("Patch", "Downloader HandlerTask Resumed.");
		IsPaused = false;
	}
	
	/**
	 * Stop differs from completion only in sending no callback: the worker sees RunTask as null
	 * and returns early.
	 */
	static void Stop()
	{		
		Log.d("Patch", "Downloader HandlerTask Stoped.");
		Terminate();
	}
	/**
	 * Requires a download to have been started first, because ThreadHandler is used without a null
	 * check. It is also called from the worker itself on completion or failure.
	 */
	static void Terminate()
	{
		Log.d("Patch", "Remove TheadHander.");	
		// Drops any Runnable that is still queued but not started; a task that is already running
		// is stopped through RunTask instead.
		ThreadHandler.removeCallbacksAndMessages(null);
		Log.d("Patch", "Unbine RunTask.");
		RunTask = null;

		Log.d("Patch", "Try WorkerThread Quit...");
		if(WorkerThread != null)
		{
			WorkerThread.quitSafely();
			WorkerThread = null;
			Log.d("Patch", "WorkerThread Quitted.");
		}
		// Clears pause so the next download does not start paused; DownloadFileWithResume relies
		// on this, since it never resets IsPaused itself.
		IsPaused = false;
	}
}
