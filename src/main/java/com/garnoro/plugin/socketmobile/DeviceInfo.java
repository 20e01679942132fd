package com.garnoro.plugin.socketmobile;

/**
 * A scanner that ScanAPI reported: its ScanAPI device handle and the name it gave when asked.
 */
public class DeviceInfo
{
    private final String _device;
    private String _name = "";

    public DeviceInfo(String device)
    {
        this._device = device;
    }

    public String getDevice()
    {
        return _device;
    }

    synchronized public String getName()
    {
        return _name;
    }

    synchronized public void setName(String name)
    {
        _name = name;
    }
}
