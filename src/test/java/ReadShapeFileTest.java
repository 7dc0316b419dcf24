/*
 * Opens a shapefile from the test resources through GeoTools, gets its feature source and feature
 * collection, and checks that the collection is not null, disposing the data store afterwards.
 */
import java.io.File;
import java.io.IOException;

import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.junit.Assert;
import org.junit.Test;

public class ReadShapeFileTest {

    @Test
    public void readShapeFile() throws IOException {
        // This relative path resolves against the working directory, so the test must run from the
        // project root.
        File file = new File("src//test//resources//zuid_holland_outline//zuid_holland.shp");
        FileDataStore store = FileDataStoreFinder.getDataStore(file);
        try {
            SimpleFeatureSource featureSource = store.getFeatureSource();

            SimpleFeatureCollection features = featureSource.getFeatures();

            Assert.assertNotNull(features);
        } finally {
            // Sitting in the finally block, dispose runs even when getting the features or the
            // assertion fails.
            store.dispose();
        }
    }
}
