/*
 * Reads the coordinates property from the input and converts it through yr2.c and then the
 * inherited a.c; a simply delegates to parseCoordinates.
 */
package unnamed;

public class PointCoordinatesParser extends fa0
    implements af1<wx1>
{
    public PointCoordinatesParser(ze1 config) { super(config); }
    
    @Override
    public wx1 a(vt1 jp) throws st1 {
        return parseCoordinates(jp);
    }

    public wx1 parseCoordinates(vt1 jp) {
        return a.c(yr2.c(jp.p("coordinates")));
    }

}
