/*
 * Package-private callback with a single run method that takes a ScanAPI scan object.
 */
package com.garnoro.plugin.socketmobile;

import com.SocketMobile.ScanAPI.ISktScanObject;

interface ICommandContextCallback {
    void run(ISktScanObject scanObject);
}
