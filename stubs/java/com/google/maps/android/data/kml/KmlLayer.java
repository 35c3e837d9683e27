/* Stand-in for android-maps-utils' com.google.maps.android.data.kml.KmlLayer (it goes with the Google Maps stand-in): parses the KML's Documents, Folders and Placemarks (LineString, Polygon) and draws them as polylines. */
package com.google.maps.android.data.kml;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Geometry;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class KmlLayer {
    private final GoogleMap map;
    private final KmlContainer root = new KmlContainer();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws IOException, SAXException, ParserConfigurationException {
        this.map = map;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        read(factory.newDocumentBuilder().parse(stream).getDocumentElement(), root);
    }

    public Iterable<KmlContainer> getContainers() {
        return root.containers;
    }

    public void addLayerToMap() {
        draw(root);
    }

    private void draw(KmlContainer container) {
        for (KmlPlacemark placemark : container.placemarks) {
            Geometry<?> geometry = placemark.getGeometry();
            // A polygon goes on the map here as a polyline along its outer ring, with inner rings
            // dropped, whereas the library's KmlLayer adds it as a filled Polygon.
            map.addPolyline(new PolylineOptions().addAll(geometry instanceof KmlPolygon
                    ? ((KmlPolygon) geometry).getOuterBoundaryCoordinates() : ((KmlLineString) geometry).getGeometryObject()));
        }
        for (KmlContainer child : container.containers) draw(child);
    }

    private static void read(Element element, KmlContainer container) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            String name = name(node);
            if (name.equals("Document") || name.equals("Folder")) {
                KmlContainer inner = new KmlContainer();
                read((Element) node, inner);
                container.containers.add(inner);
            } else if (name.equals("Placemark")) {
                Element line = first((Element) node, "LineString"), ring = first((Element) node, "outerBoundaryIs");
                // A Placemark with a Point or any other geometry is skipped here, where the
                // library would add a marker for a Point.
                if (line != null) container.placemarks.add(new KmlPlacemark(new KmlLineString(coordinates(line))));
                else if (ring != null) container.placemarks.add(new KmlPlacemark(new KmlPolygon(coordinates(ring))));
            }
        }
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static Element first(Element element, String name) {
        NodeList all = element.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) if (name(all.item(i)).equals(name)) return (Element) all.item(i);
        return null;
    }

    private static List<LatLng> coordinates(Element element) {
        List<LatLng> points = new ArrayList<>();
        for (String tuple : first(element, "coordinates").getTextContent().trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length > 1) points.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
        }
        return points;
    }
}
