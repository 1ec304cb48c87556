package com.E.L.I.lab.dev3939.andapps011;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content through setContentLayout, when the screen's
 * content is enabled, so a subclass can look its views up right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isContentEnabled();

    public abstract String[] getActivityClasses();

    protected abstract String getCategoryName();

    protected abstract void applyColors(int backgroundColor, int color);

    protected abstract String getActivityTitle();

    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(getApplicationContext());
        if (isContentEnabled()) {
            setContentLayout();
        }
    }

    /**
     * Subclasses reload their own parts after this.
     */
    public void reloadContent() {
    }

    /**
     * Ends onCreateOptionsMenu once the subclass has filled the menu.
     */
    protected boolean finishOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
