/*
 * Exposes the library's version number as a public integer constant.
 */
package com.dravodex.adianteapps.lib;

public class AdianteAppsLib {

	public static final int version = 3040;

}
