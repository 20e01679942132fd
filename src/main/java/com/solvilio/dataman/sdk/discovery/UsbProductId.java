/*
 * Maps USB product ids of DataMan readers to named constants, with fromValue doing the reverse
 * lookup by linear scan.
 */
package com.solvilio.dataman.sdk.discovery;

enum UsbProductId {
	DM7500_COM(0x8000),
	DM7500_HID(0x8001),
	DM7500_COM_ESD(0x8002),
	DM7x0_COM(0x8010),
	DM7x0_HID(0x8011),
	DM7x0_COM_ESD(0x8012),
	DM100_COM(0x8020),
	DM100_HID(0x8021),
	DM100_COM_ESD(0x8022),
	DM60_COM(0x8030),
	DM60_HID(0x8031),
	DM60_COM_ESD(0x8032),
	DM8x00_COM(0x8060),
	DM8x00_HID(0x8061),
	DM8x00_COM_ESD(0x8062),
	/**
	 * These three reuse the DM8x00 ids. Because fromValue returns the first match in declaration
	 * order, 0x8060 gives DM8x00_COM and never a DM8050 constant.
	 */
	DM8050_COM(0x8060),
	DM8050_HID(0x8061),
	DM8050_COM_ESD(0x8062),
	BASE_HID(0x8071),
	BASE_COM(0x8073),
	BASE_COM_ESD(0x8074),
	DM300_COM(0x8080),
	DM300_HID(0x8081),
	DM300_COM_ESD(0x8082),
	DM50_COM(0x8090),
	DM50_HID(0x8091),
	DM50_COM_ESD(0x8092),
	DM9x00_COM(0x80a0),
	DM9x00_HID(0x80a1),
	DM9x00_COM_ESD(0x80a2),
	DMAE50_COM(0x80b0),
	DMAE50_HID(0x80b1),
	DMAE50_COM_ESD(0x80b2);
	private int value;
	
	private UsbProductId(int value) {
		this.value = value;
	}
	
	static UsbProductId fromValue(int value)
	{
		for (UsbProductId pid : values())
			if (pid.value ==  value)
				return pid;
		// Null for any id not listed.
		return null;
	}
	
	int getValue() {
		return this.value;
	}
}
