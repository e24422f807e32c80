/*
 * Subclasses the standalone launch activity, supplying Configuration's application code as its app
 * code.
 */
package com.dravodex.adianteapps.mainapp;

import com.dravodex.adianteapps.lib.core.activity.StandaloneLaunchAppActivity;

public class StandaloneMainActivity extends StandaloneLaunchAppActivity {
    
    @Override
    protected int getAppCode () {
        return Configuration.getApplicationCode ();
    }
}
