package com.calvitec.common;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP transfer at a time per instance. The connection, url and monitor fields are
 * overwritten by each call, so two transfers at once on the same instance would share them.
 */
public final class HttpTransfer
{
	private String statusText;
	private long sizeHint;
	private volatile HttpURLConnection connection;
	private Activity activity;
	private long resumeOffset;
	private String partFilePath;
	private boolean paused;
	private boolean finished;
	private int errorCount;
	private volatile boolean cancelled;
	
	private InternetSettings settings = null; 

	/**
	 * monitor is only meaningful once a transfer has started, because each transfer method sets it
	 * from its own argument.
	 */
	public HttpTransfer(Activity activity, InternetSettings settings)
	{
		this.activity = activity;
		this.settings = settings; 		
		
		connection=null;
		url = null;
		monitor = 0;//will be updated later
		resumeOffset = 0;
		sizeHint = 1;
		statusText = "";
		partFilePath = "";
		paused = false;
		finished = false;
		errorCount = 0;
	}
	
	/**
	 * Perform http GET
	 * @param listener Progress callback; returning false cancels the transfer.
	 * @param url The url to get.
	 * @param afile Greater than 0 to save the response as a file.
	 * @param nom The file name when afile>0.
	 * @param fileName Only logged.
	 * @param contentType Only logged.
	 * @param userAgent The user-agent value. If empty not used
	 * @param monitor Id passed back to the progress callback
	 * @param msdelay Milliseconds to wait before returning
	 * @return The response string. If error the error string.
	 */
	public final String downloadFile (ProgressListener listener, String url, int afile, String nom, String fileName, String contentType, String userAgent, int monitor, int msdelay)
	{
		// This is a process-wide system property, so it turns off keep-alive for every
		// HttpURLConnection in the app, not just this one.
		System.setProperty("http.keepAlive", "false");
		if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPDownload() "+"urlString: "+ url);
    	if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"afile: "+ afile);
    	if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"nom: "+ nom);
    	if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"fileName: "+ fileName);
    	if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"contentType: "+ contentType);
    	if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"userAgent: "+ userAgent);
    	if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"monitor: "+ monitor);
		boolean ok = true;
		// rsp starts as the communication error and is only replaced on success. Any path that
		// breaks out of the transfer block early returns this code.
		String rsp = "COMERROR={K35}"; //Error code for communication problems
		if (settings.loggingEnabled) rsp=rsp+" D1";
		
		String displayName = "";
		if (afile>0) 
		{
		    // lastIndexOf gives -1 when there is no '/', so the whole name is used. For example,
		    // "a/b/c.gpx" gives "c.gpx", and "c.gpx" stays "c.gpx".
		    displayName = nom.substring(nom.lastIndexOf('/') + 1);
		}
		FileOutputStream fileOut = null;
		try
		{
		transfer:
		{
			int bytesRead=0;
			ByteArrayOutputStream responseBody = null;
			BufferedInputStream inStream = null;
			int totalBytesRead=0;
			long size = -1;
			String totalSizeStr="";
			// off is never changed, so every read fills the buffer from index 0.
			int off = 0;
			this.url = new URL(url);
			connection = (HttpURLConnection)this.url.openConnection();
			this.monitor = monitor;
			// Breaking out here leaves rsp as the initial error code.
			if (connection==null) break transfer;
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setRequestProperty("connection", "close");
			if (userAgent.length()>0) connection.setRequestProperty("User-Agent",userAgent);
			// A leftover .part file is resumed; the Range header has to be set before connecting.
			long leftover = (afile>0 && settings.traceEnabled) ? new File(nom+".part").length() : 0;
			if (leftover>0) connection.setRequestProperty("Range", "bytes="+leftover+"-");
			connection.connect();
			size = connection.getContentLength();
			// Only 200, or 206 after a Range request, is accepted. Every other status returns the
			// error code with the numeric status appended.
			int respCode = connection.getResponseCode();
			boolean partial = leftover>0 && respCode==HttpURLConnection.HTTP_PARTIAL;
			if (respCode!=HttpURLConnection.HTTP_OK && !partial)
			{
				rsp="COMERROR={K35} ";
				if (settings.loggingEnabled) rsp=rsp+"D2 ";
				rsp=rsp+respCode;
				break transfer;
			}
			//With traceEnabled the file is written to a ".part" file and renamed when complete
			byte buffer[]=new byte[8196];
		    if(afile>0){
		        if (settings.traceEnabled) 
		        {
		            File f = new File (nom);
		            // An existing complete file is removed first, so the renamed .part file can
		            // take its place when the download finishes.
		            if ( f.exists ()) f.delete();
		            partFilePath = nom+".part";
		            // The file is appended to only when a 206 sends the rest of it; a 200 sends the
		            // whole file, so the .part file starts again.
		            fileOut = new FileOutputStream (partFilePath,partial);
		            // For example, a 40960-byte leftover .part file gives resumeOffset 40960 and
		            // the header "bytes=40960-".
		            resumeOffset = fileOut.getChannel().position();
		            //Restoring download
		            if (resumeOffset>0) 
		            {
		                if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"Range: "+ resumeOffset);
		            }
		        }
		        else fileOut = new FileOutputStream (nom);
		        inStream = new BufferedInputStream (connection.getInputStream());
		        bytesRead=1;
		        ok = true;
		    }
		    else
		    {
		        fileOut = null;
		        inStream = new BufferedInputStream (connection.getInputStream());
		        responseBody = new ByteArrayOutputStream();
		        bytesRead=1;
		        ok = true;
		    }
		    // The loop ends at end of stream (-1), or when the callback returns false to cancel.
		    while ((bytesRead>=0) && ok)
		    {
					bytesRead = inStream.read (buffer, off, buffer.length-off);
					if (bytesRead>0)
					{
						totalBytesRead+=bytesRead;						
						if(afile>0) fileOut.write (buffer, off, bytesRead);
						else responseBody.write(buffer,off,bytesRead);
						if (size>0){ 
				        	// Integer division gives whole kilobytes. For example, 5000 read of
				        	// 20000 shows "4 / 19 kb.".
				        	totalSizeStr= totalBytesRead/1024+" / "+size/1024 +" kb.";
				        }
				        else{
				            totalSizeStr = totalBytesRead/1024+" kb.";
				        }
						// The size is passed as an int. It is -1 when the server sent no
						// Content-Length.
						ok = listener.updateMonitor(totalBytesRead, (int)size, totalSizeStr,displayName,this.monitor);
					}
			}
			inStream.close();
			if(afile>0){ 
			    fileOut.flush();
			    fileOut.close();
		        if (settings.traceEnabled && bytesRead<0 && !cancelled)
		        {
				    // The .part file is renamed only after the stream ends normally. An exception
				    // or a cancel skips this step, so the partial file stays for the next attempt.
				    new File (partFilePath).renameTo(new File(nom));
				    if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload() "+"File "+partFilePath+" .Renamed to:"+nom);
		        }
				rsp = "";
			}
			else 
			{
			    // An empty body leaves rsp as the error code instead of returning an empty string.
			    if (responseBody.size()>0) rsp= responseBody.toString();
			}
			if (settings.loggingEnabled) android.util.Log.v ("twonav","_________________HTTPDownload()"+" bytesReaded: "+ totalBytesRead);
		}
		}
		catch (java.net.MalformedURLException e){
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+"D4 "+afile+" ";
		} catch (java.net.ProtocolException e){
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+"D5 "+afile+" ";
		}catch (IOException e){
			if (afile>0){
				rsp="COMERROR={K35}";
				if (settings.loggingEnabled) rsp=rsp+" D6 "+afile+" "+nom;
			}
			else{
				rsp="COMERROR={K35}";
				if (settings.loggingEnabled) rsp=rsp+" D7 "+afile;
			}
		} catch (Throwable e){
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp="COMERROR={K35}  D8 "+afile;
		}
		finally{ 
		    if (connection!=null) connection.disconnect(); //Force DISCONNECT
		    connection = null;
		    // A failed read leaves the file open; closing it again after success does nothing.
		    try { if (fileOut!=null) fileOut.close(); } catch (IOException e) {}
		}
		// Cancellation by the callback or by cancel() overrides any other outcome, including a
		// success, with the M8 code.
		if (!ok || cancelled) rsp="COMERROR={M8}";
		//Wait msdelay milliseconds before returning
	    Object delayLock = new Object();
	    try {
				synchronized (delayLock) {
				        // wait(0) would wait forever, so no delay means none.
				        if (msdelay>0) delayLock.wait(msdelay);
				}
	    } catch (InterruptedException e) {
			// An interrupt only ends the delay early; the response is still returned.
			e.printStackTrace();
	    }
        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPDownload() }"+" Response ("+monitor+"):"+ rsp);
		return rsp;
	}
	 
	/**
     * Perform http POST
     * @param listener Progress callback; returning false cancels the transfer.
	 * @param url The url to post the data.
	 * @param post The post's data.
	 * @param monitor used to recognize who is cancelling
	 * @return The response.
	 */
	public final String postHttpString (ProgressListener listener, String url, String post, int monitor)
	{
	    if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() { url: "+ url);    
		System.setProperty("http.keepAlive", "false");
		String contentType = "multipart/form-data; boundary="+MULTI_PARTS_DELIM;
		String accept = "text/*,application/xhtml+xml";
		String acceptCharset = "ISO-8859-1,utf-8;q=0.7,*;q=0.7";
		String method = "POST";
		boolean ok = true;
		String rsp = "COMERROR={K35}"; //Error code for communication problems
		if (settings.loggingEnabled) rsp=rsp+" U1";
		try
		{
		transfer:
		{ //HTTP COnection
			DataOutputStream outStream;
			byte[] parameterBytes;
			byte[] footerBytes;
			int bytesRead=0;
			this.url = new URL(url);
			connection = (HttpURLConnection)this.url.openConnection();
			this.monitor = monitor;
			if (connection==null) break transfer;
			StringBuilder parameters= new StringBuilder();
			//To construct params string
		    String[] params= post.split("&");
		    if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "length: "+ params.length);
	        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "data: "+ post.length()+" "+post);
			// An empty post still splits into one empty token, so this guard is what keeps out a
			// part with an empty name.
			if (post.length()>0){
			    for (int i = 0;i< params.length; i++){
			        String[] token = params[i].split("=");
			        parameters.append("--").append(MULTI_PARTS_DELIM).append("\r\n").append("Content-Disposition: form-data; name=\"").append(token[0]).append("\"\r\n\r\n");
			        //If have value add it...
			        if (token.length>1) parameters.append(token[1]);
			        parameters.append("\r\n");
		            if (token.length>1) {if (settings.loggingEnabled) android.util.Log.v("twonav", "_________________POSTPostHTTPStr() "+ "param: "+ i+" "+token[0]+"="+token[1]);}
		            else {if (settings.loggingEnabled) android.util.Log.v("twonav", "_________________POSTPostHTTPStr() "+ "param: "+ i+" "+token[0]);}
			    }
			}
			parameterBytes = parameters.toString().getBytes();
			StringBuilder footer = new StringBuilder();
			// The closing boundary follows the last part.
			footer.append("--").append(MULTI_PARTS_DELIM).append("--\r\n");
			footerBytes = footer.toString().getBytes();
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "parameters: "+parameterBytes.length+" "+parameters.toString()+" "+parameters.length());
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "footer: "+footerBytes.length+" "+footer.toString());	
			//Not allow caching data
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("METHOD", method);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("Content-Accept", accept);
			connection.setRequestProperty( "Accept-Charset", acceptCharset);
			connection.setRequestProperty("Connection", "Close");
			connection.connect();//Connect
			//creating new dataoutputstream
			outStream = new DataOutputStream(connection.getOutputStream());
			//writing bytes to data outputstream
            outStream.write(parameterBytes);
            outStream.write(footerBytes);
            if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "Out writted");
            outStream.flush();
            if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "Out flushed");
			outStream.close();
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "Out closed");
			//Response
			int respCode = connection.getResponseCode();
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "response code "+respCode);
			if (respCode!=HttpURLConnection.HTTP_OK)
			{
				rsp="COMERROR={K35} ";
				if (settings.loggingEnabled) rsp=rsp+"U3 ";
				rsp=rsp+respCode+" "+connection.getResponseMessage();
				break transfer;
			}
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "response code ok ");
			long responseContentLength= connection.getContentLength(); 
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "responseContentLength "+responseContentLength);
			BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
			byte[] responseBuffer = new byte[8196];
			long responseTotalBytesRead = 0;
			bytesRead = 1;
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "start read ");
			// A negative Content-Length means the length is unknown, so reading continues until
			// end of stream.
			while ((responseTotalBytesRead<responseContentLength || responseContentLength<0) && (bytesRead>=0) && ok)
			{
				bytesRead = inStream.read(responseBuffer, 0, responseBuffer.length);
				if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+"reading "+responseTotalBytesRead+" "+
	        	"responseContentLength"+responseContentLength+"bytesRead"+bytesRead+"ok"+ok);
				if (bytesRead>0)
				{
					responseBody.write(responseBuffer, 0, bytesRead);
				}
				if (bytesRead>0) responseTotalBytesRead += bytesRead;
				ok = listener.updateMonitor
				(
				    (int)responseTotalBytesRead, 
				    0,
				    (int)(responseTotalBytesRead / 1024)+" kb.",
				    "",
				    this.monitor);
			}
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "bytesRead "+bytesRead);
			// The body is returned as-is even if it is short, such as after a timeout or when the
			// server sent an error body.
			if (responseBody.size()>0) rsp= responseBody.toString(); //Ok some data, but may be not all data when timeout, or error from server
			else rsp="";
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() "+ "finish "+responseBody.size());
		}
		}
		catch (java.net.MalformedURLException e)
		{
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U4 ";
		}
		catch (java.net.ProtocolException e)
		{
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U5 ";
		}
		catch (IOException e)
		{
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U6 ";
		}
		catch (Throwable e)
		{
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U7 ";
		}
		finally
		{
		    if (connection!=null) connection.disconnect(); //Force disconnect
			connection = null;
		}
		if (!ok || cancelled) rsp="COMERROR={M8}";
		if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________POSTPostHTTPStr() } "+ rsp);
		return rsp;
	}
	 
	/**
      * Perform multipart http POST
      * @param listener Progress callback; returning false cancels the transfer.
      * @param url The url to post the data.
	 * @param file The file to send.
	 * @param formParams The post's data.
	 * @param fileProperty The property name to send the file.
	 * @param monitor used to recognize who is cancelling
	 * @return The response.
	 */
	public final String uploadFile (ProgressListener listener, String url, String file, String formParams, String fileProperty, int monitor)
	{
        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() { url: "+url+" file: "+file);    
		System.setProperty("http.keepAlive", "false");
		String rsp = "COMERROR={K35}"; //Error code for communication problems
		if (settings.loggingEnabled) rsp=rsp+" U1";
		// Only the last path segment is sent as the filename in the part header.
		String fileName = file.substring(file.lastIndexOf('/') + 1);
		boolean ok = true;
		FileInputStream fileStream = null;
		try
		{
		transfer:
		{
			this.url = new URL(url);
			connection = (HttpURLConnection)this.url.openConnection();
			this.monitor = monitor;
			if (connection==null) break transfer;
			StringBuilder parameters= new StringBuilder();
			parameters.append("\r\n");
			//To construct params string
		    String[] params= formParams.split("&");
		    if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "length: "+ params.length);
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "data: "+ formParams.length()+" "+formParams);
			if (formParams.length()>0){
			    for (int i = 0;i< params.length; i++){
			        String[] token = params[i].split("=");
			        // Every form parameter gets its own part opened by the boundary line. These
			        // parts come before the file part.
			        parameters.append("--").append(MULTI_PARTS_DELIM).append("\r\n").append("Content-Disposition: form-data; name=\"").append(token[0]).append("\"\r\n\r\n");
			        if (token.length>1) parameters.append(token[1]);
			        parameters.append("\r\n");
		            if (token.length>1) {if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "param: "+ i+" "+token[0]+"="+token[1]);}
		            else {if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "param: "+ i+" "+token[0]);}
			    }
			}
			//The file part header follows the form parameters
			parameters.append("--").append(MULTI_PARTS_DELIM).append("\r\n");
			parameters.append("Content-Disposition: form-data; ");
			parameters.append("name=\"").append(fileProperty).append("\"; ");
			parameters.append("filename=\"").append(fileName).append("\"\r\n");
			parameters.append("Content-Type: application/octet-stream\r\n\r\n");
			String prefixStr = parameters.toString();
			StringBuilder postfix = new StringBuilder();
			// The closing boundary adds "--" after the delimiter. With this 30-character delimiter
			// it is 4 + 30 + 4 = 38 bytes.
			postfix.append("\r\n--").append(MULTI_PARTS_DELIM).append("--\r\n");
			String postfixStr = postfix.toString();
			byte[] postfixBytes = postfixStr.getBytes();
			byte[] parameterBytes = prefixStr.getBytes();
			fileStream = new FileInputStream(file);
			long fileLength = fileStream.getChannel().size();
			// The body length must be known before sending. For example, a 300-byte prefix, the
			// 38-byte postfix and a 10000-byte file give 10338.
			long contentLength =  parameterBytes.length + postfixBytes.length + fileLength;
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "contentLength: "+
			contentLength+" paramenterBytes.length: "+parameterBytes.length+" footerBytes.length:"+postfixBytes.length+" fileLength: "+fileLength);	
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "parameters: \r\n"+prefixStr);	
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "footer: \r\n" +postfixStr);	
			//Not allow caching data
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Fixed-length mode requires exactly contentLength bytes to be written before the
			// response is read. The int cast limits uploads to under 2 GiB.
			connection.setFixedLengthStreamingMode((int)contentLength);
			connection.setRequestProperty("METHOD", "POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+MULTI_PARTS_DELIM);
			connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
			connection.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			connection.setRequestProperty("Content-Length", ""+contentLength );
			connection.setRequestProperty("Connection", "Close");
			connection.connect();//Connect
			//creating new dataoutputstream
			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
			//writing bytes to data outputstream
			outStream.write(parameterBytes);
			int bytesRead = 0;
	        byte[] buffer = new byte[8196];
	        int bufferSize=0;
	        long fileTotalBytesRead=0;
	        ok = true;
	        while((fileTotalBytesRead<fileLength) && ok){
	        	// Each read asks for at most the bytes reported as available, capped at the buffer
	        	// size.
	        	if (buffer.length>fileStream.available()) bufferSize = fileStream.available();
	        	else bufferSize = buffer.length;
		        bytesRead = fileStream.read(buffer, 0, bufferSize);
		        // Hitting end of file before fileLength bytes means the file shrank while being
		        // sent. This is reported through the IOException path.
		        if(bytesRead==-1) throw new IOException();
		        fileTotalBytesRead+=bytesRead;
		        outStream.write(buffer, 0, bytesRead);
		        ok = listener.updateMonitor
				(
				    (int)fileTotalBytesRead, (int)fileLength,
                        (int) (fileTotalBytesRead / 1024)+" / "+(int) (fileLength / 1024)+" kb.",
                        fileName,
		                this.monitor
				);
	        }
	        fileStream.close();
	        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+"File readed ");
	        // If a cancel stopped the loop early, the postfix is not sent, and the method returns
	        // a U2-style error, which the later cancel check turns into M8.
	        if (fileTotalBytesRead!=fileLength)
	        {
				rsp="COMERROR={K35} ";
				if (settings.loggingEnabled) rsp=rsp+"U2 ";
				rsp+=file;
				break transfer;
	        }
	        outStream.write(postfixBytes);
	        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "Out writted");
	        outStream.flush();
	        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "Out flushed "+outStream.size());
	        outStream.close();
	        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "Out closed");
			//Response
			int respCode = connection.getResponseCode();
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "response code "+respCode);
			if (respCode!=HttpURLConnection.HTTP_OK)
			{
				rsp="COMERROR={K35} ";
				if (settings.loggingEnabled) rsp=rsp+"U3 ";
				rsp=rsp+respCode+" "+connection.getResponseMessage();
				break transfer;
			}
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "response code ok ");
			int responseContentLength = connection.getContentLength();
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "responseContentLength "+responseContentLength);
			BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
			byte[] responseBuffer = new byte[8196];
			int responseTotalBytesRead = 0;
			bytesRead = 1;
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "start read ");
			// A negative Content-Length means the length is unknown, so reading continues until
			// end of stream.
			while ((responseTotalBytesRead<responseContentLength || responseContentLength<0) && (bytesRead>=0) && ok)
			{
				bytesRead = inStream.read(responseBuffer, 0, responseBuffer.length);
				if (bytesRead>0)
				{
					responseBody.write(responseBuffer, 0, bytesRead);
				}
				if (bytesRead>0) responseTotalBytesRead += bytesRead;
		        ok = listener.updateMonitor
				(
				    responseTotalBytesRead, (int)fileLength,
                        responseTotalBytesRead / 1024+" / "+(int) (fileLength / 1024)+" kb.",
                        fileName,
		                this.monitor
				);
			}
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "bytesRead "+bytesRead);
			// The body is returned as-is; an empty body gives an empty string.
			if (responseBody.size()>0) rsp= responseBody.toString(); //Ok some data, but may be no all data when timeout, or error from server
			else rsp="";
			if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() "+ "finish "+responseBody.size());
		}
		}
		catch (java.net.MalformedURLException e){
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U4 ";
		}
		catch (java.net.ProtocolException e){
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U5 ";
		}
		catch (IOException e){
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U6 "+file+" ";
		}
		catch (Throwable e){
			rsp="COMERROR={K35}";
			if (settings.loggingEnabled) rsp=rsp+" U7 ";
		}
		finally{
		    if (connection!=null) connection.disconnect();
			connection = null;
			// A failed connect or write leaves the file open; closing it again does nothing.
			try { if (fileStream!=null) fileStream.close(); } catch (IOException e) {}
		}
		if (!ok || cancelled) rsp="COMERROR={M8}";
		if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPFileUpload() } "+rsp);
		return rsp;
	}

	/**
	 * This can be called from another thread to drop the active connection. The blocked transfer
	 * then ends and returns the cancel code M8.
	 */
	public final void cancel(){
	    cancelled = true;
	    if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPCancel() { ");
        try{
            // Read once: the transfer thread may clear the field meanwhile.
            HttpURLConnection active = connection;
            if(active != null){
                active.disconnect();//ensure disconnected...
            }
        }catch(Throwable error){
            if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPCancel() exception ");
        }
        if (settings.loggingEnabled) android.util.Log.v ("twonav", "_________________HTTPCancel() }");
	}

	/**
	 * These fields are set again by every transfer call.
	 */
	public URL	url;
	public int	monitor;

	//Multipart boundary
	private static final String MULTI_PARTS_DELIM = "MULTI-PARTS-FORM-DATA-BOUNDARY";
}//HttpTransfer
