/*
 * Holds a flag, an optional Long and an enabled switch, with two byte helpers.
 */
package unnamed;

public class ValueHolder implements DataItem {

    public boolean flag;

    public Long longValue;

    public boolean enabled = true;


    public byte highByte(int value){
        // Gives bits 8 to 15 of value; 0x1234 gives 0x12.
        return (byte) ((value >> 8) & 0xffff);
    }

    public byte signedToByte(short b) {
        // Subtracts 32768 before taking the high byte; 0 gives -32768 >> 8 = -128.
        return (byte) ((b-32768) >> 8);
    }

    public boolean isFlag() {
        return flag;
    }

    public Long getLongValue() {
        return longValue;
    }
}
