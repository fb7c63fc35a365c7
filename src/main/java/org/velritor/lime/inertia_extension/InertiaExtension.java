package org.velritor.lime.inertia_extension;

import android.view.KeyEvent;

import java.util.List;

import org.velritor.extension.Extension;

public class InertiaExtension extends Extension {
    public void onBackButton()
    {

    }

    /**
     * Always consumes the back press, so the default back handling never runs.
     */
    @Override
    public boolean onBackPressed() {
        // L'Extension exécute sa propre logique.
        onBackButton() ;

        // On retourne "true" pour indiquer que l'événement est traité.
        return true;
    }

    public void onDeepLinkResult(List<String> result) {
    }

    public void onKeyPreIme(int keyCode, KeyEvent event)
    {
       
    }
}
