// Stand-in for AMap's com.amap.api.services.route.RideRouteResult.
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class RideRouteResult extends RouteResult {
    private final List<RidePath> paths;

    RideRouteResult(RouteSearch.FromAndTo fromAndTo, RidePath path) {
        super(fromAndTo);
        paths = Collections.singletonList(path);
    }

    public List<RidePath> getPaths() {
        return paths;
    }
}
