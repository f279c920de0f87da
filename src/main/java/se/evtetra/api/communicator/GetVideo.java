/*
 * Wraps the listener-based video request in a FutureTask run on the shared executor, so a caller
 * can block on get() for the Video while the listener is still notified. When the first request
 * fails with a DatedHttpException cause, the task makes one more request dated with the server's
 * time and waits for that instead.
 */
package se.evtetra.api.communicator;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import se.evtetra.api.exception.DatedHttpException;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Video;

public class GetVideo
{
	public static Future<Video> getVideo(final Context context, final long videoId, final ResponseListener<Video> listener)
	{
		FutureTask<Video> ft = new FutureTask<Video>(new Callable<Video>()
		{

			@Override
			public Video call() throws Exception
			{
				Future<Video> fut = Communicator.getVideo(context, videoId, new ResponseListener<Video>()
				{
					ResponseListener<Video> mListener = listener; 
					@Override
					public void onResponse(RequestFuture<?> request,
							Video response)
					{
						if(listener != null)
							listener.onResponse(request, response);
					}

					@Override
					public void onError(RequestFuture<?> request, Throwable cause)
					{
						// A rejected timestamp is retried below, and the retry answers the listener
						if(listener != null && !(cause instanceof DatedHttpException))
							listener.onError(request, cause);
					}
				});
				Video video = null;
				try
				{
					// Blocks the executor thread until the first request finishes; a failure
					// arrives as an exception whose cause is inspected below.
					video = fut.get();
				}
				catch(Exception ex)
				{
					// Retry once with the server's date when the request timestamp was rejected
					if(ex.getCause() instanceof DatedHttpException)
					{
						DatedHttpException dex = (DatedHttpException)ex.getCause();
						Date date = dex.getDate();
						final Future<Video> futRetry = Communicator.getVideo(context, videoId, listener, date.getTime(), false);
						
						try
						{
							video = futRetry.get();
						}
						catch(Exception ex2)
						{
							// A failure of the retry is rethrown with the retry's exception as its
							// cause, so it reaches callers of ft.get().
							throw new Exception("", ex2);
						}
					}					
					else
						throw ex;
				}
				
				return video;
			}
		});
		// The task is handed to the executor before returning, so the returned future is already
		// running or queued.
		Communicator.Config.EXECUTOR.execute(ft);
		return ft;
	}
}
