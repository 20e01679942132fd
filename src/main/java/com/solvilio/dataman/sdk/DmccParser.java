/*
 * Decodes a DMCC byte stream one byte at a time into a DmccMessage, using a state machine. A
 * message starts with "||". An optional header follows, made of a checksum type, ':' command id,
 * ':' response id and ';' response-mode flag, then '>' for a command or "[status]" for a response.
 * The payload comes next, with backslash escapes, and ends at CR LF. After the footer the parser
 * waits in FOOTER_LF until the caller calls setExpectedBinaryDataSize, which either ends the
 * message or switches to collecting that many raw bytes. On the first byte after the end or an
 * error, the parser resets and starts a new message.
 */
package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class DmccParser {
    /**
     * States name the last token consumed; for instance HEADER_COLON1 means the first ':' was just
     * read.
     */
    enum DmccParserState {
        EMPTY,
        ERROR,
        AT_HEADER_END,
        AT_MESSAGE_END,
        HEADER_BAR1,
        HEADER_BAR2,
        HEADER_CHECKSUM_TYPE,
        HEADER_COLON1,
        HEADER_COMMAND_ID,
        HEADER_SEMICOLON,
        HEADER_RESP_MODE_FLAG,
        HEADER_COMMAND_END,
        PAYLOAD,
        CHECKSUM,
        FOOTER_CR,
        FOOTER_LF,
        HEADER_COLON2,
        HEADER_RESPONSE_ID,
        STATUS_OPEN_BRACKET,
        STATUS_CODE,
        STATUS_CLOSE_BRACKET,
        BINARY_DATA,
        HEADER_FIRST_NUM,
    }

    /**
     * Set from the digits right after "||"; XorAtFooter makes the last payload byte before CR LF a
     * checksum instead of data.
     */
    private DmccMessageChecksumType mChecksumType;
    /**
     * Filled in piece by piece while parsing; reset replaces it with a new object, so a caller
     * must take it from getLastDmccMessage before the next message's first byte is parsed.
     */
    private DmccMessage mLastDmccMessage = new DmccMessage();
    private DmccParserState mState;
    private Charset mCharset = Charset.forName("US-ASCII");
    /**
     * Shared by all numeric header fields: each field's first digit clears it, except the checksum
     * type, which relies on reset having cleared it, and the field is evaluated when a non-digit
     * ends it.
     */
    private StringBuilder mHdrNum = new StringBuilder(); // a frequently used buffer for header number parsing
    /**
     * Payload bytes after escape decoding; they are turned into text with mCharset only when LF
     * ends the footer, so a multi-byte character is never split.
     */
    private List<Byte> mPayload = new ArrayList<>();
    /**
     * Holds the checksum byte that was taken off the end of the payload when the footer arrived.
     */
    private byte mChecksumByteInCommand;
    /**
     * True after an unpaired '\', so the next byte is read as an escape code.
     */
    private Boolean mInPayloadEscape;
    /**
     * Raw bytes still to collect in BINARY_DATA; reaching zero ends the message.
     */
    private int mBinaryDataLeft;
    /**
     * Only set through setTotalBinaryDataSize, and zeroed by reset.
     */
    private int mTotalBinaryDataSize;
    private Logger mLogger;

    /**
     * Create an empty parser.
     */
    DmccParser(Logger logger) {
        // reset does not log, so it can run before mLogger is assigned.
        reset();
        mLogger = logger;
    }

    /** Returns the last DMCC message evaluated by the parser. */
    DmccMessage getLastDmccMessage() {
        return mLastDmccMessage;
    }

    /** Returns current parser state. */
    DmccParserState getState() {
        return mState;
    }

    /**
     * Returns the charset that this parser uses.
     * US-ASCII is the default charset.
     */
    Charset getCharset() {
        return mCharset;
    }

    void setCharset(Charset charset) {
        mCharset = charset;
    }

    /** Returns the total binary data size for DMCC message currently being parsed.
     * Returns zero if parsing of message has not started.
     */
    int getTotalBinaryDataSize() {
        return mTotalBinaryDataSize;
    }

    void setTotalBinaryDataSize(int value) {
        mTotalBinaryDataSize = value;
    }

    /**
     * Re-initialize the parser.
     * Clears all internal store.
     */
    void reset() {
        mChecksumType = DmccMessageChecksumType.NoChecksum;
        mLastDmccMessage = new DmccMessage();
        stateChange(DmccParserState.EMPTY);
        mHdrNum.setLength(0);
        mInPayloadEscape = false;
        mPayload.clear();
        mChecksumByteInCommand = 0;
        mBinaryDataLeft = 0;
        mTotalBinaryDataSize = 0;
    }

    /** Parse one byte into the parser.
     */
    DmccParserState parseByte(byte inputByte) {
        // Clears the previous message if the last call left the parser at EMPTY, AT_MESSAGE_END or
        // ERROR; after an error the very next byte must be '|' to start again.
        resetStateOnInput();
        // Each byte is decoded on its own with the parser charset so header bytes can be checked
        // as characters; bytes stored in the payload keep their raw value.
        char inputChar = (new String(new byte[]{inputByte}, mCharset)).charAt(0);

        switch (mState) {
            case EMPTY:
                if (inputByte == '|') {
                    stateChange(DmccParserState.HEADER_BAR1);
                } else {
                    emitOffProtocolByteError(true, inputByte);
                }
                break;
            case HEADER_BAR1:
                if (inputByte == '|') {
                    stateChange(DmccParserState.HEADER_BAR2);
                } else {
                    emitOffProtocolByteError(false, inputByte);
                }
                break;
            // Worked example "||1:12;1>": '1' becomes the checksum type XorAtFooter when ':'
            // arrives, '1','2' collect into command id 12, which ';' ends, '1' sets the status
            // request to Send, and '>' marks a Command; the next byte starts the payload.
            case HEADER_BAR2:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.append(inputChar);
                    stateChange(DmccParserState.HEADER_FIRST_NUM);
                } else if (inputChar == ':') {
                    stateChange(DmccParserState.HEADER_COLON1);
                } else if (inputChar == ';') {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                } else if (inputChar == '>') {
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                } else if (inputChar == '[') {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                } else {
                    parseError(String.format("invalid character after second bar: 0x%02X", inputByte));
                }
                break;
            // A non-digit ends the number; unless the number is "0" or "1", evalChecksumTypeString
            // sets ERROR and the byte is dropped.
            case HEADER_FIRST_NUM:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.append(inputChar);
                } else if (evalChecksumTypeString(mHdrNum.toString())) {
                    if (inputChar == ':') {
                        stateChange(DmccParserState.HEADER_COLON1);
                    } else if (inputChar == ';') {
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                    } else if (inputChar == '>') {
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                    } else if (inputChar == '[') {
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    } else {
                        parseError(String.format("invalid character after header number: 0x%02X",
                                inputByte));
                    }
                }
                break;
            case HEADER_SEMICOLON:
                if (inputChar == '1') {
                    mLastDmccMessage.setStatusCodeRequestType(DmccMessageStatusCodeRequestType.Send);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                } else if (inputChar == '0') {
                    mLastDmccMessage.setStatusCodeRequestType(DmccMessageStatusCodeRequestType.DoNotSend);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                } else {
                    parseError(String.format("invalid character after command id: 0x%02X", inputByte));
                }
                break;
            case HEADER_RESP_MODE_FLAG:
                if (inputChar == '>') {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                } else {
                    parseError(String.format("invalid character after response mode flag: 0x%02X", inputByte));
                }
                break;
            // Response example "||::7[0]": the second ':' leads to HEADER_COLON2, '7' becomes
            // response id 7 when '[' arrives, and "0]" sets status code 0 before the payload.
            case HEADER_COLON1:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.setLength(0);
                    mHdrNum.append(inputChar);
                    stateChange(DmccParserState.HEADER_COMMAND_ID);
                } else if (inputChar == ':') {
                    stateChange(DmccParserState.HEADER_COLON2);
                } else if (inputChar == ';') {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                } else if (inputChar == '>') {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                } else if (inputChar == '[') {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                } else {
                    parseError(String.format("invalid character after header colon: 0x%02X", inputByte));
                }
                break;
            // Integer.parseInt rejects a digit run too large for an int, such as 9999999999, and
            // that becomes a parse error instead of an exception.
            case HEADER_COMMAND_ID:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.append(inputChar);
                } else if (evalCommandIdString(mHdrNum.toString())) {
                    if (inputChar == ';') {
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                    } else if (inputChar == '>') {
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                    } else if (inputChar == '[') {
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    } else {
                        parseError(String.format("invalid character after command id: 0x%02X",
                                inputByte));
                    }
                }
                break;
            case HEADER_COLON2:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.setLength(0);
                    mHdrNum.append(inputChar);
                    stateChange(DmccParserState.HEADER_RESPONSE_ID);
                } else if (inputChar == ';') {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                } else if (inputChar == '>') {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                } else if (inputChar == '[') {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                } else {
                    parseError(String.format("invalid character after header colon: 0x%02X", inputByte));
                }
                break;
            case HEADER_RESPONSE_ID:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.append(inputChar);
                } else if (evalResponseIdString(mHdrNum.toString())) {
                    if (inputChar == ';') {
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                    } else if (inputChar == '>') {
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                    } else if (inputChar == '[') {
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    } else {
                        parseError(String.format("invalid character after response id: 0x%02X",
                                inputByte));
                    }
                }
                break;
            // The header ended at '>'; this byte already belongs to the payload, so it goes
            // through storePayloadByte, and a CR here gives an empty payload.
            case HEADER_COMMAND_END:
                stateChange(DmccParserState.PAYLOAD);
                storePayloadByte(inputByte);
                break;
            case STATUS_OPEN_BRACKET:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.setLength(0);
                    mHdrNum.append(inputChar);
                    stateChange(DmccParserState.STATUS_CODE);
                } else {
                    parseError(String.format("invalid character after opening bracket: 0x%02X", inputByte));
                }
                break;
            case STATUS_CODE:
                if (Character.isDigit(inputChar)) {
                    mHdrNum.append(inputChar);
                } else if (evalStatusCodeString(mHdrNum.toString())) {
                    if (inputChar == ']') {
                        stateChange(DmccParserState.STATUS_CLOSE_BRACKET);
                    } else {
                        parseError(String.format("invalid character in status code: 0x%02X", inputByte));
                    }
                }
                break;
            case STATUS_CLOSE_BRACKET:
                stateChange(DmccParserState.PAYLOAD);
                storePayloadByte(inputByte);
                break;
            // In FOOTER_CR only LF ends the message; other bytes are still stored while the state
            // stays FOOTER_CR.
            case PAYLOAD:
            case FOOTER_CR:
                storePayloadByte(inputByte);
                break;
            // Bytes arriving here are dropped; resetStateOnInput does not leave FOOTER_LF, so the
            // caller has to call setExpectedBinaryDataSize or reset before more input.
            case FOOTER_LF:
            case AT_MESSAGE_END:
                break;
            case BINARY_DATA:
                storeBinaryDataByte(inputByte);
                break;
            default:
                // ASSERT
                parseError(String.format("invalid parser state: %s", mState.toString()));
        }
        return mState;
    }

    /** Parse a bunch of bytes into the parser.
     * Parsing stops if it encounters an error or the end of a header.
     */
    DmccParserState parseBytes(byte[] data) {
        // Stops at ERROR, AT_HEADER_END or FOOTER_LF so the caller can act before more input;
        // bytes after the stopping byte are not parsed, and only the final state is returned.
        resetStateOnInput();
        for (byte b : data) {
            parseByte(b);
            if (mState == DmccParserState.ERROR || mState == DmccParserState.AT_HEADER_END
                    || mState == DmccParserState.FOOTER_LF) {
                return mState;
            }
        }
        return mState;
    }

    /** Common state modifier
     */
    void stateChange(DmccParserState newState) {
        mState = newState;
    }

    /** Called when the parser entered binary data state to set
     * the length of binary data block.
     *
     * @param length Number of binary bytes to collect. If it is less or equal to zero,
     *              this method immediately assumes we reached the end of messages.
     */
    void setExpectedBinaryDataSize(int length) {
        // Example: 0 or a negative length ends the message at once, while 3 allocates a 3-byte
        // buffer and sends the next 3 bytes to BINARY_DATA.
        if (length > 0) {
            mBinaryDataLeft = length;
            mLastDmccMessage.setBinaryData(new ByteArrayOutputStream(mBinaryDataLeft));
            stateChange(DmccParserState.BINARY_DATA);
        } else {
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }

    /** Add incoming bytes to the binary data block being collected for current response.
     *
     * @param data Pointer to a buffer containing bytes to store.
     * @param start Offset in the buffer of data to store.
     * @param count Number of bytes to store.
     */
    void storeBinaryDataBytes(byte[] data, int start, int count) {
        // A block larger than what remains is refused whole: with 6 bytes left, 7 bytes set ERROR
        // and nothing is written, while 6 bytes are written and end the message.
        // setExpectedBinaryDataSize must have run first, because it creates the binary buffer.
        if (mBinaryDataLeft < count) {
            stateChange(DmccParserState.ERROR);
        } else {
            mLastDmccMessage.getBinaryData().write(data, start, count);
            mBinaryDataLeft -= count;
            if (mBinaryDataLeft == 0) {
                stateChange(DmccParserState.AT_MESSAGE_END);
            }
        }
    }

    private Boolean evalChecksumTypeString(String s) {
        Boolean result = true;
        // Only exactly "0" or "1" is accepted, so "01" or "2" is a parse error.
        if (s.equals("0")) {
            mChecksumType = DmccMessageChecksumType.NoChecksum;
        } else if (s.equals("1")) {
            mChecksumType = DmccMessageChecksumType.XorAtFooter;
        } else {
            result = false;
            parseError(String.format("invalid checksum type: %s", s));
        }
        return result;
    }

    private Boolean evalCommandIdString(String s) {
        Boolean result = true;
        try {
            mLastDmccMessage.setCommandId(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            result = false;
            parseError(String.format("invalid command id: %s", s));
        }
        return result;
    }

    private Boolean evalResponseIdString(String s) {
        Boolean result = true;
        try {
            mLastDmccMessage.setResponseId(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            result = false;
            parseError(String.format("invalid response id: %s", s));
        }
        return result;
    }

    private Boolean evalStatusCodeString(String s) {
        Boolean result = true;
        try {
            mLastDmccMessage.setResponseStatusCode(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            result = false;
            parseError(String.format("invalid status code: %s", s));
        }
        return result;
    }

    private void storePayloadByte(byte inputByte) {
        // '\' (0x5C) must be escaped in the reponse payload.
        // Thus, when not in escape mode, every '\' character must be trated as an
        // escape sequence start. Given such '\' character the next byte must belong to
        // the escape sequence.
        switch (inputByte) {
            // A doubled backslash stores one '\'; a single one only arms the escape.
            case 0x5C: // '\'
                if (mInPayloadEscape) {
                    mPayload.add((byte) 0x5C);
                    mInPayloadEscape = false;
                } else {
                    mInPayloadEscape = true;
                }
                break;
            case 0x0D: // CR
                // The first CR is not stored and switches to FOOTER_CR; a second CR while in
                // FOOTER_CR is stored as data.
                if (mState == DmccParserState.FOOTER_CR) {
                    // double CR
                    mPayload.add(inputByte);
                } else {
                    if (mInPayloadEscape) {
                        // A '\' right before CR is kept literally
                        mPayload.add((byte) 0x5C);
                        mInPayloadEscape = false;
                    }
                    stateChange(DmccParserState.FOOTER_CR);
                }
                break;
            case 0x0A: // LF
                // LF ends the payload only right after CR; an LF anywhere else is stored as data.
                if (mState == DmccParserState.FOOTER_CR) {
                    stateChange(DmccParserState.FOOTER_LF);
                    // With the XOR checksum, "ab" plus checksum byte c plus CR LF leaves "ab" as
                    // the payload and c in mChecksumByteInCommand; an empty payload gives a parse
                    // error.
                    if (mChecksumType == DmccMessageChecksumType.XorAtFooter) {
                        // Checksum byte is the last byte of the payload, so we need to "un-store" it.
                        if (mPayload.size() < 1) {
                            parseError("missing checksum byte");
                        } else {
                            mChecksumByteInCommand = mPayload.get(mPayload.size() - 1);
                            mPayload.remove(mPayload.size() - 1);
                        }
                    }
                    // Payload is complete; decode it into a string using the parser charset.
                    if (mState != DmccParserState.ERROR) {
                        mLastDmccMessage.setPayLoad(new String(toByteArray(mPayload), mCharset));
                        mPayload.clear();
                    }
                } else {
                    mPayload.add(inputByte);
                }
                break;
            default:
                // Example: "\t" becomes a tab byte and "\|" a '|'; an unknown code such as "\x"
                // keeps both bytes and is logged.
                if (mInPayloadEscape) {
                    switch (inputByte) {
                        case 0x22: // "
                            mPayload.add((byte) '\"');
                            break;
                        case 0x74: // 't'
                            mPayload.add((byte) 0x09);
                            break;
                        case 0x6E: // 'n'
                            mPayload.add((byte) '\n');
                            break;
                        case 0x72: // 'r'
                            mPayload.add((byte) '\r');
                            break;
                        case 0x7C: // '|'
                            mPayload.add((byte) '|');
                            break;
                        default:
                            mPayload.add((byte) 0x5C);
                            mPayload.add(inputByte);
                            log("DMCC parser", String.format("invalid escaped character: '%d', accepted as '\\%d'",
                                    inputByte, inputByte));
                            break;
                    }
                    mInPayloadEscape = false;
                } else {
                    mPayload.add(inputByte);
                }
                break;
        }
    }

    /**
     * Called once per byte in BINARY_DATA; setExpectedBinaryDataSize only enters that state with a
     * count above zero, so reaching zero ends the message.
     */
    private void storeBinaryDataByte(byte inputByte) {
        mLastDmccMessage.getBinaryData().write(inputByte);
        mBinaryDataLeft -= 1;
        if (mBinaryDataLeft == 0) {
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }

    private void resetStateOnInput() {
        // at message end the parser resets its state automatically
        // when starts to recieve the next message
        if (mState == DmccParserState.EMPTY || mState == DmccParserState.AT_MESSAGE_END) {
            reset();
        }
        // An error also clears everything, so any header or payload data from the failed message
        // is discarded.
        if (mState == DmccParserState.ERROR) {
            reset();
        }
    }

    private void emitOffProtocolByteError(Boolean firstBar, byte inputByte) {
        parseError(String.format("unexpected byte: %s (%s | is expected)",
                inputByte < 0x20 ? String.format("<0x%02d>", inputByte) :
                        new String(new byte[]{inputByte}, mCharset),
                firstBar ? "first" : "second"));
    }

    /**
     * Only sets ERROR; the current byte's case runs to its end, and the reset happens on the next
     * input.
     */
    private void parseError(String msg) {
        log("DMCC parser", String.format("parse error: %s", msg));
        stateChange(DmccParserState.ERROR);
    }

    private void log(String tag, String msg) {
        if (mLogger != null && mLogger.isEnabled()) {
            mLogger.log(tag, msg);
        }
    }

    /**
     * Unboxes the List<Byte> payload so it can be decoded into a String.
     */
    private byte[] toByteArray(List<Byte> array) {
        byte[] result = new byte[array.size()];
        int i = 0;
        for (byte b: array) {
            result[i++] = b;
        }
        return result;
    }
}
