package cz.obrirel.libmapy.route;

import android.graphics.Rect;

import cz.telsavan.location.AnuLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Contain route parametr as vector list{@link #mChangePoints}
 * Constructor creates native route
 * nativeAddChangePoint, nativeAddPassPoint, nativeCreteRoute -
 * create native route to render
 */
public class Route {

    private RouteType mRouteType;
    // List of vector on route
    private List<RouteChangePoint> mChangePoints;
    // Id of native route object
    private long mNativeHandler;
    private Rect mRouteBox = new Rect();

    private int mLength;
    private int mTime;

    private AnuLocation mStart;
    private AnuLocation mEnd;
    private List<RouteType> mUnavailableRouteType = new ArrayList<>();

    /**
     * The native route is created before any point exists, and every later add call targets this
     * handle. start and end must be non-null because the box is built from them.
     */
    public Route(int time, int length, AnuLocation start, AnuLocation end) {

        mLength = length;
        mTime = time;
        mStart = start;
        mEnd = end;
        mNativeHandler = nativeCreteRoute();
        mChangePoints = new ArrayList<>();

        // The box starts as the rectangle spanned by start and end. sort() swaps edges so left <=
        // right and top <= bottom. Example: start (10,50) and end (30,20) give (10,20,30,50).
        mRouteBox.set(mStart.getLocalMapSpaceX(), mStart.getLocalMapSpaceY(), mEnd.getLocalMapSpaceX(), mEnd.getLocalMapSpaceY());
        mRouteBox.sort();
    }

    public long getNativeHandler() {
        return mNativeHandler;
    }

    /**
     * Add vector point to route
     * direction - L,R,XK, etc
     * depth - for example JG1 have depth 1, JG is two lane road(depth 2)
     **/
    public void addChangePoint(AnuLocation location, String direction, String nextName, int index, int depth) {

        int x = location.getLocalMapSpaceX();
        int y = location.getLocalMapSpaceY();
        // Only change points grow the box. Points from addRoutePoint and addPassPoint never do, so
        // the box may not cover the whole drawn line.
        mRouteBox.union(x, y);

        // The Java list and the native route both get change points in call order, with the same
        // index.
        mChangePoints.add(new RouteChangePoint(location, direction, nextName, index, depth));
        nativeAddChangePoint(mNativeHandler, x, y, index);
    }

    /**
     * Call native function and updated route in MAPA
     */
    public void addRoutePoint(AnuLocation location, boolean changePoint, int sectionIndex) {

        nativeAddRoutePoint(mNativeHandler, location.getLocalMapSpaceX(), location.getLocalMapSpaceY(), changePoint, sectionIndex);
    }

    /**
     * x and y are forwarded as given. Callers pass the same Local Map Space values the AnuLocation
     * overload extracts.
     */
    public void addRoutePoint(int x, int y, boolean changePoint, int sectionIndex) {

        nativeAddRoutePoint(mNativeHandler, x, y, changePoint, sectionIndex);
    }

    public void addPassPoint(int x, int y) {
        nativeAddPassPoint(mNativeHandler, x, y);
    }

    public List<RouteChangePoint> getRouteChanges() {
        // Returns the live list, so changes made by callers alter this route's change points.
        return mChangePoints;
    }

    /**
     * In mrtrs
     */
    public int getRouteLength() {

        return mLength;
    }

    /**
     * In second
     */
    public int getRouteTime() {
        return mTime;
    }

    public AnuLocation getStart() {
        return mStart;
    }

    /**
     * Only the field changes. The route box and the native route keep the old start.
     */
    public void setStart(AnuLocation start) {
        mStart = start;
    }

    public AnuLocation getEnd() {
        return mEnd;
    }

    public void setRouteType(RouteType type) {
        mRouteType = type;
    }

    public RouteType getRouteType() {
        return mRouteType;
    }

    /**
     * Return route area boundaries in LMS coordinates
     */
    public Rect getRouteBox() {
        // Returns the internal Rect, not a copy. Mutating it changes this route's box.
        return mRouteBox;
    }

    public void addUnavailableRouteType(RouteType routeType) {
        mUnavailableRouteType.add(routeType);
    }


    public List<RouteType> getUnavailableRouteType() {
        return mUnavailableRouteType;
    }

    public void setUnavailableRouteType(List<RouteType> UnavailableRouteType) {
        // Stores the caller's list itself. Later addUnavailableRouteType calls add to that list.
        mUnavailableRouteType = UnavailableRouteType;
    }

    /**
     * Add to native route new one pass point
     */
    native void nativeAddPassPoint(long native_handler, int x, int y);

    /**
     * Add to native change point
     */
    native void nativeAddChangePoint(long native_handler, int x, int y, int index);

    /**
     * Add to native route point, changePoint - whether the point is a change point, sectionIndex - index of the route section
     */
    native void nativeAddRoutePoint(long native_handler, int x, int y, boolean changePoint, int sectionIndex);

    /**
     * Create native object for route.
     * @return native handler
     */
    native long nativeCreteRoute();

    /**
     * routeType holds a string that differs from the constant name (CAR carries "autem"). name()
     * and routeType are not interchangeable.
     */
    public enum RouteType {

        NONE("none"),
        CAR("autem"),
        CYKLO("nakole"),
        WALK("pesky"),
        SKI("lyze");

        public final String routeType;

        RouteType(String status) {
            this.routeType = status;
        }
    }

    public enum RoutingTypeCyklo {

        CYKLO("cyklo"),
        BOTH("both"),
        ROUTE("route");

        public final String routingType;

        RoutingTypeCyklo(String str) {
            this.routingType = str;
        }
    }

    public enum RoutingTypeCar {

        FAST("fast"),
        SHORT("short"),
        ECONOMIC("economic");

        public final String routingType;

        RoutingTypeCar(String str) {
            this.routingType = str;
        }
    }
}
