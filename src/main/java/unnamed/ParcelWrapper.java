/*
 * Reads and writes values through an Android Parcel and frames them into fields: a length int, an
 * id int, then the payload. startField writes a zero placeholder for the length, and finishField
 * patches in the real byte count once the payload is written. skipToField walks the frames from
 * currentPosition, jumping by each stored length until an id matches, and leaves the parcel at
 * that payload. slice returns a nested wrapper bounded by the frame that was just found.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public class ParcelWrapper extends ParcelWrapperBase {

    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final String indent;

    /**
     * Maps each field id to the offset of its length int; writing the same id again overwrites the
     * earlier entry.
     */
    public final SparseIntArray sectionStarts = new SparseIntArray();

    public int currentPosition;
    /**
     * -1 means no field is open, so finishField does nothing.
     */
    public int currentFieldId = -1;

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public void writeString(String value) {
        parcel.writeString(value);
    }

    @Override
    public void writeBytes(byte[] value) {
        // Length prefix, with -1 standing for null; readBytes turns a negative length back into
        // null.
        if(value != null) {
            parcel.writeInt(value.length);
            parcel.writeByteArray(value);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public byte[] readBytes() {
        int length = parcel.readInt();

        if (length < 0) {
            return null;
        }

        byte[] data = new byte[length];
        parcel.readByteArray(data);
        return data;
    }

    @Override
    public void writeParcelable(Parcelable value) {
        parcel.writeParcelable(value, 0);
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable(getClass().getClassLoader());
    }


    /**
     * size is taken as an absolute end offset, not a length counted from position.
     */
    public ParcelWrapper(Parcel parcel, int position, int size, String indent) {
        this.parcel = parcel;
        this.startPosition = position;
        this.endPosition = size;
        this.currentPosition = this.startPosition;
        this.indent = indent;
    }

    public ParcelWrapper(Parcel parcel){
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
    }

    @Override
    public ParcelWrapperBase slice(){
        int newStart = this.parcel.dataPosition();
        // After skipToField, the data position sits at the payload and currentPosition has moved
        // to the end of that frame, so the slice covers only that payload. Before any seek, the
        // slice keeps the parent's end.
        int newEnd = currentPosition == startPosition ? this.endPosition : currentPosition;
        String newIndent = indent + "  ";
        return new ParcelWrapper(this.parcel, newStart, newEnd, newIndent);
    }

    @Override
    public void startField(int id){
        // Closing the previous field first lets fields be written back to back without a separate
        // finishField call.
        finishField();
        currentFieldId = id;

        // Placeholder length, patched in finishField
        int fieldStart = this.parcel.dataPosition();
        sectionStarts.put(id, fieldStart);

        writeInt(0);
        writeInt(id);
    }

    @Override
    public void finishField(){
        if(currentFieldId < 0){
            return;
        }

        // The patched length counts from the length int, so the 8 header bytes are included: one
        // int payload gives 12. seekToField adds this length to a frame's start to reach the next
        // frame.
        int fieldStart = sectionStarts.get(currentFieldId);

        int end = this.parcel.dataPosition();
        this.parcel.setDataPosition(fieldStart);
        this.parcel.writeInt(end - fieldStart);
        this.parcel.setDataPosition(end);

    }

    @Override
    public boolean skipToField(int id) {

        int fieldData = seekToField(id);
        if(fieldData == -1){
            return false;
        }

        this.parcel.setDataPosition(fieldData);
        return true;
    }

    public final int seekToField(int id){
        for(;;){

            // Frames are consumed as they are passed, so ids must be asked for in the order they
            // were written; asking for one already passed returns -1.
            if(this.currentPosition >= this.endPosition) {
                return -1;
            }

            this.parcel.setDataPosition(this.currentPosition);

            int length = this.parcel.readInt();
            int fieldId = this.parcel.readInt();

            this.currentPosition += length;

            if(fieldId == id){
                return this.parcel.dataPosition();
            }

        }
    }

}
