/*
 * Loads images by URL, first from a file in the app's private files directory and otherwise by
 * queuing an AsyncTask download. The queue's head is the only task started; when it finishes,
 * downloadFinished saves the bitmap to that file, hands it to later queued tasks for the same URL,
 * drops the head and starts the next one. Results go to the receiver passed with each request,
 * while the delegate given to the constructor is told when an image arrives.
 */
package com.zaltevik.app.shop.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class ImageHandler {
	
	/**
	 * Called from downloadFinished after each download, and by the three-argument fetchImage when
	 * the file already exists.
	 */
	public interface FetchImageDelegate{
		public void oneImageFetched();
	}

	/**
	 * Element 0 is the task that is running or about to run; the rest wait in request order.
	 */
	private Vector<DownloadTask> _taskArray;
	private Context context;
	private FetchImageDelegate delegate;
	
	ImageHandler(Context context, FetchImageDelegate delegate) 
	{ 
		this.context = context; 
		this.delegate = delegate;
		_taskArray = new Vector<DownloadTask>();
	}
	
	private void taskStart()
	{
		// Only a PENDING head is executed, so calling this while the head runs does nothing, and
		// an AsyncTask is never executed twice.
		if(_taskArray.size() > 0)
		{
			DownloadTask task = _taskArray.firstElement();
			if(task.getStatus() == AsyncTask.Status.PENDING)
			{
				task.execute(task.urlStr);
			}
		}
	}
	
	/**
	 * A file hit is answered at once with true, marking a local result, and does not notify the
	 * delegate. With bForceFetch, a head for a different URL is cancelled and replaced so the new
	 * request downloads next; a head for the same URL is kept and the new task is served when it
	 * finishes.
	 */
	public void fetchImage(ServerCenter.ReceiveImageDelegate sender, String urlStr, Boolean bForceFetch, int tag)	
	{
	
		Bitmap bitmap = getImageFromDocument(urlStr);
		if(bitmap != null)
		{
			sender.receiveImage(bitmap, urlStr, true, tag);
		}
		else
		{
			DownloadTask task = new DownloadTask();
			task.initDownloadTask(urlStr, sender, this, tag);
			if(bForceFetch)
			{
				if(_taskArray.size() > 0)
				{
					DownloadTask queueTask = _taskArray.firstElement();
					if(queueTask.urlStr.compareTo(urlStr) == 0)
						_taskArray.addElement(task);
					else
					{
						queueTask.cancel(true);
						_taskArray.set(0, task);
					}
				}
				else
					_taskArray.addElement(task);
			}
			else
				_taskArray.addElement(task);
			
			taskStart();
		}
	}
	
	/**
	 * Cancels and removes only the first queued task with this URL, then answers from the file or
	 * appends a new task to the end of the queue.
	 */
	public void fetchImage(ServerCenter.ReceiveImageDelegate sender, String urlStr, int tag)
	{
		
		int count = _taskArray.size();
		for(int i = 0; i < count; i++)
		{
			DownloadTask task = _taskArray.elementAt(i);
			if(task.urlStr.compareTo(urlStr) == 0)
			{
				task.cancel(true);
				_taskArray.remove(i);
				break;
			}
		}
		
		Bitmap bitmap = getImageFromDocument(urlStr);
		if(bitmap != null)
		{
			delegate.oneImageFetched();
			sender.receiveImage(bitmap, urlStr, true, tag);
		}
		else
		{
			DownloadTask task = new DownloadTask();
			task.initDownloadTask(urlStr, sender, this, tag);
			_taskArray.addElement(task);
			taskStart();
		}
	}
	
	/**
	 * Reached from the head's onPostExecute after its own receiver already has the result.
	 */
	protected void downloadFinished(DownloadTask task)
	{
		delegate.oneImageFetched();
		Bitmap bitmap = null;
		if(task.myBitmap != null)
		{
			bitmap = Bitmap.createBitmap(task.myBitmap);
			saveImage(bitmap, task.urlStr);
		}
		
		// hand the result to queued tasks waiting for the same URL
		for(int i = 1; i < _taskArray.size(); i++)
		{
			DownloadTask searchTask = _taskArray.elementAt(i);
			if(searchTask.urlStr.compareTo(task.urlStr) == 0)
			{
				searchTask.cancel(true);
				if(bitmap != null)
					searchTask.receiver.receiveImage(bitmap, task.urlStr, false, searchTask.tag);
				_taskArray.remove(i--);
			}
		}
		_taskArray.remove(0);
		taskStart();
	}
	
	private Bitmap getImageFromDocument(String urlStr)
	{
		Bitmap retBitmap = null;
		
		try
		{
			String imageName = urlStr.replaceAll("/", "_");
			File file = new File(context.getFilesDir(), imageName);
			if(file.exists())
			{
				retBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		catch(Exception e)
		{
			Log.d("DEBUG_TAG", "Exception catched here: "+e.toString());
		}
		return retBitmap;
	}
	
	/**
	 * Writes JPEG at quality 100 over any existing file of the same name; failures are only
	 * logged.
	 */
	private void saveImage(Bitmap bitmap, String urlStr)
	{
		try
		{
			String imageName = urlStr.replaceAll("/", "_");
			File file = new File(context.getFilesDir(), imageName);
			FileOutputStream fos = new FileOutputStream(file);
	          
	           bitmap.compress(Bitmap.CompressFormat.JPEG , 100, fos);
	           fos.flush();
	           fos.close();
		}
		catch(Exception e)
		{
			Log.d("DEBUG_TAG", "Exception catched here: "+e.toString());
		}
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, Bitmap>
	{
		/**
		 * Bytes expected, from Content-Length or from the buffered body size.
		 */
		protected int totalSize;
		/**
		 * Bytes read so far; drives the progress percentage.
		 */
		protected int currentSize;
		protected Bitmap myBitmap;
		protected String urlStr;
		protected ServerCenter.ReceiveImageDelegate receiver;
		private ImageHandler parent;
		protected int tag;
		
		protected void initDownloadTask(String urlStr, ServerCenter.ReceiveImageDelegate receiver, ImageHandler parent, int tag)
		{
			this.urlStr = urlStr;
			this.receiver = receiver;
			totalSize = 0;
			currentSize = 0;
			this.parent = parent;
			this.tag = tag;
		}
		
		/**
		 * Cancellation is checked between reads, and the decode uses inSampleSize 2, so a 1000x800
		 * image comes back as 500x400. Any exception yields null.
		 */
		@Override
		protected Bitmap doInBackground(String... urlStr) {

			HttpURLConnection connection = null;
			try 
			{
				URL url = new URL(urlStr[0]);
		        connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.connect();
		        
		        String contentLength = connection.getHeaderField("Content-Length");
		        InputStream input = connection.getInputStream();
		        if(contentLength == null)
		        {
		        	// no length given (chunked transfer): read it all first
		        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		        	byte chunk[] = new byte[200];
		        	// Stops when read returns 0 or -1, leaving the whole body in memory.
		        	for(int readSize; (readSize = input.read(chunk)) > 0; )
		        		buffer.write(chunk, 0, readSize);
		        	input = new ByteArrayInputStream(buffer.toByteArray());
		        	contentLength = String.valueOf(buffer.size());
		        }
		        totalSize = Integer.parseInt(contentLength);
		        byte contentBytes[] = new byte[totalSize];
				
		        while(currentSize < totalSize)
		        {
		        	if(this.isCancelled())
		        		return null;
		        	
		        	int readSize = 0;
		        	
		        	// Reads at most 200 bytes per step, so 450 bytes take 200, 200, then 50.
		        	if(totalSize - currentSize >= 200)
		        	{
			        	readSize = input.read(contentBytes, currentSize, 200);
			        	currentSize += readSize;
		        	}
		        	else
		        	{
		        		readSize = input.read(contentBytes, currentSize, totalSize-currentSize);
			        	currentSize += readSize;
		        	}
			        	
		        	publishProgress(currentSize);
		        }
		        
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inSampleSize = 2;
				
				myBitmap = BitmapFactory.decodeByteArray(contentBytes, 0, totalSize, options);
				 // A cancel that arrives during decoding still yields null.
				 if(this.isCancelled())
					 myBitmap = null;
			} 
			catch (Exception e) {
				Log.d("DEBUG_TAG", "Exception catched: "+e.toString());
				myBitmap = null;
			}
			finally {
				if(connection != null)
					connection.disconnect();
			}
			return myBitmap;
		}
		
		protected void onProgressUpdate(Integer... progress)
		{
			// Percentage of the body read, e.g. 300 of 1200 bytes gives 25. This is only published
			// from inside the read loop, where totalSize is above zero.
			int fetchProgress = progress[0] * 100 / totalSize;
			receiver.updateProgress(fetchProgress, urlStr, tag);
		}
		
		/**
		 * result may be null after a failure or cancel. The receiver still gets it, and the queue
		 * still advances.
		 */
		protected void onPostExecute(Bitmap result)
		{
			receiver.receiveImage(result, urlStr, false, tag);
			parent.downloadFinished(this);
		}
	}
}
