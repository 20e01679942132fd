/*
 * Drives ScanAPI through one lifecycle. open creates the API, and once ScanAPIInitialization
 * reports success, consume loops inside that callback, passing each scan object to
 * handleScanObject until a terminate message arrives or a wait fails. Arriving scanners are kept
 * in _devices, and each gets a name request queued in _commands. Only the head of that queue is
 * ever out at ScanAPI; the matching get-complete removes it, runs its callback and lets
 * sendNextCommand send the next. Shared state is guarded by synchronized (this), and notification
 * calls are made outside those blocks.
 */
package com.garnoro.plugin.socketmobile;

import com.SocketMobile.ScanAPI.ISktScanApi;
import com.SocketMobile.ScanAPI.ISktScanDecodedData;
import com.SocketMobile.ScanAPI.ISktScanObject;
import com.SocketMobile.ScanAPI.SktScanApiFactory;
import com.SocketMobile.ScanAPI.SktScanErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Opens ScanAPI with ScanAPIInitialization, then reads its scan objects on that worker thread and
 * hands them to the notification until ScanAPI terminates. Commands to the scanners wait in a list
 * and are sent one at a time; each completes through its ICommandContextCallback.
 */
public class ScanApiHelper
{
    public interface ScanApiHelperNotification
    {
        void onDeviceArrival(long result, DeviceInfo dev);

        void onDeviceRemoval(DeviceInfo dev);

        void onError(long result);

        void onDecodedData(DeviceInfo device, ISktScanDecodedData decodedData);

        void onScanApiInitializeComplete(long result);

        void onScanApiTerminated();

        void onErrorRetrievingScanObject(long result);
    }

    /**
     * Each wait returns after at most this long; a timeout passes the success check and only skips
     * handling, so the loop keeps polling.
     */
    private static final long kWaitTimeoutInMilliseconds = 200;

    /**
     * Must be set before open, since the callbacks call it directly.
     */
    private ScanApiHelperNotification _notification = null;
    private ISktScanApi _scanApi = null;
    /**
     * Known scanners by ScanAPI device handle; filled on arrival, emptied on removal and on
     * terminate.
     */
    private final Map<String, DeviceInfo> _devices = new HashMap<String, DeviceInfo>();
    /**
     * Pending name requests in arrival order; the entry at index 0 is the one already sent or the
     * next to send.
     */
    private final List<CommandContext> _commands = new ArrayList<CommandContext>();

    public void setNotification(ScanApiHelperNotification notification)
    {
        this._notification = notification;
    }

    public void open()
    {
        final ISktScanApi scanApi = SktScanApiFactory.createScanApi();
        _scanApi = scanApi;
        new ScanAPIInitialization(scanApi, new ScanAPIInitialization.ICallback()
        {
            @Override
            public void completed(long res)
            {
                Debug.MSG(Debug.kLevelTrace, "ScanAPI open returned " + res);
                // Reported on every outcome; only success starts consume, which then keeps this
                // thread until ScanAPI terminates or a wait fails.
                _notification.onScanApiInitializeComplete(res);
                if (SktScanErrors.SKTSUCCESS(res))
                    consume(scanApi);
            }
        }).start();
    }

    /**
     * Ends ScanAPI; its termination comes back as a scan object and is reported then.
     */
    public void close()
    {
        if (_scanApi != null)
            _scanApi.Abort();
    }

    /**
     * Drops the pending commands of a device, or all of them when device is null.
     */
    public void removeCommands(DeviceInfo device)
    {
        synchronized (this)
        {
            Iterator<CommandContext> commands = _commands.iterator();
            while (commands.hasNext())
            {
                CommandContext command = commands.next();
                if (device == null || command.device == device)
                    commands.remove();
            }
        }
        // If the removed entries included the head, the next remaining command can now go out.
        sendNextCommand();
    }

    private void consume(ISktScanApi scanApi)
    {
        ISktScanObject[] scanObject = new ISktScanObject[1];
        boolean terminated = false;
        while (!terminated)
        {
            long result = scanApi.WaitForScanObject(scanObject, kWaitTimeoutInMilliseconds);
            if (!SktScanErrors.SKTSUCCESS(result))
            {
                Debug.MSG(Debug.kLevelError, "Unable to retrieve a scan object: " + result);
                _notification.onErrorRetrievingScanObject(result);
                // A failed wait ends the loop without closing ScanAPI or clearing the devices.
                return;
            }
            if (result != SktScanErrors.ESKT_WAITTIMEOUT)
                terminated = handleScanObject(scanApi, scanObject[0]);
        }
    }

    /**
     * @return true when ScanAPI has terminated.
     */
    private boolean handleScanObject(ISktScanApi scanApi, ISktScanObject scanObject)
    {
        long result = scanObject.getResult();
        final DeviceInfo device;
        synchronized (this)
        {
            // An arrival creates the DeviceInfo; any other message looks up the handle and gets
            // null for a device that is not known.
            device = scanObject.getMsgId() == ISktScanObject.kMsgIdDeviceArrival
                    ? new DeviceInfo(scanObject.getDevice()) : _devices.get(scanObject.getDevice());
        }
        switch (scanObject.getMsgId())
        {
        case ISktScanObject.kMsgIdDeviceArrival:
            synchronized (this)
            {
                _devices.put(device.getDevice(), device);
                // Queues the name request; its callback stores the returned name on success and
                // otherwise reports the error.
                _commands.add(new CommandContext(device, new ICommandContextCallback()
                {
                    @Override
                    public void run(ISktScanObject scanObject)
                    {
                        if (SktScanErrors.SKTSUCCESS(scanObject.getResult()))
                            device.setName(scanObject.getValue());
                        else
                            _notification.onError(scanObject.getResult());
                    }
                }));
            }
            _notification.onDeviceArrival(result, device);
            sendNextCommand();
            break;
        case ISktScanObject.kMsgIdDeviceRemoval:
            if (device == null) // its arrival went to an API that has terminated since
                break;
            synchronized (this)
            {
                _devices.remove(scanObject.getDevice());
            }
            // Drops this device's queued requests, which also sends the next request if the
            // removed one was at the head.
            removeCommands(device);
            Debug.MSG(Debug.kLevelTrace, "Removal of " + device.getName());
            _notification.onDeviceRemoval(device);
            break;
        case ISktScanObject.kMsgIdDecodedData:
            if (SktScanErrors.SKTSUCCESS(result))
                _notification.onDecodedData(device, scanObject.getDecodedData());
            else
                _notification.onError(result);
            break;
        case ISktScanObject.kMsgIdGetComplete:
            CommandContext command = null;
            synchronized (this)
            {
                // Completes only the head command, and only if it was sent and is for the same
                // device; any other get-complete is ignored.
                if (!_commands.isEmpty() && _commands.get(0).sent
                        && _commands.get(0).device.getDevice().equals(scanObject.getDevice()))
                    command = _commands.remove(0);
            }
            if (command != null)
                command.callback.run(scanObject);
            sendNextCommand();
            break;
        case ISktScanObject.kMsgIdTerminate:
            // Closes ScanAPI before the devices are cleared and every pending command is dropped.
            scanApi.Close();
            synchronized (this)
            {
                _devices.clear();
            }
            removeCommands(null);
            _notification.onScanApiTerminated();
            return true;
        }
        return false;
    }

    /**
     * Sends the first pending command unless it is already out; the only command asks for the name.
     */
    private void sendNextCommand()
    {
        long result;
        synchronized (this)
        {
            // At most one command is out at a time, so a head that has been sent holds back the
            // rest.
            if (_commands.isEmpty() || _commands.get(0).sent)
                return;
            result = _scanApi.GetName(_commands.get(0).device.getDevice());
            if (SktScanErrors.SKTSUCCESS(result))
            {
                _commands.get(0).sent = true;
                return;
            }
            // A request ScanAPI refuses is dropped and reported outside the lock, and the
            // recursive call then tries the next one.
            _commands.remove(0);
        }
        _notification.onError(result);
        sendNextCommand();
    }

    private static class CommandContext
    {
        final DeviceInfo device;
        final ICommandContextCallback callback;
        /**
         * Set once GetName has been accepted for this entry; a get-complete matches only a head
         * that has been sent.
         */
        boolean sent = false;

        CommandContext(DeviceInfo device, ICommandContextCallback callback)
        {
            this.device = device;
            this.callback = callback;
        }
    }
}
