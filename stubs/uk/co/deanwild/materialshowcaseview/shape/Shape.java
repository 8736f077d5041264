package uk.co.deanwild.materialshowcaseview.shape;

/** Stand-in for the showcase library's highlight shape (see MaterialShowcaseSequence). */
public interface Shape {
    int getWidth();

    int getHeight();
}
