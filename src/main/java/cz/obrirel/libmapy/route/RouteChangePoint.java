/*
 * Holds one turn on a route: its location, turn code, next street name, road depth, index and an
 * estimated time. Route.addChangePoint builds one for each change point and keeps it in its list,
 * while passing the same coordinates and index to native code. Setters let later code adjust every
 * field except the location, which is fixed at construction.
 */
package cz.obrirel.libmapy.route;

import cz.telsavan.location.AnuLocation;

/**
 * Informace k vectoru routy
 */
public class RouteChangePoint {
    private AnuLocation mLocation;
    // Typ křižovatky, L, LL, XL, RR, etc
    private String mDirection;
    // Jméno další ulice
    private String mNextName;
    // Jedná o úroveň ulice(např. dálnice má 4 nebo větší)
    private int mDepth;
    private int mIndex;
    // Odhadovaný čas
    private int mTime;

    public RouteChangePoint(AnuLocation location, String direction, String nextName, int index, int depth) {

        mDirection = direction;
        mNextName = nextName;
        mDepth = depth;
        mIndex = index;
        mLocation = location;
    }

    /**
     * The constructor never sets mTime, so this returns 0 until setTime is called.
     */
    public int getTime() {
        return mTime;
    }

    public void setTime(int time) {
        mTime = time;
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public String getNextName() {
        return mNextName;
    }

    public void setNextName(String nextName) {
        mNextName = nextName;
    }

    public int getDepth() {
        return mDepth;
    }

    public void setDepth(int depth) {
        mDepth = depth;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public AnuLocation getLocation() {
        return mLocation;
    }
}
