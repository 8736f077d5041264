package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract base class which encodes or decodes from one stream to another.
 *
 */
public abstract class PdfFilter
{
    /**
     * Return the DecodeParms dictionary for PDF filters.
     *
     * @param dict dictionary containing the Decodes filter info
     * @param idx index to check
     * @return a Dictionary containing decode parameters.
     */
    public static PdfDict getDecodeParams(PdfDict dict, int idx)
    {
        // Accepts the entry under either the full or the abbreviated key.
        AbstractToggle dpEntry = dict.getDictionaryObject(PdfName.DECODE_PARAMS, PdfName.DECODE_PARAMS_SHORT);
        if(dpEntry instanceof PdfDict)
        {
            return (PdfDict)dpEntry;
        }
        else if (dpEntry instanceof PdfArray)
        {
            PdfArray dpArray = (PdfArray) dpEntry;
            // In array form, the entry at idx belongs to the filter at the same position. An index
            // past the end falls through to an empty dictionary.
            if (idx < dpArray.size())
            {
                Object dpItem = dpArray.getObject(idx);
                if (dpItem instanceof PdfDict)
                {
                    return (PdfDict) dpItem;
                }
            }
        }
        else if(dpEntry!=null)
        {
            // An unexpected type is only logged, and the caller still gets an empty dictionary.
            Log.e("PdfBoxAndroid", "Expected DecodeParams to be an Array or Dictionary but found "
                    + dpEntry.getClass().getName());
        }
        // Never returns null. A missing or out-of-range entry yields a new empty dictionary.
        return new PdfDict();
    }

    /**
     * Decompress the input stream.
     *
     * @param compressedData The compressed byte stream.
     * @param result The place to write to uncompressed byte stream.
     * @param parameters The parameters used to decompress the data.
     * @throws IOException If there is an error decompressing the stream.
     */
    public abstract void decodeData(InputStream compressedData, OutputStream result,
                                    PdfDict parameters) throws IOException;

    /**
     * Compress the input stream.
     *
     * @param rawData The uncompressed byte stream.
     * @param result The place to write to compressed byte stream.
     * @param parameters The parameters used to compress the data.
     * @param index The stream index used to compress the data.
     * @return The results of the compression.
     * @throws IOException If there is an error compressing the stream.
     */
    public abstract StreamResult2 encodeData(InputStream rawData, OutputStream result,
                                         PdfDict parameters, int index) throws IOException;

    /**
     * Decodes the input stream with the given parameters.
     */
    public final void decode(InputStream encoded,
                             OutputStream decoded,
                             PdfDict parameters,
                             int index) throws IOException
    {
        // Subclasses are given the read-only form of the parameters, not the dictionary itself.
        decodeData(encoded, decoded, parameters.asReadOnly());
    }
}
