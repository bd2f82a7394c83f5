/*
 * Connects native calls to HTTP transfers. Each download, upload or string post builds a new
 * HttpTransfer from the shared activity and settings and lists it in pendingRequests while the
 * transfer call runs. When the call returns, the transfer is taken off the list and its result
 * string is passed back. Progress from every transfer goes to the one listener given at
 * construction. JNI_HTTPCancel works only on transfers whose call is still in progress, so it has
 * to come from another thread or from inside a progress callback.
 */
package com.calvitec.common;

import android.app.Activity;

import java.util.Enumeration;
import java.util.Vector;

public class AndroidInternetInterface
{
	private Activity activity = null;
	private ProgressListener callback = null;
	private InternetSettings settings = null;
	
	/**
	 * Vector's methods are synchronized, which lets cancel scan the list while transfer calls on
	 * other threads add and remove entries.
	 */
	private Vector pendingRequests;
	
	public AndroidInternetInterface( Activity activity, ProgressListener observer, InternetSettings settings )
	{
		this.activity = activity;
		this.callback = observer;
		this.settings = settings;
		
		pendingRequests = new Vector();
	}
	
	public void JNI_HTTPCancel(int monitorId)
	{
		// Every matching entry is cancelled, not just the first, because several transfers can
		// carry the same monitor id. An id with no pending transfer does nothing.
		Enumeration e = pendingRequests.elements();
		
		while ( e.hasMoreElements() )
		{
			HttpTransfer transfer = (HttpTransfer) e.nextElement();
			
			if ( transfer.monitor == monitorId )
			{
				transfer.cancel();
			}
		}
	}
	

	/**
	 * Downloads the specified file via HTTP protocol. Progress is notified through the
	 * listener given at construction.
	 * @param serverUrl The URL of the root folder in the server where this file should be downloaded.
	 * @param port The server port. Standard value for creating an HTTP connection is 80.
	 * @param remoteFile The name of the remote file to download.
	 * @param localFile The name of the local file which will be written
	 * 					using the content downloaded from the server.
	 * @param userName User name to use for the Basic authentication.
	 * @param password Password to use for the Basic authentication.
	 * @return A String describing the download result.
	 */
	public String JNI_HTTPDownloadCallBack( String serverUrl, int port, String remoteFile,
			String localFile, String userName, String password,
			long startOffset, int bufferSize, int monitorId )
	{
		HttpTransfer ht = new HttpTransfer( activity, settings );
		// The transfer is listed before it starts, so a cancel that arrives mid-download can find
		// it.
		pendingRequests.add(ht);
		// The remote file is fetched from serverUrl on the given port into localFile; the
		// credentials, start offset and buffer size have no counterpart in HttpTransfer.
		android.net.Uri root = android.net.Uri.parse(serverUrl);
		String url = root.buildUpon().encodedAuthority(root.getHost() + ":" + port).appendEncodedPath(remoteFile).toString();
		String result = ht.downloadFile(callback, url, 1, localFile, remoteFile, "", "", monitorId, 0);
		// Removed once downloadFile returns, whatever the result string says.
		pendingRequests.remove(ht);
		return result;
	}
	
	
	/**
	 * Uploads the specified file via HTTP protocol.
	 * Progress is notified through the listener given at construction.
	 * @param serverUrl The URL of the server.
	 * @param localFile The name of the local file which will be uploaded to the server.
	 * @param userName User name to use for the Basic authentication.
	 * @param password Password to use for the Basic authentication.
	 * @return A String describing the upload result.
	 */
	public String JNI_HTTPFileUploadCallBack( String serverUrl, String localFile,
			String userName, String password, int monitorId )
	{
		HttpTransfer ht = new HttpTransfer( activity, settings );
		// Same add, run, remove sequence as the download, so JNI_HTTPCancel can reach an upload in
		// progress.
		pendingRequests.add(ht);
		String result = ht.uploadFile(callback, serverUrl, localFile, userName, password, monitorId);
		pendingRequests.remove(ht);
		return result;
	}
	
	public String JNI_PostHTTPStrCallBack( String serverUrl, String str, int monitorId )
	{
		HttpTransfer ht = new HttpTransfer( activity, settings );
		// A string post is cancellable by monitorId in the same way as file transfers.
		pendingRequests.add(ht);
		String result = ht.postHttpString(callback, serverUrl, str, monitorId);
		pendingRequests.remove(ht);
		return result;
	}
}
