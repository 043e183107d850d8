/*
 * Shared base for the screens. onCreate calls the subclass's setContentView, then hides the action
 * bar or shows Up according to overridable hooks. The Up item starts the first parent class that
 * ParentResolver can load. Subclasses override the hooks they need; the other hooks return fixed
 * defaults here.
 */
package com.mivorio.dev601399.app1014738;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through setContentView() before the
 * screen's own onCreate code looks its views up; the action bar shows the screen's title and an
 * Up button only when a parent screen is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * A parent screen is reachable when one of the class names the screen lists exists in this
     * program.
     */
    public static class ParentResolver
    {
        public boolean isReachable(Activity activity, String style)
        {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity)
        {
            // An activity that does not derive from MivorioActivity lists no names and so has no
            // parent.
            if (activity instanceof MivorioActivity)
            {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray())
                {
                    try
                    {
                        // The first listed name that loads wins, so the array's order decides the
                        // parent, and names that don't load are skipped. Example: for
                        // {"a.Missing", "a.Home"} the result is a.Home's class.
                        return Class.forName(name);
                    }
                    catch (ClassNotFoundException e)
                    {
                        // Not part of this program: try the next one.
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        // Up shows only when a subclass returns true here; by default it stays hidden even when a
        // parent class exists.
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        // An empty array by default, so getParentClass returns null and Up gets the default
        // handling.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        return "";
    }

    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set before getSupportActionBar, so the action bar is looked up once the
        // screen's views exist.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the screen has no action bar; then both hooks are
        // ignored.
        if (actionBar != null)
        {
            if (!isToolbarEnabled())
                actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up opens the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = ParentResolver.getParentClass(this);
            if (parent != null)
            {
                // CLEAR_TOP reuses the parent if it is already in the back stack and closes the
                // screens above it, and finish removes this screen as well.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
