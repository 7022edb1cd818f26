/*
 * Adapts a DVRVideoReader to the tunnel interface. Start opens a reader on the stored host at port
 * 8088 and registers this object as its listener. The reader's dataReceived and statusChanged
 * calls are then forwarded to the bound video callback as raw data and errors on channel 0. Data
 * that arrives before BindVideoCallback is dropped. Audio binding is accepted but ignored.
 */
package com.torsavio.cloud;

import tw.com.marssemi.dvr.DVRVideoListener;
import tw.com.marssemi.dvr.DVRVideoReader;

public class WifiAPTunnel extends AbstractObject.ITunnel implements DVRVideoListener{
	public WifiAPTunnel(final String host){
		this.host = host;
		this.initialize();
	}
	private void initialize() {
	}
	private String host = "";
	private DVRVideoReader reader = null;
	private AbstractObject.IVideoDataCallback videoCallback  = null;
	private void deliverRawData(final int isIFrame, final Object data, final int dataLen, final long timestamp){
		try{			
			if(this.videoCallback != null && dataLen > 0){
				videoCallback.OnRawData(0, isIFrame, data, dataLen, timestamp);							
			}
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback){
		return true;
	}
	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback){		
		this.videoCallback = callback;
		return true;
	}
	@Override
	public Object GetBindingObject(){
		return null;
	}
	@Override
	public boolean IsAlive(){				
		// Reports only that Start created a reader and Stop has not yet cleared it; the connection
		// itself is not checked.
		return (this.reader != null);
	}
	private void reportError(final int err_code, final String msg){
		try{
			if(this.videoCallback != null){
				this.videoCallback.OnError(0, err_code, msg);
			}
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}				
	}
	@Override
	public boolean Start(){
		try{
			this.reader = new DVRVideoReader(this.host, 8088);
			this.reader.setDVRVideoListener(this);
			this.reader.start();
			
			return true;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			Tools.Log_2.Print(4, "WifiAPTunnel Start fail ~");
		}
		return false;
	}
	@Override
	public boolean Stop(){
		try{		
			if(this.reader != null){
				this.reader.stop();
			}
			// If reader.stop throws, this line is skipped, so the reader stays set, IsAlive keeps
			// returning true and Stop returns false.
			this.reader = null;
			
			return true;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}
	@Override
	public void dataReceived(byte[] stream) {
		try{						
			// Each stream array is delivered whole as a non-I-frame with timestamp 0;
			// deliverRawData drops a zero-length array, and a null array throws here and is
			// logged.
			deliverRawData(0, stream, stream.length, 0);										
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	@Override
	public void statusChanged(int status_code) {
		if(this.videoCallback != null){						
			// Status changes reuse the error callback, carrying the status code with an empty
			// message.
			videoCallback.OnError(0, status_code, "");//channel index reference to 0
		}
	}
}
