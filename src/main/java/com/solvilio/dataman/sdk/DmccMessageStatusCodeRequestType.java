package com.solvilio.dataman.sdk;

/** The flag after a command id in a DMCC header (";1" or ";0"): whether a status code is wanted. */
enum DmccMessageStatusCodeRequestType {
    Send,
    DoNotSend,
}
