/*
 * Single-method callback that receives one course message object.
 */
package unnamed;

public interface Callback2 {

    void accept(CourseMesg courseMesg);
}
