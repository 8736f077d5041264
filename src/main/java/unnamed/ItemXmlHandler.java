/*
 * Builds a RecordedTrack from parser callbacks: createItem opens an ItemBuilder, the name, text
 * and number callbacks fill it, and endItem adds it to the track as a point. Segment starts and
 * stops each open a new track segment, onTagName names the track and enableCollector makes it
 * visible. Item data arriving with no item open is dropped, and numeric text counts only between
 * startNumeric and endNumeric. Most other callbacks do nothing. Read the result through
 * getCollector after parsing.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemXmlHandler implements SaxContentHandler {
    /**
     * Single track filled over the whole parse; it is never replaced, so one handler instance
     * yields one track.
     */
    public RecordedTrack collector = new RecordedTrack();
    /**
     * Item being built; null before the first createItem and after each endItem, and every item
     * setter below ignores calls while it is null.
     */
    public ItemBuilder item=null;
    /**
     * Defaults to false, so numeric text before any startNumeric is ignored.
     */
    public boolean inNumeric;


    /**
     * Empty callbacks like this one ignore their input and change no state.
     */
    @Override
    public void onStartRecord(String name, Attributes attrs) throws SAXException {

    }

    @Override
    public void onEndRecord() throws SAXException {

    }

    @Override
    public void onStartDocument() throws SAXException {

    }

    @Override
    public void onStartSection(String tag, Attributes attrs) throws SAXException {

    }

    @Override
    public void onEndSection() throws SAXException {

    }

    @Override
    public void startCollecting(Attributes attrs) throws SAXException {
        // Starting and both stopping callbacks all begin a new segment, so each collection
        // boundary splits the track.
        collector.startNewSegment();
    }

    @Override
    public void startNumeric(Attributes attrs) throws SAXException {inNumeric=true;
    }

    @Override
    public void onTagName(String name, Attributes attrs) throws SAXException {collector.setName(name);
    }

    @Override
    public void onItemText(String name, Attributes attrs) throws SAXException {
        if (item!=null) {
            item.setItemText(name);
        }
    }

    @Override
    public void onEntity(String name, Attributes attrs) throws SAXException {

    }

    @Override
    public void onStartCdata(String name, Attributes attrs) throws SAXException {

    }

    @Override
    public void onEndCdata() throws SAXException {

    }

    @Override
    public void onTagExtra(Attributes attrs) throws SAXException {

    }

    @Override
    public void setName(String name, Attributes attrs) throws SAXException {
        if (item!=null) {
            item.setName(name);
        }

    }

    @Override
    public void setTextValue(String name, Attributes attrs) throws SAXException {
        if (item!=null) {
            item.setValue(name);
        }

    }

    @Override
    public void enableCollector() throws SAXException {
        // Only switches visibility on; nothing in this handler switches it off.
        collector.setVisible(true);

    }

    @Override
    public void stopCollectingK(Attributes attrs) throws SAXException {
        collector.startNewSegment();

    }

    @Override
    public void onDefaultC(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultZ(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void createItem(Attributes attrs) throws SAXException {
        // Replaces any item still open without adding it, so an item is kept only if endItem runs
        // before the next createItem.
        item = new ItemBuilder();

    }

    @Override
    public void endItem() throws SAXException {
        // Adds the item once and clears it; a second endItem without a new createItem adds
        // nothing.
        if (item!=null)
            collector.addPoint(item);
        item=null;
    }

    @Override
    public void onDefaultO(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultH(Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultI(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultI0(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultA(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultB(Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultM(String s, Attributes attributes) throws SAXException {

    }


    @Override
    public void onDefaultU() throws SAXException {

    }

    @Override
    public void onDefaultV(Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultX() throws SAXException {

    }

    @Override
    public void onStartTag(Attributes attrs) throws SAXException {

    }

    @Override
    public void onEndPrefix(String prefix, Attributes attrs) throws SAXException {

    }

    @Override
    public void onText(String s, Attributes attributes) throws SAXException {
        // Each chunk goes to appendText, so text split over several calls reaches the same item.
        if (item!=null)
            item.appendText(s);

    }

    @Override
    public void onProcessing(String prefix, Attributes attrs) throws SAXException {

    }

    @Override
    public void onStartAttr(Attributes attrs) throws SAXException {

    }

    @Override
    public void onEndAttr() throws SAXException {

    }

    @Override
    public void onIntText(String intText, Attributes attrs) throws SAXException {
        try {
            // Text that is not a plain base-10 int, e.g. "12.5", "" or a value above 2147483647,
            // throws NumberFormatException, which is swallowed and leaves the item unchanged.
            if (item!=null)
                item.setIntValue(Integer.parseInt(intText));
        }catch (NumberFormatException e){

        }
    }

    @Override
    public void onNumericText(String num, Attributes attrs) throws SAXException {
        // Needs both an open numeric section and an open item; the text is parsed as an int, so
        // "3.0" is dropped as in onIntText.
        if (inNumeric)
            if (item!=null)
                try {
                    item.setNumericValue(Integer.parseInt(num));
                }catch (NumberFormatException e){

                }
    }

    @Override
    public void onDefaultE(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultE0(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultA0(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultD(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultD0() throws SAXException {

    }

    @Override
    public void onDefaultN(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultL(Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultB0(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultT(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultG(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultQ(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void endNumeric() throws SAXException {inNumeric=false;

    }

    @Override
    public void onDefaultR(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultG0() throws SAXException {

    }

    @Override
    public void onDefaultY(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultW(Attributes attributes) throws SAXException {

    }

    @Override
    public void onDefaultH0(String s, Attributes attributes) throws SAXException {

    }

    @Override
    public void onStartGroup() throws SAXException {

    }

    @Override
    public void onEndGroup() throws SAXException {

    }

    @Override
    public void stopCollecting(Attributes attrs) throws SAXException {
        collector.startNewSegment();
    }

    @Override
    public void onDefaultC0(Attributes attrs ) throws SAXException {

    }

    @Override
    public void onDefaultS(String tag, Attributes attrs) throws SAXException {

    }

    /**
     * Returns the live track held in the public field, not a copy.
     */
    public RecordedTrack getCollector() {
        return collector;
    }
}
