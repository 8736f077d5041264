package uk.co.deanwild.materialshowcaseview;

/** Stand-in for the showcase library's shared settings (see MaterialShowcaseSequence). */
public class ShowcaseConfig {

    public void setDelay(long delay) {
    }

    public void setMaskColor(int color) {
    }

    public void setContentTextColor(int color) {
    }

    public void setDismissTextColor(int color) {
    }

    public void setShape(uk.co.deanwild.materialshowcaseview.shape.Shape shape) {
    }
}
