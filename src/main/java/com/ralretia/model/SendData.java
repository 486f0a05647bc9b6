/*
 * Pairs outgoing bytes with a serNo and a resend counter.
 */
package com.ralretia.model;

public class SendData {
    public String serNo;
    public byte[] data;
    public int resendCount;
}
