// Part of the stand-in for AMap's geocoding server: a place of the list shipped beside this file
// (places.txt), which is read once.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

final class Place {
    final String city;
    final String name;
    final LatLonPoint point;

    private Place(String city, String name, LatLonPoint point) {
        this.city = city;
        this.name = name;
        this.point = point;
    }

    private static List<Place> all;

    static synchronized List<Place> all() {
        if (all == null) {
            all = new ArrayList<>();
            InputStream in = Place.class.getResourceAsStream("places.txt");
            if (in != null) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String[] f = line.trim().split("\\|");
                        if (f.length == 4 && !line.startsWith("#")) {
                            all.add(new Place(f[0], f[1], new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]))));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return all;
    }
}
