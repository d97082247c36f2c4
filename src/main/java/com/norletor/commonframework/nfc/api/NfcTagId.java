package com.norletor.commonframework.nfc.api;

/**
 * Identifies an NFC/RFID tag in the manager's calls.
 */
public final class NfcTagId {
}
