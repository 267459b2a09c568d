/*
 * Plain holder of map geometry for osmdroid: a centre coordinate, a bounding box with its four
 * edge values, and a polygon with its points.
 */
package classes;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polygon;

public class CityCords {
    public double lat, lon;
    public BoundingBox boundingBox;
    public double south;
    public double west;
    public double north;
    public double east;
    public Polygon polygon;
    public ArrayList<GeoPoint> points;
}
