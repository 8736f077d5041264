/*
 * Dialog that routes content, title, menu, view lookup and window-feature calls through an
 * AppCompatDelegate so support-library theming and widgets apply. The theme is resolved before the
 * superclass constructor runs; the delegate is created lazily on the first getDelegate call and
 * then receives calls from the constructor, onCreate and onStop. Key events go through
 * KeyDispatcher with a callback that reaches Dialog's own dispatchKeyEvent, and the support
 * action-mode hooks do nothing, with creation returning null.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class ThemedDialog extends Dialog implements AppCompatHost {

        public android.support.v7.app.AppCompatDelegate delegate;
        /**
         * Gives KeyDispatcher a way back to the platform Dialog handling; calling dispatchKeyEvent
         * here instead would re-enter the override and recurse.
         */
        public final KeyDispatcher.KeyCallback keyCallback = new KeyDispatcher.KeyCallback()
        {
                @Override
                public boolean superDispatchKeyEvent(KeyEvent event)
                {
                        return dispatchKeyEventSuper(event);
                }
        };



        public ThemedDialog(Context context, int themeResId)
        {
                // resolveThemeId is static because it must run before super, where no instance
                // method can be called yet.
                super(context, resolveThemeId(context, themeResId));
                getDelegate().o((Bundle)null);
                getDelegate().d();
        }

        /**
         * Used by the constructors to resolve the theme resource argument.
         */
        public static int resolveThemeId(Context context, int themeResId)
        {
                if (themeResId == 0)
                {
                        // If the provided themeId is 0, look up the dialogTheme attribute
                        // of the Context's theme
                        TypedValue outValue = new TypedValue();
                        context.getTheme().resolveAttribute(ThemeAttrs.dialogTheme, outValue, true);
                        themeResId = outValue.resourceId;
                }
                return themeResId;
        }

        public android.support.v7.app.AppCompatDelegate getDelegate()
        {
                // Built on first use, which happens during construction, then reused; create
                // receives this dialog both as the dialog and as the callback host.
                if (this.delegate == null)
                {
                        this.delegate = android.support.v7.app.AppCompatDelegate.create(this, this);
                }

                return this.delegate;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
                View decorView = getWindow().getDecorView();
                return KeyDispatcher.dispatchKeyEvent(this.keyCallback, decorView, this, event);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                // The delegate is called once before super.onCreate and again afterwards with the
                // saved state.
                getDelegate().l();
                super.onCreate(savedInstanceState);
                getDelegate().o(savedInstanceState);
        }

        @Override
        public void onStop()
        {
                super.onStop();
                getDelegate().u();
        }

        @Override
        public void setContentView(int layoutResID)
        {
                // All content setters go to the delegate rather than Dialog, so views are placed
                // wherever the delegate puts its content.
                getDelegate().x(layoutResID);
        }

        @Override
        public void setContentView(View view)
        {
                getDelegate().setContentView(view);
        }

        @Override
        public void setContentView(View view, ViewGroup.LayoutParams params)
        {
                getDelegate().z(view, params);
        }

        @Override
        public void addContentView(View view, ViewGroup.LayoutParams params)
        {
                getDelegate().c(view, params);
        }

        @Override
        public void setTitle(CharSequence title)
        {
                // The title goes both to the platform window and to the delegate; the resource-id
                // overload resolves the string first because the delegate call takes a
                // CharSequence.
                super.setTitle(title);
                getDelegate().setTitle(title);
        }

        @Override
        public void setTitle(int titleId)
        {
                super.setTitle(titleId);
                getDelegate().setTitle(this.getContext().getString(titleId));
        }

        public boolean requestSupportWindowFeature(int featureId)
        {
                return getDelegate().v(featureId);
        }

        @Override
        public <T extends View > T findViewById (int id){
                // Lookups go through the delegate so views it installed are found.
                return  getDelegate().findViewById(id);
        }

        @Override
        public void invalidateOptionsMenu()
        {
                getDelegate().m();
        }


        /* package */ boolean dispatchKeyEventSuper(KeyEvent event)
        {
                // Skips the override to reach Dialog's own dispatch; keyCallback calls this.
                return super.dispatchKeyEvent(event);
        }

        @Override
        public void onSupportActionModeStarted(SupportActionMode mode)
        {
        }

        @Override
        public void onSupportActionModeFinished(SupportActionMode mode)
        {
        }

        @Override
        public SupportActionMode onCreateSupportActionMode(SupportActionMode.Callback callback)
        {
                return null;
        }
}
