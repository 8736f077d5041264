/*
 * Wraps a page's PdfDict and resolves its page boxes. getMediaBox looks up the inheritable
 * MediaBox once, caches it and falls back to U.S. Letter; getCropBox clips an inheritable CropBox
 * to that media box. Equality follows the identity of the wrapped dictionary.
 */
package unnamed;

import android.util.Log;

public class PdfPage implements DataSource {
    public final PdfDict dictionary;
    public PageSize mediaBox;

    /**
     * Keeps the larger lower corner and smaller upper corner, e.g. media 0,0,612,792 and box
     * -10,50,700,800 give 0,50,612,792.
     */
    public final PageSize intersectBox(PageSize box) {
        PageSize mediaBox = this.getMediaBox();
        PageSize cropBox = new PageSize();
        cropBox.setLowerX(Math.max(mediaBox.getLowerX(), box.getLowerX()));
        cropBox.setLowerY(Math.max(mediaBox.getLowerY(), box.getLowerY()));
        cropBox.setUpperX(Math.min(mediaBox.getUpperX(), box.getUpperX()));
        cropBox.setUpperY(Math.min(mediaBox.getUpperY(), box.getUpperY()));
        return cropBox;
    }

    public PageSize getCropBox() {
        PdfArray cropBox = (PdfArray) PdfResourceUtils.getInheritable(this.dictionary, PdfName.CROP_BOX);
        return cropBox != null ? this.intersectBox(new PageSize(cropBox)) : this.getMediaBox();
    }

    public PageSize getMediaBox() {
        // Once set, the cached value is reused, so later MediaBox changes in the dictionary are
        // not seen.
        if (this.mediaBox == null) {
            PdfArray mediaBox = (PdfArray) PdfResourceUtils.getInheritable(this.dictionary, PdfName.MEDIA_BOX);
            if (mediaBox != null) {
                this.mediaBox = new PageSize(mediaBox);
            }
        }

        if (this.mediaBox == null) {
            Log.d("PdfBoxAndroid", "Can't find MediaBox, will use U.S. Letter");
            this.mediaBox = PageSize.LETTER;
        }

        return this.mediaBox;
    }

    public PageSize getCropBoxOrDefault() {
        return this.getCropBox();
    }

    public PdfPage() {
        this(PageSize.LETTER);
    }

    public PdfPage(PageSize pageSize) {
        // The size is stored only in the new dictionary; the mediaBox field stays null until
        // getMediaBox fills it.
        this.dictionary = new PdfDict();
        this.dictionary.setName(PdfName.TYPE, PdfName.PAGE);
        this.dictionary.setItem(PdfName.MEDIA_BOX, pageSize);
    }

    public PdfPage(PdfDict dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public PdfDict f() {
        return this.dictionary;
    }

    @Override
    public boolean equals(Object other) {
        // Two pages are equal only when they wrap the same PdfDict instance; hashCode uses that
        // dictionary too.
        return other instanceof PdfPage && ((PdfPage) other).f() == this.f();
    }

    @Override
    public int hashCode() {
        return this.dictionary.hashCode();
    }
}
