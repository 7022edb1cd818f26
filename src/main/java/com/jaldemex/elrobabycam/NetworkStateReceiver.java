/*
 * Reacts to connectivity broadcasts: it resets every camera when the connected network type
 * changes and closes every camera when no network is connected, both only while _IsActive is true.
 * It first waits on the P2P library with a 1000 argument. It returns early unless a running
 * process name contains the app's package name. The last seen mobile and Wi-Fi state is kept in
 * static fields, so each broadcast is compared with the previous one.
 */
package com.jaldemex.elrobabycam;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver
{
	private static boolean _IsWifiConnected;
	private static boolean _IsMobileConnected;
	
	public static boolean _IsActive=true;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			P2PTunnel.WaitForP2PLibReady(1000);
			boolean isActive=false;

			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
		
			// Only react while this app's process is running
			for(int i = 0; i<procList.size(); i++)
			{
				// contains also matches secondary processes, such as one whose name adds a ':'
				// suffix to the package name.
				if(procList.get(i).processName.contains(context.getPackageName())) isActive=true;
			}
			
			if(!isActive) return;
			
			Tools.Log_2.Print(3, "Network status changing ...");
			NetworkInfo info = Tools.IsNetworkAvailable(context);
			if (intent != null && info!=null && info.isConnected()) {
				Tools.Log_2.Print(3, "Network "+info.getTypeName() + " is connected");

				//**********************************************************************************
				// Did network status changes ?
				boolean isMobileConnected=false;
				boolean isWifiConnected=false;
				isMobileConnected=(info.getType() == ConnectivityManager.TYPE_MOBILE);
				isWifiConnected=(info.getType() == ConnectivityManager.TYPE_WIFI);
				//**********************************************************************************
				if(_IsMobileConnected==isMobileConnected && _IsWifiConnected==isWifiConnected) return;
				_IsMobileConnected=isMobileConnected;
				_IsWifiConnected=isWifiConnected;
				
				// Reset exist connection
				if(_IsActive) DeviceListActivity.ResetAllCamera();
			}
			else
			{
				_IsMobileConnected=false;
				_IsWifiConnected=false;
				Tools.Log_2.Print(3, "No any network is available");
				
				if(_IsActive) DeviceListActivity.CloseAllCamera();
					
			}
			
		}
		catch ( Exception ee )
		{
			Tools.ExceptionMsgPrintOut(ee, new Object() {}.getClass());
		}
	}

}
