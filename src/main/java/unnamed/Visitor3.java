/*
 * Single callback receiving a TypeVisitorNode to visit.
 */
package unnamed;

public interface Visitor3 {

    public void onVisit(TypeVisitorNode node);
}
