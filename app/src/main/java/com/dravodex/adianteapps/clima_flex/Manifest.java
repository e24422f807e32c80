/*
 * Declares the package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.dravodex.adianteapps.clima_flex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dravodex.adianteapps.clima_flex.permission.C2D_MESSAGE";
    }
}
