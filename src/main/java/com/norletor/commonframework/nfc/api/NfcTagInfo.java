package com.norletor.commonframework.nfc.api;

/**
 * The content written to an NFC/RFID tag.
 */
public final class NfcTagInfo {
}
