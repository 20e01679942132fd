package com.solvilio.dataman.sdk;

/** Whether a DMCC message is a command ("...>COMMAND") or a response ("...[status]PAYLOAD"). */
enum DmccMessageType {
    Command,
    Response,
}
