/*
 * Holds the objects that a fragment host shares with its fragments: the activity, a context, a
 * handler, a window animation resource and an instance of d created for each host. Subclasses
 * supply the behaviour: the layout inflater, dump output, window animation answers, state-saving
 * decisions, starting activities for a fragment and options-menu invalidation. The
 * FragmentActivity constructor reuses that activity as both activity and context, takes its
 * handler and passes 0 as the animation resource.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class FragmentHost<E> extends FragmentHostBase {
   public final android.support.v4.app.d fragmentManager;
   public final Activity activity;
   public final Context context;
   public final Handler handler;
   public final int windowAnimRes;

   public FragmentHost(FragmentActivity activity) {
      this(activity, activity, activity.mHandler, 0);
   }

   /**
    * The context and handler pass through Checks.checkNotNull with their own messages, while the
    * activity is stored without that check.
    */
   public FragmentHost(Activity activity, Context context, Handler handler, int windowAnimRes) {
      this.fragmentManager = new android.support.v4.app.d();
      this.activity = activity;
      this.context = Checks.checkNotNull(context, "context == null");
      this.handler = Checks.checkNotNull(handler, "handler == null");
      this.windowAnimRes = windowAnimRes;
   }

   public Activity getActivity() {
      return this.activity;
   }

   public Context getContext() {
      return this.context;
   }

   public android.support.v4.app.d getFragmentManager() {
      return this.fragmentManager;
   }

   public Handler getHandler() {
      return this.handler;
   }

   public abstract void onAttachFragment(Fragment fragment);

   public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

   public abstract LayoutInflater onGetLayoutInflater();

   public abstract int getWindowAnimations();

   public abstract boolean onHasWindowAnimations();

   public abstract boolean onShouldSaveFragmentState(Fragment fragment);

   public abstract void onStartActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options);

   public abstract void onInvalidateOptionsMenu();
}
