/*
 * Decodes a binary cross-reference stream from the given dictionary and records where each object
 * lives in the TileWriter sink. readEntries first expands the Index pairs into a flat list of
 * object ids. It then reads fixed-size records whose three field widths come from the Widths
 * array, and pairs each record with the next id in that list. Type 1 records store an offset with
 * a generation, type 2 records store a negated object stream number, and any other type stores
 * nothing. The stream is closed when reading ends.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BinaryTrackReader extends BaseReader {

	public PdfDictionary dictionary;
	public TileWriter sink;

	/**
	 * The base reader gets the stream opened from the dictionary, while the source argument is
	 * only stored.
	 */
	public BinaryTrackReader(PdfDictionary dictionary, PdfStream source, TileWriter sink) throws IOException {
		super(dictionary.openStream());
		this.source = source;
		this.dictionary = dictionary;
		this.sink = sink;
	}

	public void readEntries() throws IOException {
		try {
			PdfArray widths = (PdfArray) this.dictionary.getItem(PdfName.WIDTHS);
			PdfArray obIndex = (PdfArray) this.dictionary.getItem(PdfName.INDEX);
			// With no Index array, ids run from 0 for Size entries, so Size 5 covers ids 0 to 4.
			if (obIndex == null) {
				obIndex = new PdfArray();
				obIndex.add(COSInteger.ZERO);
				obIndex.add(this.dictionary.getItem(PdfName.SIZE));
			}
			// Ids are flattened in index order, so an index of 10 2 20 1 gives 10, 11, 20, and the
			// nth record belongs to the nth id.
			List<Long> ids = new ArrayList<>();
			// The index holds pairs of first object number and object count
			Iterator<AbstractToggle> indexIterator = obIndex.iterator();
			while (indexIterator.hasNext()) {
				long firstId = ((COSInteger) indexIterator.next()).longValue();
				int length = ((COSInteger) indexIterator.next()).intValue();
				for (int i = 0; i < length; i++) {
					ids.add(firstId + i);
				}
			}
			Iterator<Long> iterator = ids.iterator();

			int t = widths.getInt(0);
			int offsetGenerationSize = widths.getInt(1);
			int streamSize = widths.getInt(2);
			// Each record is the sum of the three widths, for example Widths 1 2 1 give four-byte
			// records.
			int entrySize = t + offsetGenerationSize + streamSize;
			// Reading stops when LocationBus reports nothing available or when the ids run out,
			// whichever comes first; ids left over get no entry.
			while (LocationBus.available() > 0 && ((iterator.hasNext()))) {
				byte[] entry = new byte[entrySize];
				LocationBus.read(entry);

				int type = 0;
				for (int i = 0; i < t; i++) {
					// Fields are big-endian, so with t of 2 the bytes 00 01 give type 1; with t of
					// 0 the type stays 0 and matches no case.
					type += (entry[i] & 0xff) << (t - i - 1) * 8;
				}
				long oid = iterator.next().longValue();
				// Type 1 holds an offset and a generation, type 2 an object stream number
				switch (type) {
					// With Widths 1 2 1, the record 01 00 1A 00 gives type 1, offset 26 and
					// generation 0.
					case 1: {
						int offset = 0;
						for (int i = 0; i < offsetGenerationSize; i++) {
							offset += (entry[i + t] & 0xff) << (offsetGenerationSize - i - 1) * 8;
						}
						int gen = 0;
						for (int i = 0; i < streamSize; i++) {
							gen += (entry[i + t + offsetGenerationSize] & 0xff) << (streamSize - i - 1) * 8;
						}
						OrderKey key = new OrderKey(oid, gen);
						this.sink.putOffset(key, (int) offset);
						break;
					}
					case 2: {
						int objectStreamNumber = 0;
						for (int i = 0; i < offsetGenerationSize; i++) {
							objectStreamNumber += (entry[i + t] & 0xff) << (offsetGenerationSize - i - 1) * 8;
						}
						OrderKey key = new OrderKey(oid, 0);
						// The number is stored negated with generation 0, so the bytes 01 02 in a
						// two-byte field become -258 and cannot be mistaken for a file offset.
						this.sink.putOffset(key, -objectStreamNumber);
						break;
					}
				}
			}
		} finally {
			// Closing sits in finally, so it also runs when a cast or a read throws.
			LocationBus.close();
		}
	}
}
