/*
 * Formats a module type as its enum constant name; a null module type throws NullPointerException.
 */
package com.norletor.kappiq.analytics;

import com.norletor.commonframework.ModuleType;

/**
 * Stand-in for the analytics library's value formatter (called members only).
 */
public final class MixPanelFormatter {

    private MixPanelFormatter() {
    }

    public static String formatModuleType(ModuleType moduleType) {
        return moduleType.name();
    }
}
