/*
 * Maps device types between numeric codes and short model strings. A code packs a family in the
 * upper bits and a subtype in the low byte: 0x505 & 0xFF = 0x05 is the subtype within family
 * 0x500, and each family section has an _ANY value ending in 00. fromDataManDeviceType parses a
 * model string into a code, and toString turns a code back into a model string. Both are static,
 * keep no state and cover only DATAMAN_ values and MX_1000, so every other family renders as
 * "Unknown".
 */
package com.solvilio.dataman.sdk.cognamer;

/**
 * Holds only constants and static helpers, with no instance state; the constants are plain ints,
 * so any int can be passed where a device type is expected.
 */
public class CogNamerDeviceType
{
    // this only allows 256 values for SubType
    public static final int SUBTYPE_MASK = 0xFF;

    // InSight (0x100)
    public static final int IN_SIGHT_ANY = 0x100;
    /**
     * Subtype numbering within a family starts at 0x01, which leaves the 0x00 low byte to the
     * family's _ANY value.
     */
    public static final int IN_SIGHT_5000_SERIES = 0x101;
    public static final int IN_SIGHT_3400 = 0x102;
    public static final int IN_SIGHT_1700_SERIES_WAFER_READER = 0x103;
    public static final int IN_SIGHT_MICRO_SERIES = 0x104;
    public static final int IN_SIGHT_EZ_SERIES = 0x105;

    public static final int IN_SIGHT_ADVANTAGE_ENGINE_SERIES = 0x106;
    public static final int IN_SIGHT_MICRO_1000_LR = 0x107;

    public static final int IN_SIGHT_500_SERIES = 0x108;
    public static final int IN_SIGHT_7000_SERIES = 0x109;

    // InSight emulators (0x200)
    public static final int IN_SIGHT_EMULATOR_ANY = 0x200;
    public static final int IN_SIGHT_EMULATOR_PCHOST = 0x201;

    // IO Modules (0x400)
    public static final int IO_MODULE_ANY = 0x400;
    public static final int IO_MODULE_CIO_MICRO = 0x401;
    public static final int IO_MODULE_CIO_MICRO_CC = 0x402;
    public static final int IOB_53 = 0x510;

    // DataMan (0x500)
    public static final int DATAMAN_ANY = 0x500;
    public static final int DATAMAN_200_SERIES = 0x501;
    public static final int DATAMAN_8100_ETHERNET = 0x502;
    public static final int DATAMAN_8100_WIFI = 0x503;
    public static final int DATAMAN_8500_ETHERNET = 0x504;
    public static final int DATAMAN_8500_WIFI = 0x505;
    public static final int DATAMAN_500_SERIES = 0x506;
    public static final int DATAMAN_8000_SERIES = 0x507;
    public static final int DATAMAN_ADVANTAGE_SERIES = 0x508;
    public static final int DATAMAN_AT_70_SERIES = 0x509;
    public static final int DATAMAN_300_SERIES = 0x50A;
    public static final int DATAMAN_8000_BASE_SERIES = 0x50B;
    public static final int DATAMAN_9500_SERIES = 0x50C;
    public static final int DATAMAN_503_SERIES = 0x50D;
    public static final int DATAMAN_50 = 0x50E;
    public static final int DATAMAN_60 = 0x50F;
    public static final int DATAMAN_8050_ETHERNET = 0x511;
    public static final int DATAMAN_8050_BLUETOOTH = 0x512;
    public static final int DATAMAN_8050_WIFI = 0x513;
    public static final int DATAMAN_8050_BASE_SERIES_G2 = 0x514;
    public static final int DATAMAN_260 = 0X515;
    public static final int DATAMAN_8600_ETHERNET = 0X516;
    public static final int DATAMAN_8600_BLUETOOTH = 0X517;
    public static final int DATAMAN_8600_WIFI = 0X518;
    public static final int DATAMAN_RTM = 0x519;
    public static final int DATAMAN_PC = 0X51A;
    public static final int DATAMAN_360_SERIES = 0X51B;
    public static final int DATAMAN_AID_360_SERIES = 0X51C;
    public static final int MX_1000 = 0X51D;

    // VisionView (0x300)
    public static final int VISION_VIEW_ANY = 0x300;
    public static final int VISION_VIEW_700 = 0x301;
    public static final int VISION_VIEW_VGA = 0x302;
    public static final int VISION_VIEW_PC = 0x303;
    public static final int VISION_VIEW_700A = 0x304;
    public static final int VISION_VIEW_900 = 0x305;
    public static final int VISION_VIEW_1500 = 0x306;
    public static final int VISION_VIEW_CE = 0x310;

    /**
     * Compares case-insensitively against a fixed list and returns DATAMAN_ANY for any string it
     * does not recognise. A null argument throws NullPointerException at the first
     * equalsIgnoreCase call. Several strings can map to one code: "dm302" and "DM303" both give
     * DATAMAN_300_SERIES.
     */
    public static final int fromDataManDeviceType(String dataManDeviceType)
    {
        // Default result, kept when no branch below matches, as for "DM100".
        int deviceType = DATAMAN_ANY;

        if (dataManDeviceType.equalsIgnoreCase("DM50"))
        {
            deviceType = DATAMAN_50;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM60"))
        {
            deviceType = DATAMAN_60;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM200"))
        {
            deviceType = DATAMAN_200_SERIES;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM260"))
        {
            deviceType = DATAMAN_260;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM300") || dataManDeviceType.equalsIgnoreCase("DM302") || dataManDeviceType.equalsIgnoreCase("DM303"))
        {
            deviceType = DATAMAN_300_SERIES;
        }
        else if (   dataManDeviceType.equalsIgnoreCase("DM360")
                 || dataManDeviceType.equalsIgnoreCase("DM362")
                 || dataManDeviceType.equalsIgnoreCase("DM363"))
        {
            deviceType = DATAMAN_360_SERIES;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM500"))
        {
            deviceType = DATAMAN_500_SERIES;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM503"))
        {
            deviceType = DATAMAN_503_SERIES;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM8000"))
        {
            deviceType = DATAMAN_8000_SERIES;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM8050"))
        {
            // Families with several interface variants resolve to the WIFI code; toString maps
            // every variant of the family to the same string, so "DM8050" round-trips to "DM8050".
            deviceType = DATAMAN_8050_WIFI;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM8100"))
        {
            deviceType = DATAMAN_8100_WIFI;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM8500"))
        {
            deviceType = DATAMAN_8500_WIFI;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM8600"))
        {
            deviceType = DATAMAN_8600_WIFI;
        }
        else if (dataManDeviceType.equalsIgnoreCase("MX-1000"))
        {
            // The match keeps the hyphen, so "MX1000" is not matched and yields DATAMAN_ANY.
            deviceType = MX_1000;
        }
        else if (dataManDeviceType.equalsIgnoreCase("DM9500"))
        {
            deviceType = DATAMAN_9500_SERIES;
        }
        return deviceType;
    }

    /// Converts the device type value to its string representation.
    public static final String toString(int deviceType)
    {
        String typeString;

        switch (deviceType)
        {
            case DATAMAN_ANY:
                typeString = "Unknown";
                break;

            case DATAMAN_200_SERIES:
                typeString = "DM200";
                break;

            case DATAMAN_500_SERIES:
                typeString = "DM500";
                break;

            case DATAMAN_503_SERIES:
                typeString = "DM503";
                break;

            case DATAMAN_8000_SERIES:
                typeString = "DM8000";
                break;

            // The Ethernet and WIFI variants share one string, so the returned name cannot tell
            // them apart.
            case DATAMAN_8100_ETHERNET:
            case DATAMAN_8100_WIFI:
                typeString = "DM8100";
                break;

            case DATAMAN_8500_ETHERNET:
            case DATAMAN_8500_WIFI:
                typeString = "DM8500";
                break;

            case DATAMAN_8050_ETHERNET:
            case DATAMAN_8050_BLUETOOTH:
            case DATAMAN_8050_WIFI:
                typeString = "DM8050";
                break;

            // DATAMAN_300_SERIES prints as "DM300" even when it was parsed from "DM302" or
            // "DM303".
            case DATAMAN_300_SERIES:
                typeString = "DM300";
                break;

            case DATAMAN_50:
                typeString = "DM50";
                break;

            case DATAMAN_60:
                typeString = "DM60";
                break;

            case DATAMAN_260:
                typeString = "DM260";
                break;

            case DATAMAN_9500_SERIES:
                typeString = "DM9500";
                break;

            case DATAMAN_8600_ETHERNET:
            case DATAMAN_8600_BLUETOOTH:
            case DATAMAN_8600_WIFI:
                typeString = "DM8600";
                break;

            case DATAMAN_360_SERIES:
                typeString = "DM360";
                break;

            // MX_1000 is the only code without the DATAMAN_ prefix that gets its own string here.
            case MX_1000:
                typeString = "MX-1000";
                break;

            // Catches every code not matched above, including all non-0x500 families, so the
            // method never returns null.
            default:
                typeString = "Unknown";
                break;
        }

        return typeString;
    }
}
