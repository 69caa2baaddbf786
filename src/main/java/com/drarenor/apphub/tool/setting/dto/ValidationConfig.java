/*
 * Top of the validation settings, holding only the library-check section.
 */
package com.drarenor.apphub.tool.setting.dto;

public class ValidationConfig {

    private LibChecking libChecking;

    public LibChecking getLibChecking() {
        return libChecking;
    }

}
