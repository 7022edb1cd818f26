/*
 * Keeps a process-wide list of P2P camera clients and finds them by list position or by the uid in
 * each client's tunnel information. Initial records the channel count that CreateCamera later
 * passes to new clients, waits for the P2P library and stops existing connections. CreateCamera
 * adds or reuses a client and connects it on a background thread. Lookups return either the client
 * or its P2PTunnel. Finish closes every client and then shuts the P2P library down.
 */
package com.torsavio.partial;

import android.app.Activity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.ArrayList;

import org.json.JSONArray;

public class CameraSet {
	private CameraSet(){}
	private final static CameraSet instance = new CameraSet();
	/**
	 * Set by Initial and passed to each client created afterwards; stays 1 if Initial is never
	 * called.
	 */
	private static int maxChannelCount = 1;
	public static final int _DefaultMaxChannelCount = 4;
	private static ArrayList<MetaClient.Client> clients = new ArrayList<MetaClient.Client>();
	private static final int defaultTimeout = 10000;
	public static void Clear(){
		try{			
			synchronized(clients){
				try {
					// If a Close throws, the loop stops there, and the remaining clients are
					// neither closed nor removed.
					for(int i=0; i<clients.size(); i++){
						clients.get(i).Close();
					}
					
					clients.clear();
				} 
				catch (Exception ex) {				
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}
			}									
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	public static boolean CreateCamera(final Activity activity, final String uid, final int channel_index, final String username, final String password){  
		try{			
			MetaClient.Client client = GetMetaClient(uid);	
			if(client == null){
				// A client is created only when no existing one reports this uid, so repeated
				// calls for one camera reuse its entry.
				client = MetaClient.CreateP2PClient(activity, uid, maxChannelCount, username, password, defaultTimeout, null);
				if(client != null){
					clients.add(client);
				}							
			}			
			// The connection attempt runs asynchronously, so a true result means only that a
			// client exists, not that it is connected.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						Tools.Log_2.Print(2, "ResetCamera ---------> " + uid);
						// The client is looked up again by uid; if creation failed, nothing is
						// found and the thread does nothing.
						MetaClient.Client client = GetMetaClient(uid);								
						if(client != null && !client.IsAlive()){
							final int max_conn_cnt = 1;
							// With max_conn_cnt at 1 the loop runs once. Channel 0 is never opened
							// here: only a nonzero channel_index calls OpenChannel after a
							// successful Start.
							for(int i=0; i<max_conn_cnt; i++){
								client.Start();
								if(client.IsAlive()){
									if(channel_index != 0){
										P2PTunnel tunnel = (P2PTunnel)client.GetTunnel();
										if(tunnel.OpenChannel(channel_index)){
											break;
										}
									}									
								}								
							}
						}																
					}
					catch(Exception ex){						
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}							
			}).start();
			
			if(client != null){
				return true;
			}
			else{
				return false;
			}		
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}
	public static void DeInitial(){
		try{
			P2PTunnel.StopAllConnection();
			P2PTunnel.DeInit();						
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	public static void Finish(){
		try{						
			synchronized(clients){
				try {
					// Clear takes the same clients lock again, which Java allows because monitors
					// are reentrant; clients are closed before the P2P library is released.
					Clear();
					DeInitial();
				} 
				catch (Exception ex) {				
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());				
				}
			}						
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	public static int GetClientSize() {
		try{
			return clients.size();
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return 0;
	}
	public static MetaClient.Client GetMetaClient(final int index){
		try{
			// An index outside the list, such as -1 or the size itself, returns null.
			if(index >= 0 && index < clients.size()){
				synchronized(clients){
					return clients.get(index);
				}
			}
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return null;
	}
	public static MetaClient.Client GetMetaClient(final String uid){//Use UID to find
		try{
			int index = findClientIndex(uid);
			if(index < 0){
				return null;
			}
			else{
				return clients.get(index);
			}
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return null;
	}
	public static P2PTunnel GetTunnel(final int index){
		try{						
			MetaClient.Client client = GetMetaClient(index);
			if(client != null){
				return (P2PTunnel)client.GetTunnel();
			}											
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return null;
	}
	public static P2PTunnel GetTunnel(final MetaClient.Client client){
		if(client != null){
			try{						
				synchronized(clients){							
					// A client whose tunnel is not a P2PTunnel makes this cast throw, which is
					// caught and gives null.
					return (P2PTunnel)client.GetTunnel();									
				}			 				
			}
			catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		return null;		
	}
	public static P2PTunnel GetTunnel(final String uid){//Use UID to find
		try{
			return GetTunnel(GetMetaClient(uid));						
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return null;
	}	
	public static void Initial(){
		try{
			// Uses mode 0, one channel per client and a 2000 ms wait for the P2P library.
			Initial(0, 1, 2000);
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	public static void Initial(final int p2p_mode, final int max_channel_cnt, final int init_wait_time_ms){
		try{
			maxChannelCount = max_channel_cnt;
			P2PTunnel.WaitForP2PLibReady(init_wait_time_ms, p2p_mode);
			P2PTunnel.StopAllConnection();						
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	public static void Remove(final String uid, final int channel_idx){
		try{
			int index = findClientIndex(uid);
			if(index >= 0){
				// Only the first client matching the uid is removed and closed; an unknown uid
				// changes nothing.
				MetaClient.Client client = clients.remove(index);
				client.Close();				
			}
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	public static JSONArray SearchByLan(final int timeout_ms){
		try{
			return P2PTunnel.SearchByLan(timeout_ms);
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}	
		return null;
	}
	private static int findClientIndex(final String uid){		
		try{	
			int index = -1;												
			// For any non-null uid this test passes; a null uid throws on length(), which is
			// caught and returns -1.
			if(uid.length() >= 0){
				synchronized(clients){
					for(int i=0; i<clients.size(); i++){
						MetaClient.Client  client = clients.get(i);
						if(client != null){
							P2PTunnel tunnel = (P2PTunnel)client.GetTunnel();
							// The first client whose tunnel information has a matching "uid" wins,
							// and clients without a tunnel are skipped.
							if(tunnel != null && tunnel.GetInformation().optString("uid", "").equals(uid)){
								index = i;
								break;
							}
						}						
					}				
				
					// A miss is logged only for a non-empty uid searched in a non-empty list.
					if(index < 0 && uid.length() > 0 && clients.size() > 0){
						Tools.Log_2.Print(3, "Found camera FAIL : " + uid);
					}						
				}					
			}
			
			return index;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		
		return -1;	
	}	
}
