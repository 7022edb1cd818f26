/*
 * Keeps a final reference to the DeviceListAdapter given to its constructor, and nothing more.
 */
package com.jaldemex.elrobabycam;

class DeviceListActivity$DeviceListAdapter$3 {
   final DeviceListActivity.DeviceListAdapter deviceListAdapter;

   DeviceListActivity$DeviceListAdapter$3(DeviceListActivity.DeviceListAdapter adapter) {
      this.deviceListAdapter = adapter;
   }
}
