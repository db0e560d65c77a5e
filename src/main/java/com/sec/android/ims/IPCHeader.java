package com.sec.android.ims;

/**
 * Fields of an IPC frame exchanged with RIL: the header (total length, sequence numbers and
 * commands), the payload and its length, and the frame being built.
 */
public class IPCHeader {
    public int totalLength;
    public int messageLength;
    public int mSeq;
    public int aSeq;
    public int mainCmd;
    public int subCmd;
    public int cmdType;
    public byte[] messagePdu;
    public byte[] ipcPayload;
    public IPCMessage ipcMessage;
}
