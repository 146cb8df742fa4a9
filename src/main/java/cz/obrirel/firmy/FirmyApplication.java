package cz.obrirel.firmy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cz.telsavan.search.Suggestion;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAuthorizedApplication;
import cz.obrirel.firmy.net.GetCategoriesTask;
import cz.obrirel.firmy.net.GetCategoriesVersionTask;
import cz.obrirel.firmy.net.Icon;
import cz.obrirel.firmy.net.VersionResult;
import cz.obrirel.firmy.search.SuggestItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the category suggestions and their icons. Both are cached across runs (categories in
 * "Firmy_cz_preferences", icons in the file icons/map.dat) and replaced from the server only when
 * it reports a higher categories version.
 */
public class FirmyApplication extends SznAuthorizedApplication {
    /** interface to receive notification if application data are prepared */
    public  interface OnInitApplicationListener{
        /** notify that initialization finished */
        void onInitApplicationFinish();
        
    }
    public static final String FIRM_LICENSE_PREFERENCES = "firmy_aggreement";
    private static final String ACCEPT_REVIEW_AGREEMENT_KEY = "accept_review_aggreement";

    private int mCurrentCategoriesVersion;
    /** category list for autocomplete */
    private List<Suggestion> mCategories = null;
    /** icon for for category */
    private Map<String, Icon> mCategoryIcon = null;
    /** listener for notify that application finish initialization */
    private OnInitApplicationListener mInitListener = null;
    /** is category loaded */
    private boolean mCategoriesLoaded = false;

    /** is icon loaded */
    private boolean mIconLoaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        readFromSharedPref();
    }
    
    /**
     * read and return categories version from shared preferences
     */
    private synchronized int readCategoriesVersionFromSharedPref(){
        // A result of 0 makes any positive server version count as newer, which forces a full
        // download.
        int version = 0;
            SharedPreferences sp = getSharedPreferences("Firmy_cz_preferences", Context.MODE_PRIVATE);
            // While "pref_update" is unset, the stored version is ignored once and 0 is returned.
            // Every later call reads "pref_version".
            boolean updateFinish = sp.getBoolean("pref_update", false);
            // update not finished
            if (updateFinish == false) {
                sp.edit().putBoolean("pref_update", true).commit();
            } else {
                 version = sp.getInt("pref_version", 0);
            }
        return version;
    }
    /**
     * read all application related data form shared preferences
     */
    public void readFromSharedPref(){        
        // Order matters. Cached data is loaded before the network check so the getters have data
        // during the download. The check runs last because its callback compares against
        // mCurrentCategoriesVersion and mCategoryIcon.
        mCurrentCategoriesVersion = readCategoriesVersionFromSharedPref();
        mCategoryIcon = readIconsFromSharedPref();
        mIconLoaded = true;
        mCategories =   readCategoriesFromSharedPref();
        mCategoriesLoaded = true;
        readCategoriesVersion();
    }
    /**
     * read and return list of categories form shared preferences 
     */
    private List<Suggestion> readCategoriesFromSharedPref(){
        // Stored as "title#icon;" entries, for example "Bars#bar.png;Cafes#cafe.png" gives two
        // items. The format must match saveCategoriesToSharedPref.
        String  all = getSharedPreferences("Firmy_cz_preferences", Context.MODE_PRIVATE).getString("pref_categories", null);
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        if (all != null){
            String[] entries = all.split(";");
            for(String s: entries){
                String tmp[] = s.split("#");
                // An entry without exactly one '#' is skipped, so a title or icon containing '#'
                // or ';' is lost. An empty string yields an empty list. The result is never null.
                if (tmp.length == 2){
                    Bundle bundle = new Bundle();
                    bundle.putString("icon",tmp[1]);
                    bundle.putInt("id", 1);
                    suggestions.add(new SuggestItem(tmp[0], bundle));
                }
            }
        }
        return suggestions;
    }

    /**
     * Read and return category icons from the icons file
     */
    private Map<String, Icon>  readIconsFromSharedPref(){
        // Returns null when map.dat is missing or unreadable, because every exception is
        // swallowed.
        Map<String, Icon>  icons = null;
    	try{
            File directory = getApplicationContext().getDir("icons", Context.MODE_PRIVATE);
            File mypath=new File(directory, "map.dat");
            FileInputStream fis = new FileInputStream(mypath);
            try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            icons = (Map<String, Icon>)ois.readObject();
            ois.close();
            } finally {
                fis.close();
            }
    	}catch (Exception e) {
    	}
        
        return icons;
    }

    /**
     *  save category icons to the icons file
     * @param icons list of icons
     */
    private void saveIconstoSharedPref(Map<String, Icon> icons){
        // Overwrites map.dat completely. On an IO error the in-memory icons stay updated but the
        // file keeps its old content.
        try {
            File directory = getApplicationContext().getDir("icons", Context.MODE_PRIVATE);
            File mypath=new File(directory, "map.dat");
            FileOutputStream fos;
            fos = new FileOutputStream(mypath);
            try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);            
            oos.writeObject(icons);
            oos.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * read current category version
     */
    private void readCategoriesVersion(){
        GetCategoriesVersionTask  task = new GetCategoriesVersionTask();
        task.setOnGetCategoriesVersionListener(new GetCategoriesVersionTask.OnGetCategoriesVersionListener(){
            @Override
            public void onGetCategoriesVerisonSuccess(VersionResult result) {
                // if new version is available read it else inform that application initialization finished
                if (mCurrentCategoriesVersion < result.version){
                    // Must run before mCategoryIcon is replaced, because it needs the old hashes.
                    checkIcon(mCategoryIcon, result.icons);   
                    mCategoryIcon = result.icons;
                    mCurrentCategoriesVersion = result.version;
                    // save icons - same version as categories
                    saveIconstoSharedPref(mCategoryIcon);
                    readCategories();
                }else if (mInitListener != null){
                    mInitListener.onInitApplicationFinish();
                }
            }
            @Override
            public void onGetCategoriesVerisonFail() {
                // The listener is told "finished" on failure too, so finishing does not mean the
                // data was refreshed.
                if (mInitListener != null){
                    mInitListener.onInitApplicationFinish();
                }
            }
        });
        HashMap<String, Object> version = new HashMap<String, Object>();
        version.put("version", "1.0");
        // Integer arithmetic truncates: 320 dpi gives 144 and 480 dpi gives 216.
        int  density = getResources().getDisplayMetrics().densityDpi * 9 /20;
        task.executeMethod(version, density);
    }
    
    /**
     * fetch category from server
     */
    private void readCategories(){
        GetCategoriesTask task = new GetCategoriesTask();
        task.setOnGetCategoriesListener(new GetCategoriesTask.OnGetCategoriesListener() {
            @Override
            public void onGetCategoriesSuccess(List<Suggestion> categories) {
                mCategories = categories;
                saveCategoriesToSharedPref(mCategories);
                saveCategoriesVersionToSharedPref(mCurrentCategoriesVersion);
                // inform that application finished initialization
                if (mInitListener != null){
                    mInitListener.onInitApplicationFinish();
                }
            }
            @Override
            public void onGetCategoriesFail() {
                if (mInitListener != null){
                    mInitListener.onInitApplicationFinish();
                }
            }
        });
        HashMap<String, Object> version = new HashMap<String, Object>();
        version.put("version", "1.0");
        task.executeMethod(version);

    }
    
    /**
     * save list of categories to shared preferences
     */
    private void saveCategoriesToSharedPref(List<Suggestion> categories){
        SharedPreferences sp = getSharedPreferences("Firmy_cz_preferences", Context.MODE_PRIVATE);        
        StringBuilder sb = new StringBuilder();
        for(Suggestion category: categories){
            // Writes the "title#icon;" format that readCategoriesFromSharedPref parses. A missing
            // "icon" value is written as the text "null".
            sb.append(category.getTitle()).append("#").append(category.getData().get("icon")).append(";");
        }
        sp.edit().putString("pref_categories", sb.toString()).commit();
    }
    
    /**
     * save version of categories
     * @param version version to be written 
     */
    private void saveCategoriesVersionToSharedPref( int version){
        SharedPreferences sp = getSharedPreferences("Firmy_cz_preferences", Context.MODE_PRIVATE);        
        sp.edit().putInt("pref_version", version).commit();
    }

    /**
     * register listener for notification if resource prepared
     */
    public void registerInitListener(OnInitApplicationListener listener){
        // Only one listener is kept, and registering replaces the previous one.
        mInitListener = listener;
    }

    /**
     * remove listener for notification if resource prepared 
     * @param listener listener to be removed
     */
    public void removeInitListener(OnInitApplicationListener listener){
        // Clears the listener whatever argument is passed.
        mInitListener = null;
    }
    
    /**
     *compare icon hash if hash is not the same set fresh flag to false (it will force load from server)
     * @param oldIcon previous icons
     * @param newIcon icon to be compared
     */
    private void checkIcon(Map<String, Icon> oldIcon, Map<String, Icon> newIcon){
        // A null old map (no cache) changes nothing. Keys missing from the new map are skipped,
        // and a new icon whose hash differs from the old one is marked not fresh.
        if (oldIcon != null){
            for(Map.Entry<String, Icon> entry: oldIcon.entrySet()){
                Icon icon = newIcon.get(entry.getKey());
                if (icon != null && icon.hash != entry.getValue().hash){
                    icon.fresh = false;
                }
            }
        }
    }
    
    /**
     * Loads lazily from the file only when readFromSharedPref has not run yet. May return null.
     */
    public Map<String, Icon> getIcons(){
        if (!mIconLoaded){
            mCategoryIcon = readIconsFromSharedPref();
            mIconLoaded = true;
        }
        return mCategoryIcon;
    }
    
    public  List<Suggestion> getCategories(){
        if (!mCategoriesLoaded){
            mCategories =   readCategoriesFromSharedPref();
            mCategoriesLoaded = true;        
        }
        return mCategories;
    }

    /**
     * check if user accept firmy license agreement
     * 
     * @param context current context
     * @param account account
     * @return true if user accept agreement 
     */
    public static boolean getUserAcceptLicense(Context context, SznAccount account) {
        // Each account has its own preferences file, named from account.hashCode(), e.g.
        // "firmy_aggreement_12345". Defaults to false.
        SharedPreferences sp = context.getSharedPreferences(FIRM_LICENSE_PREFERENCES + "_" + account.hashCode(), Context.MODE_PRIVATE);
        return sp.getBoolean(ACCEPT_REVIEW_AGREEMENT_KEY, false);
    }

    /**
     * set if user accept firmy license agreement
     * 
     * @param context current context
     * @param accept true if user accept agreement
     */
    public static void setUserAcceptLicense(Context context, SznAccount account, boolean accept){
        SharedPreferences sp = context.getSharedPreferences(FIRM_LICENSE_PREFERENCES+"_"+ account.hashCode(), Context.MODE_PRIVATE);
        sp.edit().putBoolean(ACCEPT_REVIEW_AGREEMENT_KEY, accept).commit();
    }
}
