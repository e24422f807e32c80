/*
 * Supplies the fixed application code read by the standalone launch activity.
 */
package com.dravodex.adianteapps.mainapp;

public class Configuration {

    public static int getApplicationCode () {
        return 1005062;
    }
}
