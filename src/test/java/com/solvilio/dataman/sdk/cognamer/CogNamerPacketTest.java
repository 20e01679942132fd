/*
 * Round-trips CogNamer packets through createPacketBuffer and fromBytes, and checks that the
 * records come back with their types, order and values. It covers an IP assign packet with serial,
 * address, network settings and credentials, and a restart packet whose password is empty and
 * which has no OTP. A hello packet with device type, MAC, services and a long description feeds a
 * CogNamerDevice. Short or unrecognized datagrams must parse to null.
 */
package com.solvilio.dataman.sdk.cognamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IpAssignPacket;
import com.solvilio.dataman.sdk.cognamer.packets.RestartPacket;
import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.DescriptionRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.ServicesRecord;

import org.junit.Test;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

public class CogNamerPacketTest {

    /**
     * Pads the bytes with zeros to 1024 while passing the true length, so fromBytes must go by the
     * length and not by the array size.
     */
    private static CogNamerPacket roundTrip(CogNamerPacket packet) {
        byte[] bytes = packet.createPacketBuffer();
        return CogNamerPacket.fromBytes(Arrays.copyOf(bytes, 1024), bytes.length);
    }

    @Test
    public void packetsWithRecordsSurviveBytes() throws Exception {
        NetworkSettingsRecord.NetworkSettings settings = new NetworkSettingsRecord.NetworkSettings();
        settings.setDhcpBased(false);
        settings.setSubnetMask(InetAddress.getByName("255.255.255.0"));
        settings.setGateway(InetAddress.getByName("10.1.2.254"));
        settings.setDomain("plant".repeat(40)); // 200 characters: a length byte above 127
        CogNamerPacket p = roundTrip(new IpAssignPacket("SN-1".getBytes(), InetAddress.getByName("10.1.2.3"),
                settings, "admin", "Pa$s word-é9", "123456"));
        assertTrue(p instanceof IpAssignPacket);
        // An IP assign packet is expected to report command 4.
        assertEquals(4, p.getCommand());
        // The records come back in the order the constructor's arguments were given: serial,
        // address, settings, credentials.
        assertEquals("SN-1", ((SerialNumberRecord) p.getRecords().get(0)).getSerialNumber());
        assertEquals("10.1.2.3", ((IpAddressRecord) p.getRecords().get(1)).getAddress().getHostAddress());
        NetworkSettingsRecord.NetworkSettings got = ((NetworkSettingsRecord) p.getRecords().get(2)).getNetworkSettings();
        assertFalse(got.isDhcpBased());
        assertEquals("255.255.255.0", got.getSubnetMask().getHostAddress());
        assertEquals("10.1.2.254", got.getGateway().getHostAddress());
        assertEquals("plant".repeat(40), got.getDomain());
        CredentialsRecord c = (CredentialsRecord) p.getRecords().get(3);
        assertEquals("admin", c.getUsername());
        assertEquals("Pa$s word-é9", c.getPassword());
        assertEquals("123456", c.getOtp());
        // The credentials record's raw bytes must not contain the username as plain ISO-8859-1
        // text.
        assertFalse(new String(c.getData(), "ISO-8859-1").contains("admin"));

        // In a restart packet the credentials record is at index 1. An empty password comes back
        // as "", and the OTP, which was never given, comes back null.
        c = (CredentialsRecord) roundTrip(new RestartPacket("SN-1".getBytes(), "admin", "")).getRecords().get(1);
        assertEquals("", c.getPassword());
        assertNull(c.getOtp());

        HelloPacket hello = new HelloPacket();
        hello.getRecords().add(new DeviceTypeRecord(CogNamerDeviceType.DATAMAN_8600_ETHERNET));
        MacAddressRecord mac = new MacAddressRecord();
        mac.setData(new byte[] {0, (byte) 0xd0, 0x24, 0x0a, 0x1b, (byte) 0xfc});
        hello.getRecords().add(mac);
        hello.getRecords().add(new ServicesRecord(Collections.singletonMap("telnet", 23L)));
        char[] text = new char[600]; // more than 512 bytes of records
        Arrays.fill(text, 'x');
        hello.getRecords().add(new DescriptionRecord(new String(text)));
        CogNamerDevice device = new CogNamerDevice((HelloPacket) roundTrip(hello));
        assertEquals("DM8600", device.getType());
        // The six MAC bytes come back as upper-case hex pairs joined by colons.
        assertEquals("00:D0:24:0A:1B:FC", device.getMacAddressFormatted());
        // The device's port is taken from the services record's telnet entry, 23.
        assertEquals(23, device.getPort());
        // The 600-character description must survive whole, although the records then take more
        // than 512 bytes.
        assertEquals(600, device.getSystemDescription().length());
    }

    @Test
    public void shortOrForeignDatagramGivesNull() {
        byte[] bytes = new HelloPacket().createPacketBuffer();
        // A length of 4 is too short to hold a packet.
        assertNull(CogNamerPacket.fromBytes(bytes, 4));
        // Changing the byte at offset 4 to 5 makes the buffer unrecognized.
        bytes[4] = 5;
        assertNull(CogNamerPacket.fromBytes(bytes, bytes.length));
        // A text datagram of another protocol must also give null rather than throw.
        assertNull(CogNamerPacket.fromBytes("NOTIFY * HTTP/1.1".getBytes(), 17));
    }
}
