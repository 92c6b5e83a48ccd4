// Stand-in for AMap's com.amap.api.services.route.DriveRouteResult: the app asks for no drive
// routes, so the stand-in never makes one.
package com.amap.api.services.route;

public class DriveRouteResult {
}
