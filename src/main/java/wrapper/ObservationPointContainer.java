/*
 * Holds observation points in a private list and exposes them only through iteration, so for-each
 * loops can walk them.
 */
package wrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObservationPointContainer implements Iterable<ObservationPoint> {

    private final List<ObservationPoint> obsl= new ArrayList<ObservationPoint>();
    
    @Override
    public Iterator<ObservationPoint> iterator() {
        return obsl.iterator();
    }
    
}
