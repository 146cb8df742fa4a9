package cz.obrirel.libmapy.util;

import java.math.BigDecimal;

/**
 * Utility class for various work with Mapy coordinate systems (PPX, PPY, Local Map Space, UTM, WGS84 etc.)
 */
public final class MapMath {

    /**
     * Calculate world UTM Northing coordinate from Planar Pixel projection space Y coordinate (PPY)
     *
     * @param ppy Planar Pixel projection space PPY coordinate
     * @return Respective world UTM Northing coordinate
     */
    public static double ppNorthing2utm(int ppy) {
        // PPY counts 32 units per meter, offset by 1,300,000 m. Example: ppy 0 gives 1300000.0 and
        // ppy 32 gives 1300001.0.
        return ppy / 32.0 + 1300000.0;
    }

    /**
     * Calculate world UTM Easting coordinate from Planar Pixel projection space X coordinate (PPX)
     *
     * @param ppx Planar Pixel projection space PPX coordinate
     * @return Respective world UTM Easting coordinate
     */
    public static double ppEasting2utm(int ppx) {
        // Same 32 units per meter, offset by -3,700,000 m. Example: ppx 0 gives -3700000.0.
        return ppx / 32.0 - 3700000.0;
    }

    /**
     * Convert coordinate value from degrees to radians
     *
     * @param deg Angle in degrees
     * @return Angle in radians
     */
    public static double deg2rad(double deg) {
        return deg / 180.0 * Math.PI;
    }

    /**
     * Calculate meridian (from degrees) from UTM zone to radians (return coordinate in radians sytem)
     *
     * @param utmZone UTM zone where (1 <= utmZone <= 60)
     * @return meridian in radians, -1 for an invalid zone
     */
    public static double getCM(int utmZone) {
        // -1 is also a plausible radian value. wgs2utm and utm2wgs use the result without checking
        // it.
        if (utmZone < 1 || utmZone > 60) {
            return -1;
        }

        // The central meridian in degrees is zone*6 - 183. Zone 33 gives 15°, zone 1 gives -177°.
        return (utmZone * 6 - 183) / 180.0 * Math.PI;
    }

    /**
     * WGS84 to UTM conversion
     *
     * @param lat Latitude, WGS84 coordinate in radians
     * @param lon Longitude, WGS84 coordinate in radians
     * @param zone UTM zone where (1 <= utmZone <= 60)
     * @return UTM coordinates in respective zone
     */
    public static double[] wgs2utm(double lat, double lon, int zone) {
        // world constants for ellipsoid
        final double units = 1; // in meters
        final double k = 0.9996; // scale factor on the central meridian
        final double a = 6378137; // semi-major
        final double f = 0.0033528106647474805; // flattening of the ellipsoid
        double b = a * (1 - f); // semi-minor
        // This is the squared eccentricity, about 0.00669, and the series below use it as e².
        double e = (a * a - b * b) / (a * a); // eccentricity

        //calculation on lat lon

        double x0 = 0; // false Northing
        double y0 = 500000; // false Easting

        // Longitude offset from the central meridian in radians. The series is accurate only for
        // small offsets, i.e. near the zone.
        double w = lon - getCM(zone);
        double t = Math.tan(lat);
        double rho = a * (1 - e) / Math.pow(1.0 - e * Math.sin(lat) * Math.sin(lat), 1.5);
        double nu = a / Math.sqrt(1 - e * Math.sin(lat) * Math.sin(lat));
        double psi = nu / rho;

        double mA, mB, mC, mD;
        mA = 1 - e / 4.0 - 3 * e * e / 64.0 - 5.0 * Math.pow(e, 3) / 256.0;
        mB = 3 / 8.0 * (e * e / 4.0 + e + 15 * Math.pow(e, 3) / 128);
        mC = 15 / 256.0 * (e * e + 3 * Math.pow(e, 3) / 4.0);
        mD = 35 * Math.pow(e, 3) / 3072.0;
        // Meridian arc length in meters from the equator to lat.
        double m = a * (mA * lat - mB * Math.sin(2 * lat) + mC * Math.sin(4 * lat) - mD * Math.sin(6 * lat));
        double nut1 = w * w / 6.0 * Math.cos(lat) * Math.cos(lat) * (psi - t * t);
        double nut2 = Math.pow(w, 4) / 120 * Math.pow(Math.cos(lat), 4) * (4 * Math.pow(psi, 3) * (1 - 6 * t * t) + psi * psi * (1 + 8 * t * t) - 2 * psi * t * t + Math.pow(t, 4));
        double nut3 = Math.pow(w, 6) / 5040 * Math.pow(Math.cos(lat), 6) * (61 - 479 * t * t + 179 * (Math.pow(t, 4)) - Math.pow(t, 6));

        // easting - x, northing - y
        double easting = y0 + k * nu * w * Math.cos(lat) * (1 + nut1 + nut2 + nut3) / units;

        double mut1 = w * w / 2 * nu * Math.sin(lat) * Math.cos(lat);
        double mut2 = Math.pow(w, 4) / 24 * nu * Math.sin(lat) * Math.pow(Math.cos(lat), 3) * (4 * psi * psi + psi - t * t);
        double mut3 = Math.pow(w, 6) / 720 * nu * Math.sin(lat) * Math.pow(Math.cos(lat), 5) * (8 * Math.pow(psi, 4) * (11 - 24 * t * t) - 28 * Math.pow(psi, 3) * (1 - 6 * t * t) + psi * psi * (1 - 32 * t * t) - 2 * psi * t * t + Math.pow(t, 4));
        double mut4 = Math.pow(w, 8) / 40320 * nu * Math.sin(lat) * Math.pow(Math.cos(lat), 7) * (1385 - 3111 * t * t + 543 * Math.pow(t, 4) - Math.pow(t, 6));

        // x0 is 0 for every latitude, so southern latitudes yield negative northing.
        double northing = x0 + k * (m + mut1 + mut2 + mut3 + mut4) / units;

        double[] coords = new double[2];
        // Northing comes first, which is the reverse of wgs2pp's PPX-first order.
        coords[0] = northing;
        coords[1] = easting;

        return coords;
    }

    /**
     * Calculate Planar Pixel projection space Y coordinate (PPY) from world UTM Northing coordinate
     *
     * @param northing World UTM Northing projection
     * @return Respective Planar Pixel projection space PPY coordinate
     */
    public static int utmNorthing2pp(double northing) {
        // The (int) cast truncates toward zero, and int range limits northings to about ±67,108 km
        // around the offset. Example: 1300000.04 m gives 1.
        return (int) ((northing - 1300000.0) * 32);
    }

    /**
     * Calculate Planar Pixel projection space X coordinate (PPX) from world UTM Easting coordinate
     *
     * @param easting World UTM Easting projection
     * @return Respective Planar Pixel projection space PPX coordinate
     */
    public static int utmEasting2pp(double easting) {
        // Example: easting 500000 m gives (500000 + 3700000) * 32 = 134,400,000.
        return (int) ((easting + 3700000.0) * 32);
    }

    /**
     * WGS84 to Planar Pixel projection space conversion
     *
     * @param lat Latitude, WGS84 coordinate in degrees
     * @param lon Longitude, WGS84 coordinate in degrees
     * @return element 0 - respective PPX, element 1 - respective PPY
     */
    public static int[] wgs2pp(double lat, double lon) {
        int[] pp = new int[2];
        // Zone 33 is fixed whatever the longitude, so accuracy drops far from 15°E. Degrees become
        // radians because wgs2utm expects radians.
        double[] ne = wgs2utm(deg2rad(lat), deg2rad(lon), 33);

        // ne[0] is northing, so it fills pp[1] (PPY), and easting fills pp[0].
        pp[1] = utmNorthing2pp(ne[0]);
        pp[0] = utmEasting2pp(ne[1]);

        return pp;
    }

    /**
     * UTM to WGS84 conversion
     *
     * @param northing UTM Northing coordinate
     * @param easting UTM Easting coordinate
     * @param zone UTM zone where (1 <= utmZone <= 60)
     * @return element 0 - latitude in radians, element 1 - longitude in radians
     */
    public static double[] utm2wgs(double northing, double easting, int zone) {
        double[] result = new double[2];

        // world constants for ellipsoid
        final double units = 1; // in meters
        final double k = 0.9996; // scale factor on the central meridian
        final double a = 6378137; // semi-major
        final double f = 0.0033528106647474805; // flattening of the ellipsoid
        double b = a * (1 - f); // semi-minor
        double e = (a * a - b * b) / (a * a); // eccentricity
        double n = (a - b) / (a + b);

        double l0 = getCM(zone);

        // world constants
        double x0 = 0; // false Northing
        double y0 = 500000; // false Easting

        // calculation
        double G = (1 - n) * a * (1 - n * n) * (1 + 2.25 * n * n + 3.984375 * Math.pow(n, 4)) * (Math.PI / 180);
        double north = (northing - x0) * units; // adjust units
        double east = (easting - y0) * units; // adjust units

        double bigM = north / k;
        // G is meters per degree of meridian. north/k/G gives degrees, and π/180 turns them into
        // radians.
        double mu = bigM * Math.PI / (180 * G);

        double h1, h2, h3, h4;
        h1 = ((3 * n / 2) - (27 * Math.pow(n, 3) / 32));
        h2 = (21 * n * n / 16) - (55 * Math.pow(n, 4) / 32);
        h3 = 151 * Math.pow(n, 3) / 96;
        h4 = 1097 * Math.pow(n, 4) / 512;

        // Footpoint latitude: the latitude on the central meridian with the same arc length.
        double phi1 = mu + h1 * Math.sin(2 * mu) + h2 * Math.sin(4 * mu) + h3 * Math.sin(6 * mu) + h4 * Math.sin(8 * mu);
        double rho = a * (1 - e) / Math.pow(1 - e * Math.sin(phi1) * Math.sin(phi1), 1.5);

        double nu = a / Math.sqrt(1 - e * Math.sin(phi1) * Math.sin(phi1));

        double psi = nu / rho;
        double t = Math.tan(phi1);

        double x = east / (k * nu);

        double latTerm1 = t / (k * rho) * (east * x / 2);
        double latTerm2 = t / (k * rho) * (Math.pow(x, 3) * east / 24) * (-4 * psi * psi + 9 * psi * (1 - t * t) + 12 * t * t);

        double latTerm3 = t / (k * rho) * (Math.pow(x, 5) * east / 720) * (8 * Math.pow(psi, 4) * (11 - 24 * t * t) - 12 * Math.pow(psi, 3) * (21 - 71 * t * t) + 15 * psi * psi * (15 - 98 * t * t + 15 * Math.pow(t, 4)) + 180 * psi * (5 * t * t - 3 * Math.pow(t, 4)) + 360 * Math.pow(t, 4));
        double latTerm4 = t / (k * rho) * (Math.pow(x, 7) * east / 40320) * (1385 + 3633 * t * t + 4095 * Math.pow(t, 4) + 1575 * Math.pow(t, 6));

        result[0] = phi1 - latTerm1 + latTerm2 - latTerm3 + latTerm4;

        double secphi1 = 1 / Math.cos(phi1);

        double longTerm1 = x * secphi1;
        double longTerm2 = Math.pow(x, 3) / 6 * secphi1 * (2 * t * t + psi);
        double longTerm3 = Math.pow(x, 5) / 120 * secphi1 * (-4 * Math.pow(psi, 3) * (1 - 6 * t * t) + psi * psi * (9 - 68 * t * t) + 72 * psi * t * t + 24 * Math.pow(t, 4));
        double longTerm4 = Math.pow(x, 7) / 5040 * secphi1 * (61 + 662 * t * t + 1320 * Math.pow(t, 4) + 720 * Math.pow(t, 6));

        double deltaL = longTerm1 - longTerm2 + longTerm3 - longTerm4;

        // Both results are in radians. Longitude is the zone's central meridian plus the offset.
        result[1] = l0 + deltaL;

        return result;
    }

    /**
     * Planar Pixel projection space to WGS84 conversion
     *
     * @param ppx Planar Pixel projection PPX
     * @param ppy Planar Pixel projection PPY
     * @return element 0 - respective latitude, element 1 - respective longitude
     */
    public static double[] pp2wgs(int ppx, int ppy) {
        double[] coords;
        // Zone 33 matches wgs2pp. A PP → WGS → PP round trip can still differ by a unit because of
        // the int truncation.
        coords = utm2wgs(ppNorthing2utm(ppy), ppEasting2utm(ppx), 33);
        // Unlike utm2wgs, this returns degrees.
        coords[0] = Math.toDegrees(coords[0]);
        coords[1] = Math.toDegrees(coords[1]);
        return coords;
    }

    /**
     * Convert distance from meteres to readable string
     *
     * @param len Lenght in meters
     * @return Readable length in string format
     */
    public static String getLengthString(int len) {
        // Negative lengths also take the meter branch. String.format uses the default locale, so
        // the decimal separator varies.
        if (len < 1000) {
            return len + " m";
        } else {
            if (len % 1000 == 0) {
                return String.format("%.0f km", (len / 1000.0));
            } else {
                // Rounds half up. Example: 1250 gives "1.3 km", and 1999 gives "2.0 km" because
                // 1999 % 1000 != 0.
                return String.format("%.1f km", (len / 1000.0));
            }
        }
    }

    /**
     * Convert coordinates in degrees to in seconds string
     *
     * @param lat Latitude, WGS84 coordinate in degrees
     * @param lon Longitude, WGS84 coordinate in degrees
     * @return formated geographical coordinates
     */
    public static String getGPSStringInSeconds(double lat, double lon, String Label) {
        int lat_deg, lat_min, lon_deg, lon_min;
        double lat_sec, lon_sec;
        // Casts truncate toward zero, so negative input gives negative minutes and seconds, yet
        // the output always says N and E. Example: 50.5 gives 50°30'0.000"N.
        lat_deg = (int) lat;
        lat_min = (int) ((lat - lat_deg) * 60);
        lat_sec = ((lat - lat_deg) * 60 - lat_min) * 60;
        lon_deg = (int) lon;
        lon_min = (int) ((lon - lon_deg) * 60);
        lon_sec = ((lon - lon_deg) * 60 - lon_min) * 60;
        return String.format("%d°%d'%2.3f\"N, %d°%d'%2.3f\"E", lat_deg, lat_min, lat_sec, lon_deg, lon_min, lon_sec);
    }

    /**
     * Convert coordinates in degrees to coordinates in degrees string
     *
     * @param lat Latitude, WGS84 coordinate in degrees
     * @param lon Longitude, WGS84 coordinate in degrees
     * @return formated geographical coordinates
     */
    public static String getGPSStringInDegrees(double lat, double lon) {
        // The trailing space is part of the returned string.
        return String.format("%.5fN, %.5fE ", lat, lon);
    }

    /**
     * Convert coordinates in degrees to in minutes string
     *
     * @param lat Latitude, WGS84 coordinate in degrees
     * @param lon Longitude, WGS84 coordinate in degrees
     * @return formated geographical coordinates
     */
    public static String getGPSStringInMinutes(double lat, double lon, String Label) {
        int lat_deg, lon_deg;
        double lat_min, lon_min;
        lat_deg = (int) lat;
        // Example: 49.25 gives "N 49°15.00000'". Negative input keeps a negative minute part.
        lat_min = (lat - lat_deg) * 60;
        lon_deg = (int) lon;
        lon_min = (lon - lon_deg) * 60;
        return String.format("N %d°%.5f', E %d°%.5f'", lat_deg, lat_min, lon_deg, lon_min);
    }

    /**
     * Calculate lenght of vector between two end points
     *
     * @param x1 First end point x coordinate
     * @param y1 First end point y coordinate
     * @param x2 Second end point x coordinate
     * @param y2 Second end point y coordinate
     * @return Vector abslute value
     */
    public static double lenghtVector(int x1, int y1, int x2, int y2) {
        // Differences are computed in int before widening, so coordinates must differ by less than
        // 2^31.
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * Round number to desired decimal places
     *
     * @param d Number to round
     * @param decimalPlace How many decimal places to round number
     * @return Rounded number to desired decimal places
     */
    public static double round(double d, int decimalPlace) {
        // Going through Double.toString makes 2.675 round to 2.68 rather than to its binary
        // neighbour. NaN or Infinity make BigDecimal throw NumberFormatException.
        return new BigDecimal(Double.toString(d)).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * LMS equals PP divided by 32, minus these offsets.
     */
    private static final int LOCAL_MAP_SPACE_OFFSET_X = 4128334;
    private static final int LOCAL_MAP_SPACE_OFFSET_Y = 4239110;

    /**
     * Convert x coordinate from PPX to Local Map Space
     *
     * @param ppx PlanarPixel coordinate in x axis
     * @return Coordinate x converted from PPX to LMS
     */
    public static int ppxToLocalMapSpaceX(int ppx) {
        // The shift floors and /2 truncates toward zero, so for non-negative ppx this equals ppx
        // >> 5. Example: ppx 132,106,720 gives 1.
        return (ppx >> 4) / 2 - LOCAL_MAP_SPACE_OFFSET_X;
    }

    /**
     * Convert y coordinate from PPY to Local Map Space
     *
     * @param ppy PlanarPixel coordinate in y axis
     * @return Coordinate y converted from PPY to LMS
     */
    public static int ppyToLocalMapSpaceY(int ppy) {
        return (ppy >> 4) / 2 - LOCAL_MAP_SPACE_OFFSET_Y;
    }

    /**
     * Convert x coordinate from Local Map Space to PlanarPixel space
     *
     * @param localMapSpaceX Coordinate in x axis in Local Map Space
     * @return Coordinate converted from LMS to PPX
     */
    public static int localMapSpaceXtoPPX(int localMapSpaceX) {
        // The inverse drops the low 5 bits, so the result is always a multiple of 32. Example: LMS
        // 1 gives 132,106,720.
        return ((LOCAL_MAP_SPACE_OFFSET_X + localMapSpaceX) * 2) << 4;
    }

    /**
     * Convert y coordinate from Local Map Space to PlanarPixel space
     *
     * @param localMapSpaceY Coordinate in y axis in Local Map Space
     * @return Coordinate converted from LMS to PPY
     */
    public static int localMapSpaceYtoPPY(int localMapSpaceY) {
        return ((LOCAL_MAP_SPACE_OFFSET_Y + localMapSpaceY) * 2) << 4;
    }

    public static int PPXtoVSX(int ppx) {
        // VS is PP divided by 16. The arithmetic shift floors negative values.
        return ppx >> 4;
    }

    public static int PPYtoVSY(int ppy) {
        return ppy >> 4;
    }

    /**
     * Convert x coordinate from VS coordinate to PlanarPixel space
     *
     * @param x Coordinate in x axis in VS coordinate
     * @return Coordinate in x axis in PlanarPixel space
     */
    public static int VSXtoPPX(int x) {
        return x << 4;
    }

    /**
     * Convert y coordinate from VS coordinate to PlanarPixel space
     *
     * @param y Coordinate in y axis in VS coordinate
     * @return Coordinate in y axis in PlanarPixel space
     */
    public static int VSYtoPPY(int y) {
        return y << 4;
    }

    /**
     * Convert x coordinate from Local MapSpace space to screen coordinate
     *
     * @param localMapSpaceX Coordinate in x axis in LocalMapSpace space
     * @return Coordinate in x axis in screen coordinate
     */
    public static int localMapSpaceXtoVSX(int localMapSpaceX) {
        // The result is in VS units, matching the PP >> 4 then /2 step in ppxToLocalMapSpaceX.
        return ((LOCAL_MAP_SPACE_OFFSET_X + localMapSpaceX) * 2);
    }

    /**
     * Convert y coordinate from Local MapSpace space to screen coordinate
     *
     * @param localMapSpaceY Coordinate in y axis in LocalMapSpace space
     * @return Coordinate in y axis in screen coordinate
     */
    public static int localMapSpaceYtoVSY(int localMapSpaceY) {
        return ((LOCAL_MAP_SPACE_OFFSET_Y + localMapSpaceY) * 2);
    }

    public static float zoomToScale(int zoom) {
        // Zoom 15 gives 1.0, 14 gives 0.5 and 16 gives 2.0. Each step doubles or halves the scale.
        return (float)(1 / Math.pow(2, 15 - zoom));
    }
}
