package unnamed;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * -- 用于创建和管理锚定到视图的弹出窗口的基类
 */
public abstract class AnchoredPopup {

    /**
     * Wraps a PopupWindow tied to an anchor view.
     */
    public final PopupWindow popup;
    public final View anchor;
    public final WindowManager windowManager;
    public View contentView;
    public Drawable background = null;

    /**
     * Constructor for creating a new popup anchored to the given view
     *
     * @param anchor    The view to anchor the popup to
     */
    public AnchoredPopup(View anchor) {
        this.anchor = anchor;
        this.popup = new PopupWindow(anchor.getContext());
        // Touches outside the popup dismiss it and are consumed; other events pass through.
        this.popup.setTouchInterceptor((v, event) -> handleTouch(v, event));
        this.windowManager = (WindowManager)
                anchor.getContext().getSystemService(Context.WINDOW_SERVICE);

        // initialize and preShow are final and empty, so subclasses cannot hook them.
        initialize();
    }

    private boolean handleTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popup.dismiss();
            return true;
        }
        return false;
    }

    public final void preShow() {}
    public final void initialize() {}

    /**
     * Show the popup
     */
    public void show() {
        if (contentView == null) {
            // setContentView must run before show.
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        preShow();

        if (background == null) {
            // A background is always set, an empty BitmapDrawable when none was given.
            popup.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popup.setBackgroundDrawable(background);
        }

        // 设置弹出窗口参数
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        // With outside touches enabled, ACTION_OUTSIDE reaches the interceptor set in the
        // constructor.
        popup.setOutsideTouchable(true);
        popup.setContentView(contentView);
    }

    /**
     * Set the content view for the popup
     *
     * @param contentView The view to display in the popup
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
        // Applied at once and set again by show.
        popup.setContentView(contentView);
    }

    /**
     * Dismiss the popup
     */
    public void dismiss() {
        popup.dismiss();
    }
}
