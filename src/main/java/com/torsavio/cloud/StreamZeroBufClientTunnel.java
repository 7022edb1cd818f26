package com.torsavio.cloud;

import android.app.Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/*
 * Receives H264 stream data via TCP connection and delivers each frame to the video callback
 */

public class StreamZeroBufClientTunnel extends AbstractObject.ITunnel{	
	/**
	 * Only stores the endpoint; nothing connects until Start runs. The host and port field
	 * defaults are overwritten here.
	 */
	public StreamZeroBufClientTunnel(Activity activity, String server_ip, int server_port){
		try{
			this.activity = activity;
			this.host = server_ip;
			this.port = server_port;
			Tools.Log_2.Print(2, "Set Server TCP Host : " + this.host + " / " + this.port);
		}		
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}		
	private Activity activity = null;
	private volatile Socket socket = null;
	private int timeout = 30000;
	private String host = "stream-host.example";
	private int port = 31002;	
	private AbstractObject.IVideoDataCallback videoCallback  = null;
	private void deliverRawData(final int channel, final int isIFrame, final Object data, final int dataLen, final long timestamp){
		try{			
			if(this.videoCallback != null && dataLen > 0){
				videoCallback.OnRawData(channel, isIFrame, data, dataLen, timestamp);							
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
		Tools.Log_2.Print(2, "BindVideoCallback Success");
		return true;
	}
	@Override
	public Object GetBindingObject(){
		return null;
	}
	@Override
	public boolean IsAlive(){
		try{			
			// A null socket (before the receive thread has started, after Stop, or once its connect
			// failed or its stream ended) throws here and yields false.
			return this.socket.isConnected();
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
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
	public boolean SendCommand(int channel_id, String cmd){
		try{
			byte[] data = cmd.getBytes("UTF-8");	
			
			return SendCommand(channel_id,  data);
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}		
		return false;
	}
	@Override
	public boolean SendCommand(int channel_id, final byte[] data){
		try{
			if(this.socket != null && this.socket.isConnected()){				
				// Each call starts its own thread, so writes from back-to-back calls can reach the
				// socket in any order. True only means the thread was launched.
				new Thread(new Runnable(){//send on a separate thread
					@Override
					public void run() {
						try{
							OutputStream os = socket.getOutputStream();
							os.write(data);							
							os.flush();
						}
						catch(Exception ex){
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}						
					}					
				}).start();														
				return true;
			}
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}
	@Override
	public boolean Start(){
		try{						
			// The socket is assigned inside the thread, so it stays null until the thread runs. Start
			// returns true before any connection exists; a connect failure reaches the log and
			// frees the field for a later Start.
			if(this.socket == null){
				new Thread(new Runnable(){					
					@Override
					public void run() {
						// This thread's own socket; the field may hold a later Start's socket once it ends.
						final Socket socket = new Socket();
						StreamZeroBufClientTunnel.this.socket = socket;
						try{										
							SocketAddress sock_addr = new InetSocketAddress(host, port);								
							socket.connect(sock_addr);
							socket.setReceiveBufferSize(32768);											
							socket.setTcpNoDelay(true); 
				            socket.setPerformancePreferences(1000, 15, 512*1024);			            
							// 0x10 sets the IP low-delay type-of-service bit.
							socket.setTrafficClass(0x10);				
							int tmp_len = 0;								
							int last_idx = 0;								
							int front_len = 0;
							byte[] buffer = new byte[32768];
							// Holds one assembled unit: 16 reads of 32768 bytes, so 524288 bytes.
							// A longer unit overflows byteBuffer, and that exception ends this
							// thread.
							byte[] tmp_buf = new byte[buffer.length * 16];
							ByteBuffer byteBuffer = ByteBuffer.allocate(tmp_buf.length);
				            InputStream is = socket.getInputStream();
				            Tools.Log_2.Print(2, "Local TCP Host : " + Tools.GetLocalIPv4Address() + " / " + socket.getPort());										
							while(true){
								try{					
									tmp_len = is.read(buffer);
								}
								catch(Exception ex){
									// Read errors and end of stream both become -1, which ends
									// the loop.
									tmp_len = -1;
								}
								if(tmp_len > 0){																								
									last_idx = tmp_len;
									// last_idx becomes the position of the first 00 00 00 01 start
									// code in this read, or stays tmp_len if there is none. Only
									// that first start code splits units; later ones in the same
									// read stay inside the current unit.
									for(int i = 0; i < tmp_len - 4 && (last_idx == tmp_len); i++){//search H264 frame header
										if(buffer[i] == 0 && buffer[i+1] == 0 && buffer[i+2] == 0 && buffer[i+3] == 1){
											last_idx = i;																								
										}
									}
									
									// Bytes before the start code, or the whole read if there is
									// none, belong to the unit already being collected.
									if(last_idx > 0){								
										byteBuffer.put(buffer, 0, last_idx);
										front_len += last_idx;
									}							
																					
									if(front_len > 0 && (last_idx != tmp_len)){//full frame received, send, then clear		
										((Buffer) byteBuffer).flip();
										// The Buffer casts on flip and clear keep the calls bound
										// to Buffer's methods on older runtimes.
										byteBuffer.get(tmp_buf, 0, front_len);
																	
										// Bytes received before the stream's first start code fail
										// this check and are dropped.
										if(tmp_buf[0] == 0 && tmp_buf[1] == 0 && tmp_buf[2] == 0 && tmp_buf[3] == 1){
											// tmp_buf is reused for every unit, so the callback
											// must copy the data before it returns.
											dataReceived(0, tmp_buf, front_len);
										}
										((Buffer) byteBuffer).clear();
										front_len = 0;
									}								
									
									if(last_idx < tmp_len){
										// The start code and everything after it begin the next
										// unit.
										byteBuffer.put(buffer, last_idx, tmp_len - last_idx); 
										front_len += (tmp_len - last_idx);
									}	
								}
								else{
									break;
								}
							}                																						
						}
						catch(Exception ex){
							ex.printStackTrace();//connection reset exception may happen~~
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());								
						}			
						finally{
							// A failed connect or a lost stream releases the socket and frees the
							// field, so IsAlive reads false and a later Start connects again.
							try{
								socket.close();
							}
							catch(Exception ex){
								Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
							}
							if(StreamZeroBufClientTunnel.this.socket == socket) StreamZeroBufClientTunnel.this.socket = null;
						}
					}						
				}).start();								            								            								   								    
			}							
			return true;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}
	@Override
	public boolean Stop(){
		try{		
			if(this.socket != null){
				this.socket.close();
			}
			this.socket = null;			
			return true;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}		
	public void dataReceived(final int channel, final byte[] tmp_buf, final int actual_len) {
		try{						
			// Every unit goes out as a non-I-frame with timestamp 0.
			deliverRawData(channel, 0, tmp_buf, actual_len, 0);										
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}	
	public void statusChanged(final int status_code){
		// The status code is forwarded as an error code with an empty message.
		if(this.videoCallback != null){						
			videoCallback.OnError(0, status_code, "");//channel index reference to 0
		}
	}
}
