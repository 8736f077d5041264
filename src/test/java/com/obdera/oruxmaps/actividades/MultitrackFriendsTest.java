package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.await;

import com.obdera.oruxmaps.actividades.integracion.UploadScreensTest;
import static com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.lastToast;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import standins.AccountServerService;
import standins.OnlineTestRunner;
import standins.ServiceHost;
import unnamed.LayoutDialogFragment;
import unnamed.MultitrackUser;

/** The multitracking friends screen: a friend added in its dialog is shared with the app's server. */
@RunWith(OnlineTestRunner.class)
public class MultitrackFriendsTest {

    @After
    public void stopServices() throws InterruptedException {
        ServiceHost.stop();
        UploadScreensTest.settle();
    }

    @Test
    public void aFriendAddedIsSharedAndAskedForOnTheServer() throws Exception {
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        AccountServerService server = new AccountServerService("YOUR_API_KEY").start();
        AccountServerService.Account ann = new AccountServerService.Account();
        ann.id = 1;
        ann.email = "ann@example.org";
        ann.password = "secret";
        ann.nick = "Ann";
        server.accounts.put(ann.email, ann);
        Aplicacion.instance.setProfile(new MultitrackUser(1, "ann@example.org", "secret", "Ann", "", new Date(0), false, 60, 170, true, 0));

        ActivityMultitrack screen = Robolectric.buildActivity(ActivityMultitrack.class,
                new Intent(Aplicacion.instance, ActivityMultitrack.class)).setup().get();
        screen.findViewById(R.id.Iv_add_compartido).performClick();
        ShadowLooper.idleMainLooper();
        LayoutDialogFragment add = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof LayoutDialogFragment) add = (LayoutDialogFragment) f;
        }
        ((EditText) add.getContentViewById(R.id.Et_nick)).setText("Bob");
        ((EditText) add.getContentViewById(R.id.Et_email)).setText("bob@example.org");
        ((AlertDialog) add.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((android.widget.ListView) screen.findViewById(R.id.Lv_compartidos)).getAdapter().getCount());

        Aplicacion.instance.lastToastTime = 0;
        screen.syncFriends();
        await(() -> screen.getString(R.string.updated_friends).equals(lastToast()));
        assertEquals("0|bob@example.org|1", server.accounts.get("ann@example.org").shared);
        assertEquals("0|bob@example.org|1", server.accounts.get("ann@example.org").wanted);
    }
}
