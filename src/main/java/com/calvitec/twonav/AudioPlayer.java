package com.calvitec.twonav;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays queued sounds one at a time on its own worker thread, blocking until each finishes.
 */
public final class AudioPlayer implements MediaPlayer.OnCompletionListener, Runnable
{
	LinkedBlockingQueue queue;
	AudioManager audioManager;
	boolean completed;
	AssetManager assets;
	SensorSettings config;
	Thread worker;
	
	public AudioPlayer(AssetManager assets, AudioManager audioManager, SensorSettings config)
	{
		this.config = config;
		this.assets = assets;
		this.audioManager = audioManager;
		queue = new LinkedBlockingQueue();
		worker = new Thread(this);
		completed = false;
		worker.start();
	}
	
	public final boolean enqueue(String path, int volume)
	{
		//normalize volume
		volume = (volume < 0) ? 0: volume;
		// Volume is clamped to 0..100; a 0 request is dropped but still reports true.
		volume = (volume > 100) ? 100: volume;
		
		if (config.loggingEnabled) Log.e("twonav", "_________________TwoNavAudioPlayer.ENQUEUE: "+path);
		if (volume > 0)
		{
			//do not insert the same sound twice
			// the last request still queued is the latest one added
			SoundRequest latest = null;
			for (Object queued : queue) latest = (SoundRequest) queued;
			if (latest != null && latest.path.equals(path))
			{
				if (config.loggingEnabled) Log.e("twonav", "_________________TwoNavAudioPlayer.ENQUEUE FALSE ");
				// Always returns true, whether queued, skipped or dropped.
				return true;
			}

			//place sound in queue
			SoundRequest request = new SoundRequest(this, path, volume);
			queue.add(request);
	
		}
		if (config.loggingEnabled) Log.e("twonav", "_________________TwoNavAudioPlayer.ENQUEUE TRUE ");
		return true;
	}
	
	@Override
	protected final void finalize()
	{
		// Interrupting the worker makes take() or wait() throw InterruptedException, which ends
		// run().
		if (worker != null)
			try { worker.interrupt(); }
			catch (SecurityException e)
			{
				if (config.loggingEnabled) Log.e("twonav", "_________________TwoNavAudioPlayer.finalize() Error: [" + e.getMessage() + "]");
			}
	}
	
	@Override
	public final void onCompletion(MediaPlayer player) 
	{
   		//set completed to true before we notify
		completed = true;
		if (config.loggingEnabled) Log.e("twonav", "_________________JNI_PlayMediaCallBack().COMPLETED");
		
		//allow next sound to be played
		synchronized(player) { player.notify(); }
		
		//release required resources
		player.release();
	}
	
	@Override
	public final void run() 
	{
		while (true)
		{
			try
			{
				//block execution till there is something to play
				SoundRequest request = (SoundRequest) queue.take();
	
				//set media volume per request, as a percentage of the stream's steps
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, request.volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
					
    			//play the sound
    			MediaPlayer mp = null;
    			try 
    			{
    				//test if sound is from asset or filesystem
    				int offset = request.path.indexOf("assets/");
    				
    				Log.e("twonav","_________________TwoNavAudioPlayer.SOUND ["+ request.path + "]"+ offset);
    				mp = new MediaPlayer();
    				
    				// Any path holding "assets/", at its start too, reads from assets.
    				if (offset >= 0)
    				{
	    				//get path from assets
	        			request.path = request.path.substring(request.path.indexOf("assets/")+7);
	        			// Asset sounds are looked up as .ogg even when requested as .wav.
	        			request.path = request.path.replace(".wav", ".ogg");
	        			
	    				AssetFileDescriptor soundFile = assets.openFd(request.path);
	    				mp.setDataSource(soundFile.getFileDescriptor(), soundFile.getStartOffset(), soundFile.getLength());
	    				soundFile.close();
	    			}
    				else
    				{
		    			//get a path from file system
		        		File soundFile = new File(request.path);
		        		FileInputStream fis = new FileInputStream(soundFile);
		        		mp.setDataSource(fis.getFD());
		        		fis.close();
			    	}
				 	
				 	//play the sound through the media player
				 	mp.prepare();
				 	mp.setOnCompletionListener(this);
				 	
				 	//set the media player volume
				 	float volume = request.volume / 100f;
				 	mp.setVolume(volume, volume);
				 	if (config.loggingEnabled) Log.e("twonav","_________________TwoNavAudioPlayer.PLAY : "+ request.path);
	
				 	//synchronize to give time to the completion listener
				 	synchronized(mp) 
				 	{ 
				 		//start playing
				 		completed = false;
				 		mp.start();
				 		
				 		//block till playback has completed
				 		while (!completed) mp.wait();
				 	}
				 	if (config.loggingEnabled) Log.e("twonav","_________________TwoNavAudioPlayer.RELEASED");
				 	
				 	
				} 
				catch (InterruptedException e)
				{
					throw e;
				}
				catch (Exception e) 
				{
					// Any playback failure releases the player and skips only this sound; the
					// worker goes on to the next request.
					if (mp != null) mp.release();
					if (config.loggingEnabled) Log.e("twonav","_________________TwoNavAudioPlayer.ERROR: [" + e.getMessage() + "]");
				}
			}
			catch (InterruptedException e)
			{
				if (config.loggingEnabled) Log.e("twonav", "_________________TwoNavAudioPlayer.run() Error: [" + e.getMessage() + "]");
				break;
			}
			
		}
	}
}
