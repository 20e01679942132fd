package com.solvilio.dataman.sdk;

/** The checksum type digit of a DMCC header: 0 none, 1 an XOR byte before the footer. */
enum DmccMessageChecksumType {
    NoChecksum,
    XorAtFooter,
}
