// Stand-in for AMap's com.amap.api.services.route.BusRouteResult: the app asks for no bus
// routes, so the stand-in never makes one.
package com.amap.api.services.route;

public class BusRouteResult {
}
