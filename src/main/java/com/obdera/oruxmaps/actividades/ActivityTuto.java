/*
 * Shows a tutorial one page at a time, each page a fragment replacing the content view under the
 * tag "tag". The previous/next menu items walk a fixed chain, TutorialFragment,
 * TutorialMenuFragment, TutorialPageThreeFragment, TutorialPageFourFragment,
 * DashMiscTutorialFragment, and back. The menu is rebuilt after each page change. Leaving by back
 * key, home or done reloads the configuration and relaunches the app in a cleared task.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.DashMiscTutorialFragment;
import unnamed.TutorialFragment;
import unnamed.TutorialPageFourFragment;
import unnamed.TutorialPageThreeFragment;
import unnamed.TutorialMenuFragment;

/**
* @description Actividad que muestra tutoriales con distintos fragmentos de tutorial
*/
public class ActivityTuto extends MiSherlockFragmentActivity implements TutorialFragment.OnFragmentInteractionListener  {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfNotStarted()) return;
    	setActionBarHome();
		// Only a fresh start shows the first page; after recreation the FragmentManager restores
		// the page stored under "tag".
		if (savedInstanceState == null) {
			showPage(TutorialFragment.newInstance());
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Previous is hidden on the first page and next on the last; done is always offered.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag");
        if (!(fragment instanceof TutorialFragment)) menu.add(0, 101, 101, getString(R.string.previous)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (!(fragment instanceof DashMiscTutorialFragment)) menu.add(0, 102, 102, getString(R.string.next_)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 103, 103, getString(R.string.done)).setIcon((Aplicacion.instance.settings.altIcons?R.drawable.botones_okx:R.drawable.botones_ok)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The relaunch is started on key release, and the event is still passed on to the
		// superclass.
		if( keyCode == KeyEvent.KEYCODE_BACK){
			restartApp();
		} 
    	return super.onKeyUp(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
				restartApp();
                finish();
                return true;
            case 101:
                showPreviousPage();
                return true;
            case 102:
                showNextPage();
                return true;
            case 103:
				restartApp();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the configuration, then starts the package's launch intent with NEW_TASK and
     * CLEAR_TASK, so it opens in a fresh task with the old activities removed.
     */
    public final void restartApp(){
        Aplicacion.instance.reloadConfig(true);
		Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

    }

    /**
     * The last page has no successor, so next does nothing there; it also does nothing when no
     * page is found under the tag.
     */
    public final void showNextPage() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("tag");
        if (currentFragment instanceof TutorialFragment) {
            showPage(TutorialMenuFragment.newInstance());
        } else if (currentFragment instanceof TutorialMenuFragment) {
            showPage(TutorialPageThreeFragment.newInstance());
        } else if (currentFragment instanceof TutorialPageThreeFragment) {
            showPage(TutorialPageFourFragment.newInstance());
        } else if (currentFragment instanceof TutorialPageFourFragment) {
            showPage(DashMiscTutorialFragment.newInstance());
        }
    }

    public void showPage(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, fragment, "tag");
		ft.commit();
		// Invalidated so that onCreateOptionsMenu checks again which buttons apply to the new
		// page.
		invalidateOptionsMenu();
	}

    /**
     * The first page has no predecessor, so previous does nothing there.
     */
    public final void showPreviousPage() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("tag");
        if (currentFragment instanceof TutorialPageFourFragment) {
            showPage(TutorialPageThreeFragment.newInstance());
        } else if (currentFragment instanceof TutorialPageThreeFragment) {
			showPage(TutorialMenuFragment.newInstance());
        } else if (currentFragment instanceof TutorialMenuFragment) {
            showPage(TutorialFragment.newInstance());
        } else if (currentFragment instanceof DashMiscTutorialFragment) {
            showPage(TutorialPageFourFragment.newInstance());
        }
    }
}
