/*
 * Unknown is the only constant, so every lookup yields it.
 */
package com.norletor.commonframework;

/**
 * The board's module type, as the persistence storage reports it.
 */
public enum ModuleType {
    Unknown
}
