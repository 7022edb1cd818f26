package com.jaldemex.elrobabycam;

/**
 * Holds only a reference to its owning DeviceListAdapter and defines no behaviour.
 */
class DeviceListActivity$DeviceListAdapter$3 {
   final DeviceListActivity.DeviceListAdapter this$1;

   DeviceListActivity$DeviceListAdapter$3(DeviceListActivity.DeviceListAdapter this$1) {
      this.this$1 = this$1;
   }
}
