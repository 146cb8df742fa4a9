/*
 * Builds the app's analytics events. Each static factory wraps its arguments in a private
 * StatsEvent subclass. That subclass's constructor records the arguments as named parameters
 * through the inherited addFlurryParam, and its overrides supply the event identifiers. Callers
 * get back only a StatsEvent and never see the concrete class. Every subclass returns the same
 * string constant from getFlurryId and getWebAnalyticsId, null from getSznId and "event" from
 * getWebAnalyticsAction. So the classes differ only in that constant and in which parameter keys
 * they fill. The public String constants are the shared vocabulary for both the event names and
 * the parameter keys.
 */
package cz.obrirel.firmy.analytics;

import android.location.Location;

import cz.obrirel.stats.StatsEvent;

/**
 * Acts purely as a namespace: every member is static, whether a constant, a factory or a nested
 * event class. No instance of FirmyStatsEvent is needed to build or send an event.
 */
public class FirmyStatsEvent {

    /**
     * WA KEYS:
     */

    //pageViews
    public static final String pvHomepage = "pvHomepage";
    /**
     * Each event name here is returned by its event class as both the Flurry id and the web
     * analytics id. Changing a value therefore renames the event in both places at once.
     */
    public static final String pvMap = "pvMap";
    public static final String pvDetail = "pvDetail";
    public static final String pvSearchResultPage = "pvSearchResultPage";
    public static final String pvChangeRegion = "pvChangeRegion";
    public static final String pvHomepageRegionChanged = "pvHomepageRegionChanged";
    public static final String pvPhotogallery = "pvPhotogallery";
    public static final String pvStartSession = "pvStartSession";
    public static final String pvStopSession = "pvStopSession";
    public static final String pvAddComment = "pvAddComment";
    public static final String pvMyFirms =  "pvMyFirms";
    public static final String pvMyPremises = "pvMyPremises";
    public static final String pvMyPremisePromo = "pvMyPremisePromo";

    public static final String pvImpress = "pvImpress";

    //events
    public static final String eClickWWW = "eClickWWW";
    /**
     * Click and action events follow the same rule as the page views above: the string is the
     * identifier sent, so its value matters more than the Java name.
     */
    public static final String eClickEmail = "eClickEmail";
    public static final String eClickExit = "eClickExit";
    public static final String eClickAddress = "eClickAddress";
    public static final String eClickPhone = "eClickPhone";
    public static final String eClickPhoneDialog = "eClickPhoneDialog";
    public static final String eEmailSend = "eEmailSend";
    public static final String ePhotoAdded = "ePhotoAdded";
    public static final String eUpdateCompanyData = "eUpdateCompanyData";
    public static final String eClickShare = "eClickShare";
    public static final String eLoginClicked = "eLoginClicked";
    public static final String eLogout = "eLogout";
    public static final String eInViewPort = "eInViewPort";

    public static final String ePromoEditClick = "ePromoEditClick";
    public static final String ePromoEdited = "ePromoEdited";
    public static final String ePromoDeleteClick = "ePromoDeleteClick";
    public static final String ePromoNew = "ePromoNew";
    public static final String eCommentCancel="eCommentCancel";
    public static final String eCommentSent="eCommentSent";

    /**
     * Parameter keys. The Java names are only aliases, and two of them share one value. Keys
     * passed to addFlurryParam are compared by the value, so check for collisions before adding or
     * renaming one.
     */
    public static final String KEY_ACTION = "action";
    public static final String KEY_QUERY = "query";
    public static final String KEY_URL = "url";
    /**
     * Most company-scoped events record the id under this key. PvDetail and EClickWWW instead use
     * KEY_ID, so the same company id appears under "companyId" or "id" depending on the event.
     */
    public static final String KEY_COMPANY_ID = "companyId";
    public static final String KEY_COMPANY_NAME = "companyName";
    public static final String KEY_SEARCH_QUERY = "searchQuery";
    /**
     * Filled only by PvDetail, from the int position the caller passes to
     * createPvDetailStatsEvent.
     */
    public static final String KEY_SERP_POSITION = "serpPosition";
    public static final String KEY_HAS_PHONE = "hasPhone";
    public static final String KEY_HAS_WWW = "hasWWW";
    public static final String KEY_HAS_EMAIL = "hasEmail";
    public static final String KEY_HAS_OPENING_HOURS = "hasOpeningHours";
    public static final String KEY_HAS_PHOTO_GALLERY = "hasPhotogallery";
    /**
     * Set by PvDetail from the isBoard flag. Like the other detail flags it is stored as a
     * boolean, not a string.
     */
    public static final String KEY_ISBOARD = "isBoard";
    public static final String KEY_COMEFROM = "comeFrom";
    public static final String KEY_LOCALITY = "locality";
    public static final String KEY_ISFROMQUICKLINKS = "isFromQuicklinks";
    public static final String KEY_ISFROMSUGGEST = "isFromSuggest";
    /**
     * Has the same value as KEY_RESULTS_COUNT further down. PvSearchResultPage writes through that
     * other constant, yet the resulting parameter name is identical.
     */
    public static final String KEY_RESULTS = "results";
    public static final String KEY_PAGE = "page";
    /**
     * Subject keys are used only by PvMyPremises, which records a subject id and name instead of a
     * company id and name.
     */
    public static final String KEY_SUBJECT_ID = "subjectId";
    public static final String KEY_SUBJECT_NAME = "subjectName";
    public static final String KEY_REGION = "region";
    /**
     * Filled only by EClickExit, with a fixed destination string rather than a caller value.
     */
    public static final String KEY_TO = "to";
    /**
     * Carries a "latitude;longitude" string built in PvHomepage, or an empty string when no
     * location is known.
     */
    public static final String KEY_GPS = "gps";
    /**
     * Filled only by EPromoEdited, from a long argument, so the recorded value is not narrowed to
     * int.
     */
    public static final String KEY_PROMOID = "promoId";
    /**
     * Set from a float in PvDetail. The key is always added, so a company without a rating still
     * sends whatever float the caller passes.
     */
    public static final String KEY_RATING = "rating";
    public static final String KEY_ISPHOTO = "isPhoto";
    public static final String KEY_ISPAID = "isPaid";

    //Device & app version.
    public static final String KEY_OS_VERSION = "osVersion";
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_DEVICE_TYPE = "deviceType";
    /**
     * Despite the plural name, PvDetail fills this with a single boolean.
     */
    public static final String KEY_BRANCHES = "branches";

    //Flurry
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static final String KEY_CALL = "call";

    /**
     * Written only by PvSearchResultPage, and always with a null value. No caller argument reaches
     * this key.
     */
    public static final String KEY_FILTERS = "filters";
    public static final String KEY_PREVIOUS_QUERY = "previousQuery";

    public static final String KEY_CATEGORY = "category";
    /**
     * Same string as KEY_RESULTS, so both constants produce one parameter name. Editing only one
     * of them would silently split the result count across two keys.
     */
    public static final String KEY_RESULTS_COUNT = "results";

    /**
     * The Java name refers to logout, but the wire key is the generic "screen". Any other event
     * reusing this value would merge with the logout parameter.
     */
    public static final String KEY_LOGOUT_SCREEN = "screen";
    /**
     * Shared by PvSearchResultPage and EInViewPort. Both pass an untyped Object here, and its
     * conversion is left to addFlurryParam.
     */
    public static final String KEY_PREMISES = "premises";

    /**
     * Region-change keys come in original/new pairs. The two region keys are always written, but
     * each GPS key only when its Location is non-null.
     */
    public static final String KEY_NEW_REGION = "newRegion";
    public static final String KEY_ORIGINAL_REGION = "originalRegion";
    public static final String KEY_NEW_GPS = "newGPS";
    public static final String KEY_ORIGINAL_GPS = "originalGPS";

    /**
     * Used instead of KEY_COMPANY_ID by PvDetail and EClickWWW, so those two events report the
     * company id as "id".
     */
    public static final String KEY_ID = "id";

    /**
     * Each factory returns a fresh event holding only the arguments it is given. Nothing is cached
     * or shared between calls, so one event can be built per user action.
     */
    public static StatsEvent createPvMapStatsEvent(final int companyId, final String companyName) {
        return new PvMap(companyId, companyName);
    }

    /**
     * Takes sixteen positional arguments, eight of them adjacent booleans. Swapping two flags
     * still compiles and records them under the wrong keys. Keep this list, the constructor's list
     * and the call sites in the same order.
     */
    public static StatsEvent createPvDetailStatsEvent(final String action, final int companyId, final String companyName,
                                                      final String query, final int serpPosition, final boolean hasPhone, final boolean hasWWW, final boolean hasEmail,
                                                      final boolean hasOpeningHours, final boolean hasPhotogallery, final boolean isBoard, final boolean isPhoto, final boolean isPaid,
                                                      final float rating, final Object comeFrom, final boolean branches) {
        return new PvDetail(action, companyId, companyName, query, serpPosition, hasPhone, hasWWW, hasEmail,
                hasOpeningHours, hasPhotogallery, isBoard, isPhoto, isPaid, rating, comeFrom, branches);
    }

    /**
     * category, locality and premises are typed Object and passed through untouched. The caller
     * decides their runtime type, and addFlurryParam decides how that becomes a parameter value.
     */
    public static StatsEvent createPvSearchResultPageStatsEvent(
            final String action, final Object category, final Object locality, final String query,
            final String previousQuery, final String region, final int results, final int page,
            final boolean isFromQuickLinks, final boolean isFromSuggest, final Object premises) {
        return new PvSearchResultPage(action, category, locality, query, previousQuery, region, results, page,
                isFromQuickLinks, isFromSuggest, premises);
    }

    /**
     * Either Location may be null. The constructor then drops that GPS key, while both region
     * strings are recorded even when null.
     */
    public static StatsEvent createPvHomepageRegionChangedStatsEvent(String region, String newRegion, Location gps, Location newGPS) {
        return new PvHomepageRegionChanged(region, newRegion, gps, newGPS);
    }

    /**
     * A null Location is allowed. The event then carries an empty gps value instead of omitting
     * the key.
     */
    public static StatsEvent createPvHomepageStatsEvent(final String region, final Location gps) {
        return new PvHomepage(region, gps);
    }

    /**
     * Takes no arguments: the event name alone conveys the region-change screen.
     */
    public static StatsEvent createPvChangeRegionStatsEvent() {
        return new PvChangeRegion();
    }

    public static StatsEvent createPvPhotoGalleryStatsEvent(final int companyId, final String companyName) {
        return new PvPhotoGallery(companyId, companyName);
    }

    /**
     * No arguments; the exit destination is fixed inside EClickExit.
     */
    public static StatsEvent createEClickExitStatsEvent() {
        return new EClickExit();
    }

    public static StatsEvent createEClickPhoneStatsEvent(final int companyId, final String companyName) {
        return new EClickPhone(companyId, companyName);
    }

    /**
     * Unlike most company events, the id goes under KEY_ID. The url and comeFrom origin are also
     * recorded.
     */
    public static StatsEvent createEClickWWWStatsEvent(final String action, final int companyId, final String companyName, final String url, final Object comeFrom) {
        return new EClickWWW(action, companyId, companyName, url, comeFrom);
    }

    public static StatsEvent createEClickAddressStatsEvent(final int companyId, final String companyName) {
        return new EClickAddress(companyId, companyName);
    }

    public static StatsEvent createEEmailSendStatsEvent(final int companyId, final String companyName) {
        return new EEmailSend(companyId, companyName);
    }

    public static StatsEvent createEClickEmailStatsEvent(final int companyId, final String companyName) {
        return new EClickEmail(companyId, companyName);
    }

    /**
     * These factories drop the "StatsEvent" suffix but behave like the others: one constructor
     * call, returning the base type.
     */
    public static StatsEvent createEPhotoAdded(final int companyId, final String companyName) {
        return new EPhotoAdded(companyId, companyName);
    }

    public static StatsEvent createEUpdateCompanyData(final int companyId, final String companyName) {
        return new EUpdateCompanyData(companyId, companyName);
    }

    public static StatsEvent createEClickShare(final int companyId, final String companyName) {
        return new EClickShare(companyId, companyName);
    }

    public static StatsEvent createELoginClicked() {
        return new ELoginClicked();
    }

    public static StatsEvent createEPromoEditClick(final int companyId, final String companyName) {
        return new EPromoEditClick(companyId, companyName);
    }

    /**
     * The promotion id is a long here, while the company id stays an int.
     */
    public static StatsEvent createEPromoEdited(final int companyId, final String companyName, final long promoId) {
        return new EPromoEdited(companyId, companyName, promoId);
    }

    public static StatsEvent createEPromoDeleteClick(final int companyId, final String companyName) {
        return new EPromoDeleteClick(companyId, companyName);
    }
    /**
     * Same shape as the other company factories, written on one line.
     */
    public static StatsEvent createEPromoNew(final int companyId, final String companyName) { return new EPromoNew(companyId, companyName); }


    public static StatsEvent createPvMyPremisePromo(final int companyId, final String companyName) {
        return new PvMyPremisePromo(companyId, companyName);
    }

    /**
     * Records under the subject keys, not the company keys, although the arguments are an id and a
     * name like elsewhere.
     */
    public static StatsEvent createPvMyPremises(final int subjectId, final String subjectName) {
        return new PvMyPremises(subjectId, subjectName);
    }

    public static StatsEvent createPvMyFirms() {
        return new PvMyFirms();
    }

    /**
     * The factory is named "Send" but builds ECommentSent, whose identifier is eCommentSent.
     */
    public static StatsEvent createECommentSend(final int companyId, final String companyName) {
        return new ECommentSent(companyId, companyName);
    }

    public static StatsEvent createECommentCancel(final int companyId, final String companyName) {
        return new ECommentCancel(companyId, companyName);
    }

    /**
     * Comment-screen page view, keyed by company id and name like the comment send and cancel
     * events.
     */
    public static StatsEvent createPvAddComment(final int companyId, final String companyName) {
        return new PvAddComment(companyId, companyName);
    }

    /**
     * The screen string is recorded under KEY_LOGOUT_SCREEN, whose value is "screen".
     */
    public static StatsEvent createELogout(final String screen) { return new ELogout(screen); }

    /**
     * The id is recorded under the action key and localInfo under the premises key, not under keys
     * named after the arguments.
     */
    public static StatsEvent createEInViewPort(String id, Object localInfo) { return new EInViewPort(id, localInfo); }

    /**
     * Map page view for one company. Like every nested class it is private, so it can only be
     * obtained through createPvMapStatsEvent.
     */
    private static class PvMap extends StatsEvent {



        /**
         * Java runs StatsEvent's constructor before this body, so the parameter storage
         * addFlurryParam relies on is set up before the first call.
         */
        public PvMap(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return pvMap;
        }

        @Override
        public String getSznId() {
            // Each event class here returns null for this id. Code that sends events must
            // therefore handle a missing id for that channel.
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvMap;
        }

        @Override
        public String getWebAnalyticsAction() {
            // Page-view classes also report "event" as their web analytics action; no class in
            // this file returns anything else.
            return "event";
        }
    }

    /**
     * Company detail page view and the richest event: sixteen parameters describing how the detail
     * was reached and which contact data the company has.
     */
    private static class PvDetail extends StatsEvent {

        public PvDetail(final String action, final int companyId, final String companyName, final String query,
                 final int serpPosition, final boolean hasPhone, final boolean hasWWW, final boolean hasEmail,
                 final boolean hasOpeningHours, final boolean hasPhotogallery, final boolean isBoard, final boolean isPhoto,
                 final boolean isPaid, final float rating, final Object comeFrom, final boolean branches) {
            // The id is recorded under "id" rather than "companyId", matching EClickWWW but not
            // the other company events.
            addFlurryParam(KEY_ID, companyId);
            addFlurryParam(KEY_ACTION, action);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
            // The caller's query is stored under KEY_SEARCH_QUERY ("searchQuery"), not KEY_QUERY
            // ("query") as in the search result event.
            addFlurryParam(KEY_SEARCH_QUERY, query);
            addFlurryParam(KEY_SERP_POSITION, serpPosition);
            addFlurryParam(KEY_HAS_PHONE, hasPhone);
            addFlurryParam(KEY_HAS_WWW, hasWWW);
            addFlurryParam(KEY_HAS_EMAIL, hasEmail);
            addFlurryParam(KEY_HAS_OPENING_HOURS, hasOpeningHours);
            addFlurryParam(KEY_HAS_PHOTO_GALLERY, hasPhotogallery);
            addFlurryParam(KEY_ISBOARD, isBoard);
            // Parameters are added in a slightly different order from the argument list (rating
            // comes before isPhoto). Whether the order matters depends on how StatsEvent stores
            // them.
            addFlurryParam(KEY_RATING, rating);
            addFlurryParam(KEY_ISPHOTO, isPhoto);
            addFlurryParam(KEY_ISPAID, isPaid);
            // comeFrom is an Object, recorded as given. Its meaning comes from the caller, not
            // from this class.
            addFlurryParam(KEY_COMEFROM, comeFrom);
            addFlurryParam(KEY_BRANCHES, branches);
        }

        @Override
        public String getFlurryId() {
            return pvDetail;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvDetail;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Search result page view. It records the query context, the paging position and how the
     * search was started (quick links or suggest).
     */
    private static class PvSearchResultPage extends StatsEvent {

        public PvSearchResultPage(String action, Object category, Object locality, String query,
                           String previousQuery, String region, int results, int page,
                           boolean isFromQuicklinks, boolean isFromSuggest, Object premises) {
            // action is recorded first, as in PvDetail, and is passed through as given.
            addFlurryParam(KEY_ACTION, action);
            addFlurryParam(KEY_CATEGORY, category);
            addFlurryParam(KEY_LOCALITY, locality);
            addFlurryParam(KEY_QUERY, query);
            addFlurryParam(KEY_PREVIOUS_QUERY, previousQuery);
            addFlurryParam(KEY_REGION, region);
            // KEY_RESULTS_COUNT resolves to "results", so this is the same parameter that
            // KEY_RESULTS would name.
            addFlurryParam(KEY_RESULTS_COUNT, results);
            addFlurryParam(KEY_PAGE, page);
            addFlurryParam(KEY_ISFROMQUICKLINKS, isFromQuicklinks);
            addFlurryParam(KEY_ISFROMSUGGEST, isFromSuggest);
            // The filters key is always written with null, whatever the search used. The argument
            // list has no filter parameter to feed it.
            addFlurryParam(KEY_FILTERS, null);
            addFlurryParam(KEY_PREMISES, premises);
        }

        @Override
        public String getFlurryId() {
            return pvSearchResultPage;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvSearchResultPage;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Records a homepage region change, with the region and optional location before and after.
     */
    private static class PvHomepageRegionChanged extends StatsEvent {

        public PvHomepageRegionChanged(String region, String newRegion, Location gps, Location gpsNew){
            addFlurryParam(KEY_ORIGINAL_REGION, region);
            addFlurryParam(KEY_NEW_REGION, newRegion);
            // Coordinates are joined as latitude, ";", longitude using String.valueOf on the
            // doubles. For example, latitude 50.08 and longitude 14.42 become "50.08;14.42". With
            // a null Location the key is left out, unlike PvHomepage.
            if (gps != null){
                addFlurryParam(KEY_ORIGINAL_GPS, String.valueOf(gps.getLatitude()) + ";" + String.valueOf(gps.getLongitude()));
            }
            // The new location is formatted the same way and likewise omitted when null. An event
            // can therefore carry zero, one or both GPS keys.
            if (gpsNew != null){
                addFlurryParam(KEY_NEW_GPS, String.valueOf(gpsNew.getLatitude()) + ";" + String.valueOf(gpsNew.getLongitude()));
            }
        }

        @Override
        public String getFlurryId() {
            return pvHomepageRegionChanged;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvHomepageRegionChanged;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Reports that something entered the viewport. Only an id and an untyped info object are
     * recorded.
     */
    private static class EInViewPort extends StatsEvent {

        public EInViewPort(String id, Object localInfo){
            // The id reuses the generic action key, and localInfo the premises key shared with
            // PvSearchResultPage.
            addFlurryParam(KEY_ACTION, id);
            addFlurryParam(KEY_PREMISES, localInfo);
        }

        @Override
        public String getFlurryId() {
            return eInViewPort;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eInViewPort;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Homepage page view with the current region and, when available, the device location.
     */
    private static class PvHomepage extends StatsEvent {


        public PvHomepage(final String region, final Location gps) {
            addFlurryParam(KEY_REGION, region);
            // Same "latitude;longitude" format as in PvHomepageRegionChanged, so values from both
            // events can be parsed alike.
            if (gps != null){
                addFlurryParam(KEY_GPS, String.valueOf(gps.getLatitude()) + ";" + String.valueOf(gps.getLongitude()));
            } else{
                // Without a location the gps key is still added, with an empty value. Every
                // homepage event therefore carries the key.
                addFlurryParam(KEY_GPS, "");
            }
        }

        @Override
        public String getFlurryId() {
            return pvHomepage;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvHomepage;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Region selection page view with no parameters. The empty constructor adds nothing, so only
     * the identifiers are sent.
     */
    private static class PvChangeRegion extends StatsEvent {

        public PvChangeRegion() {

        }

        @Override
        public String getFlurryId() {
            return pvChangeRegion;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvChangeRegion;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Page view of a company's promotion screen, keyed by company id and name.
     */
    private static class PvMyPremisePromo extends StatsEvent {

        public PvMyPremisePromo(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return pvMyPremisePromo;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvMyPremisePromo;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Creation of a new promotion, recorded with the company it belongs to.
     */
    private static class EPromoNew extends StatsEvent {

        public EPromoNew(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return ePromoNew;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return ePromoNew;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * From here on, several classes declare their overrides before the constructor. Member order
     * has no effect on behaviour.
     */
    private static class PvAddComment extends StatsEvent {

        @Override
        public String getFlurryId() {
            return pvAddComment;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvAddComment;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        /**
         * Records the company the comment is being added to, using the standard company keys.
         */
        public PvAddComment(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }
    }

    /**
     * Cancelled comment. It carries the same two parameters as ECommentSent and differs only in
     * its identifier.
     */
    private static class ECommentCancel extends StatsEvent {

        @Override
        public String getFlurryId() {
            return eCommentCancel;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eCommentCancel;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        public ECommentCancel(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }
    }

    /**
     * Built by createECommentSend. Its identifier is eCommentSent.
     */
    private static class ECommentSent extends StatsEvent {

        @Override
        public String getFlurryId() {
            return eCommentSent;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eCommentSent;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        public ECommentSent(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }
    }

    /**
     * Page view of the user's companies list. It has no parameters, so the empty constructor is
     * enough.
     */
    private static class PvMyFirms extends StatsEvent {

        @Override
        public String getFlurryId() {
            return pvMyFirms;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvMyFirms;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        public PvMyFirms() {
        }
    }

    /**
     * Premises page view for one subject. It is the only class using the subject keys.
     */
    private static class PvMyPremises extends StatsEvent {

        @Override
        public String getFlurryId() {
            return pvMyPremises;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvMyPremises;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        /**
         * The parameter is spelled sibjectName; it still carries the subject name into
         * KEY_SUBJECT_NAME.
         */
        public PvMyPremises(final int subjectId, final String sibjectName) {
            addFlurryParam(KEY_SUBJECT_ID, subjectId);
            addFlurryParam(KEY_SUBJECT_NAME, sibjectName);
        }
    }

    /**
     * Click on deleting a promotion. Only the company is recorded, not which promotion.
     */
    private static class EPromoDeleteClick extends StatsEvent {

        @Override
        public String getFlurryId() {
            return ePromoDeleteClick;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return ePromoDeleteClick;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        public EPromoDeleteClick(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }
    }

    /**
     * Finished promotion edit. It is the only event that also records a promotion id.
     */
    private static class EPromoEdited extends StatsEvent {

        @Override
        public String getFlurryId() {
            return ePromoEdited;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return ePromoEdited;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        public EPromoEdited(final int companyId, final String companyName, final long promoId) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
            // promoId stays a long through the factory and constructor into addFlurryParam.
            addFlurryParam(KEY_PROMOID, promoId);
        }
    }

    /**
     * Click on editing a promotion, recorded before any edit happens. A completed edit is a
     * separate EPromoEdited event.
     */
    private static class EPromoEditClick extends StatsEvent {

        @Override
        public String getFlurryId() {
            return ePromoEditClick;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return ePromoEditClick;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        public EPromoEditClick(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }
    }

    /**
     * Exit click. It takes no caller data, and every instance records the same destination.
     */
    private static class EClickExit extends StatsEvent {

        @Override
        public String getFlurryId() {
            return eClickExit;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eClickExit;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }

        public EClickExit() {
            // The destination is a constant literal, so each EClickExit reports the same "to"
            // value regardless of context.
            addFlurryParam(KEY_TO, "mapy.cz");
        }
    }

    /**
     * Photo gallery page view. The identifier constant is pvPhotogallery, with a lower-case g,
     * unlike the class name.
     */
    private static class PvPhotoGallery extends StatsEvent {

        public PvPhotoGallery(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return pvPhotogallery;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return pvPhotogallery;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }


    /**
     * Share click for a company, recorded with the standard company keys.
     */
    private static class EClickShare extends StatsEvent {

        public EClickShare(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return eClickShare;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eClickShare;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Company data update, recorded with the company id and name only.
     */
    private static class EUpdateCompanyData extends StatsEvent {

        public EUpdateCompanyData(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return eUpdateCompanyData;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eUpdateCompanyData;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Photo upload for a company, recorded with the standard company keys.
     */
    private static class EPhotoAdded extends StatsEvent {

        public EPhotoAdded(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return ePhotoAdded;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return ePhotoAdded;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Email link click. The email being actually sent is recorded separately by EEmailSend.
     */
    private static class EClickEmail extends StatsEvent {

        public EClickEmail(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return eClickEmail;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eClickEmail;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Login button click with no parameters; the user is not yet identified at this point.
     */
    private static class ELoginClicked extends StatsEvent {

        public ELoginClicked() {
        }

        @Override
        public String getFlurryId() {
            return eLoginClicked;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eLoginClicked;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Phone click for a company. eClickPhoneDialog has its own name constant, but no class here
     * uses it.
     */
    private static class EClickPhone extends StatsEvent {

        public EClickPhone(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return eClickPhone;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eClickPhone;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Address click, recorded with the standard company keys.
     */
    private static class EClickAddress extends StatsEvent {

        public EClickAddress(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return eClickAddress;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eClickAddress;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Email sent to a company, following an email click.
     */
    private static class EEmailSend extends StatsEvent {

        public EEmailSend(final int companyId, final String companyName) {
            addFlurryParam(KEY_COMPANY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
        }

        @Override
        public String getFlurryId() {
            return eEmailSend;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eEmailSend;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Website click. It shares the KEY_ID and KEY_COMEFROM keys with PvDetail, so both events
     * describe the company and its origin the same way.
     */
    private static class EClickWWW extends StatsEvent {

        public EClickWWW(final String action, final int companyId, final String companyName, final String url, final Object comeFrom) {
            // The company id goes under "id" here too. Queries grouping by "companyId" will not
            // include these clicks.
            addFlurryParam(KEY_ID, companyId);
            addFlurryParam(KEY_COMPANY_NAME, companyName);
            addFlurryParam(KEY_ACTION, action);
            // The clicked url is recorded as given; null or empty strings are passed on unchanged.
            addFlurryParam(KEY_URL, url);
            addFlurryParam(KEY_COMEFROM, comeFrom);
        }

        @Override
        public String getFlurryId() {
            return eClickWWW;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eClickWWW;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

    /**
     * Logout event, with the name of the screen it happened on.
     */
    private static class ELogout extends StatsEvent {

        public ELogout(final String screen){
            // Records the caller's screen string under the "screen" key.
            addFlurryParam(KEY_LOGOUT_SCREEN, screen);
        }

        @Override
        public String getFlurryId() {
            return eLogout;
        }

        @Override
        public String getSznId() {
            return null;
        }

        @Override
        public String getWebAnalyticsId() {
            return eLogout;
        }

        @Override
        public String getWebAnalyticsAction() {
            return "event";
        }
    }

}
