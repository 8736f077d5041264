/*
 * SaxReader, the reader in this code, calls eleven of these methods: onStartDocument,
 * startCollecting, stopCollecting, onTagName, createItem, endItem, setName, setTextValue,
 * startNumeric, onNumericText and endNumeric. It calls none of the others. Since no method has a
 * default body, every implementer must still define all of them. Every Attributes argument
 * SaxReader passes to an end callback or a text callback is null.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The callbacks SaxReader makes while it reads a TCX file: collecting spans (activity, lap, track),
 * the activity name, trackpoints (createItem/endItem) and their fields (setName, then setTextValue),
 * and every other element under a name of its own that a handler may ignore.
 */
public interface SaxContentHandler {
    void onStartRecord(String name, Attributes attrs) throws SAXException;
    void onEndRecord() throws SAXException;
    /**
     * Called once, before any other callback.
     */
    void onStartDocument() throws SAXException;
    void onStartSection(String tag, Attributes attrs) throws SAXException;
    void onEndSection() throws SAXException;
    /**
     * Called when an Activity, Course, Lap or Track starts. These spans can nest, such as a Lap
     * inside an Activity, so an implementer must handle several open at once. Each one is closed
     * by a stopCollecting call.
     */
    void startCollecting(Attributes attrs) throws SAXException;
    /**
     * Opens a heart-rate element. Until endNumeric, its children produce no setName call, and its
     * Value arrives through onNumericText.
     */
    void startNumeric(Attributes attrs) throws SAXException;
    /**
     * Gets the trimmed, non-empty text of any Id or Name element outside a Trackpoint, so it can
     * come more than once per file.
     */
    void onTagName(String name, Attributes attrs) throws SAXException;
    void onItemText(String name, Attributes attrs) throws SAXException;
    void onEntity(String name, Attributes attrs) throws SAXException;
    void onStartCdata(String name, Attributes attrs) throws SAXException;
    void onEndCdata() throws SAXException;
    void onTagExtra(Attributes attrs) throws SAXException;
    /**
     * Called at the start of every element inside a Trackpoint, wrappers included. A wrapper's
     * name is therefore followed directly by its child's name, and a text value belongs to the
     * most recent name.
     */
    void setName(String name, Attributes attrs) throws SAXException;
    /**
     * Gets the trimmed, non-empty text of an element inside a Trackpoint. A wrapper whose own text
     * is only whitespace produces no call.
     */
    void setTextValue(String name, Attributes attrs) throws SAXException;
    void enableCollector() throws SAXException;
    void stopCollectingK(Attributes attrs) throws SAXException;
    void onDefaultC(String s, Attributes attributes) throws SAXException;
    void onDefaultZ(String s, Attributes attributes) throws SAXException;
    /**
     * Opens a Trackpoint; the calls that follow, up to endItem, describe this one point.
     */
    void createItem(Attributes attrs) throws SAXException;
    void endItem() throws SAXException;
    void onDefaultO(String s, Attributes attributes) throws SAXException;
    void onDefaultH(Attributes attributes) throws SAXException;
    void onDefaultI(String s, Attributes attributes) throws SAXException;
    void onDefaultI0(String s, Attributes attributes) throws SAXException;
    void onDefaultA(String s, Attributes attributes) throws SAXException;
    void onDefaultB(Attributes attributes) throws SAXException;
    void onDefaultM(String s, Attributes attributes) throws SAXException;
    void onDefaultU() throws SAXException;
    void onDefaultV(Attributes attributes) throws SAXException;
    void onDefaultX() throws SAXException;
    void onStartTag(Attributes attrs) throws SAXException;
    void onEndPrefix(String prefix, Attributes attrs) throws SAXException;
    void onText(String s, Attributes attributes) throws SAXException;
    void onProcessing(String prefix, Attributes attrs) throws SAXException;
    void onStartAttr(Attributes attrs) throws SAXException;
    void onEndAttr() throws SAXException;
    void onIntText(String intText, Attributes attrs) throws SAXException;
    /**
     * The trimmed Value text, which unlike the other text callbacks may be empty.
     */
    void onNumericText(String num, Attributes attrs) throws SAXException;
    void onDefaultE(String s, Attributes attributes) throws SAXException;
    void onDefaultE0(String s, Attributes attributes) throws SAXException;
    void onDefaultA0(String s, Attributes attributes) throws SAXException;
    void onDefaultD(String s, Attributes attributes) throws SAXException;
    void onDefaultD0() throws SAXException;
    void onDefaultN(String s, Attributes attributes) throws SAXException;
    void onDefaultL(Attributes attributes) throws SAXException;
    void onDefaultB0(String s, Attributes attributes) throws SAXException;
    void onDefaultT(String s, Attributes attributes) throws SAXException;
    void onDefaultG(String s, Attributes attributes) throws SAXException;
    void onDefaultQ(String s, Attributes attributes) throws SAXException;
    void endNumeric() throws SAXException;
    void onDefaultR(String s, Attributes attributes) throws SAXException;
    void onDefaultG0() throws SAXException;
    void onDefaultY(String s, Attributes attributes) throws SAXException;
    void onDefaultW(Attributes attributes) throws SAXException;
    void onDefaultH0(String s, Attributes attributes) throws SAXException;
    void onStartGroup() throws SAXException;
    void onEndGroup() throws SAXException;
    /**
     * Closes the most recent startCollecting span; its argument is always null from SaxReader.
     */
    void stopCollecting(Attributes attrs) throws SAXException;
    void onDefaultC0(Attributes attrs) throws SAXException;
    void onDefaultS(String tag, Attributes attrs) throws SAXException;
}
