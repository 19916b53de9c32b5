/*
 * Holds the app's constants and preference key names, wraps typed reads and writes of
 * SharedPreferences, and adds small helpers for connectivity, photo age and card colours. Each
 * getter and setter opens the named preference file in private mode, so a key must be read from
 * the same file it was written to. The stored span count drives spanCount, which drives AdBreak,
 * which drives initialBreak, so changing that one value moves both break positions.
 */
package com.melnerel.wallbay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Config {

    //shared Preferences
    public static final String PrefSharedKey = "sharedpref",
            PrefCacheKey = "sharedCachePref";
    public static final String
            AutoTag = "AutoChange",
            AutoChangeWall = "AutoChangeWallpaper";

    static final int N_perPage = 100;
    /**
     * Mixes preference key names with user-facing Russian text; noResultHint carries HTML tags and
     * entities, so it has to be rendered as HTML, or the markup shows as literal text.
     */
    static final String
            DefaultNich = "обои, природа, фон, цветы",
            pixabayApiKey = "YOUR_PIXABAY_API_KEY",
            error = "Что-то пошло не так",
            isSafeMode = "KeySafeMode",
            KeyOrientation = "KeyOrientation",
            errorHint = "Что-то полшло не так. Проверьте своё подключение к интернет или попробуйте зайти позже.",
            noFav = "Нет избранных фото",
            noFavHint = "Если вам понравилось фото, нажмите добавить в избранное (кликнув по иконке с сердечком), чтобы увидеть его здесь.",
            noIntenet = "Нет соединения с интернетом",
            noIntenetHint = "Вы оффлайн. Подключитесь к любой сети интернет.",
            spanCountKey = "spanCount",
            searchKey = "KeySearch",
            searchLastKey = "KeyLastpage",
            searchKeyData = "KeySearchData",
            noResult = "Ничего не найдено",

    noResultHint = "По вашему запросу - <big><b>WEXPAOIEHFNGAUSODP</b></big> - " +
            "нет совпадений.<br><br>Решения:<br><br>" +
            "&nbsp;&nbsp;&nbsp;●&nbsp;Убедитесь, что вы правильно ввели запрос.<br>" +
            "&nbsp;&nbsp;&nbsp;●&nbsp;Используйте другие слова для поиска.<br>" +
            "&nbsp;&nbsp;&nbsp;●&nbsp;Используйте больше ключевых слов.";

    /**
     * The auto-change key names are grouped here with the URLs; ApiUrlDefault ends in "?" so query
     * parameters can be appended to it directly.
     */
    static final String
            AutoRepeatInterval = "AutoRepeatInterval",
            AutoWidth = "AutoWidth",
            AutoHeight = "AutoHeight",
            Auto_onIdle = "AutoOnIdle",
            Auto_onCharging = "AutoOnCharging",
            Auto_onWiFi = "AutoOnWifi",
            BannerLink = "https://pixabay.com",
            ApiUrlKey = "ApiUrl",
            ApiUrlDefault = "https://pixabay.com/api/?";


    /**
     * spanCountDefualt of 1 is what spanCount returns until a value has been stored under
     * spanCountKey.
     */
    static final int AutoRepeatIntervalDefualt = 24 * 60,
                     spanCountDefualt = 1;


    //Developer 's Settings
    static final boolean
            showBannerLink = false ,
            UserCanChangeNich = true;

    /**
     * Reads the stored span count from the "sharedpref" file, falling back to 1 when nothing is
     * stored.
     */
    static int spanCount(Context context){
        return G_Int(spanCountKey, spanCountDefualt,
                context,
                PrefSharedKey);
    }

    /**
     * The image API's address, stored in "sharedpref" under ApiUrlKey; the public API by default.
     */
    static String apiUrl(Context context){
        return G_String(ApiUrlKey, ApiUrlDefault, context, PrefSharedKey);
    }

    /**
     * Span count times five plus one: with the default span of 1 the result is 6, with a span of 2
     * it is 11.
     */
    static int AdBreak(Context context){
        return spanCount(context)*5+1;
    }

    /**
     * One less than AdBreak, so a span of 2 gives 10 and the default span gives 5.
     */
    static int initialBreak(Context context){
        return AdBreak(context)-1;
    }

    /**
     * Writes nothing unless showData is true; otherwise logs under the tag "Fatal" as, for
     * example, "Error 3 => timeout".
     */
    static void setLog_e(String msg,int requestNumber, boolean showData){
        if(!showData)
            return;
        Log.e("Fatal" , "Error "+requestNumber+" => "+ msg);
    }

    /**
     * get
     * @param def default value
     */
    static boolean G_Boolean(String key, boolean def,Context context, String prefName){
        // Every getter returns def when the key is absent.
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getBoolean(key, def);
    }

    /**
     * set
     */
    public static void S_Boolean(String key,boolean value,Context context,String prefName){
        // apply updates the in-memory value at once and writes to disk in the background without
        // reporting failure, so a read right after this call already sees the new value.
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * get
     */
    static int G_Int(String key, int def,Context context,String prefName){
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // If the key holds a value of another type, getInt throws ClassCastException, so each key
        // must always be written and read with the same type.
        return settings.getInt(key, def);
    }

    /**
     * set
     */
    static void S_Int(String key,int value,Context context,String prefName){
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edittor = settings.edit();
        edittor.putInt(key , value);
        edittor.apply();
    }
    /**
     * get
     * @param value default value
     */
    static String G_String(String key,String value,Context context,String prefName){
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getString(key , value);
    }
    /**
     * set
     */
    static void S_String(String key,String value,Context context,String prefName){
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edittor = settings.edit();
        edittor.putString(key,value);
        edittor.apply();
    }

    /**
     * get
     * @param def default value
     */
    static long G_Long(String key, long def,Context context,String prefName){
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getLong(key, def);
    }

    /**
     * set
     */
    static void S_Long(String key,long value,Context context,String prefName){
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * @return false if neither mobile nor wifi is connected, true otherwise
     * (also when the state can't be checked)
     */
    static boolean checkInternet(Context C){
        // Starts false, but every path below assigns it before the return.
        boolean Available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) C.getSystemService(Context.
                    CONNECTIVITY_SERVICE);
            // Only the mobile and Wi-Fi connections are checked, so a connection of any other type
            // alone counts as no internet.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.
                    State.CONNECTED &&
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.
                            State.CONNECTED) {
                Available = false;
            }
            else Available = true;
        }
        catch (Exception e){
            // Any failure while querying, including a missing network entry, reports the device as
            // online.
            Available=true;
        }
        return Available;
    }

    /**
     * @param dur the creation time, in seconds or milliseconds
     * @return the seconds between now and when the photo was created
     */
    static int getDurBySeconds(long dur) {
        long durInMillis = dur;
        int seconds = 0;

        // Values below 10^12 are taken as seconds and scaled to milliseconds: 1,600,000,000
        // becomes 1,600,000,000,000, while a value already in milliseconds is left as it is.
        if(durInMillis < 1000000000000L) {
            // if seconds
            durInMillis *= 1000;
        }

        long curTime = System.currentTimeMillis();

        // A time in the future, or zero or negative, gives 0 rather than a negative age.
        if(durInMillis > curTime || durInMillis <= 0) {
            seconds = 0;
        } else {
            // Integer division drops the fraction, so a difference of 90,500 ms gives 90 seconds.
            seconds = Integer.valueOf(String.valueOf((curTime - durInMillis)/1000));
        }

        return seconds;
    }


    /**
     * map a number between 1 and 10 to a card color R.color
     * @param randColor generated before outside the recycler bind
     * @return R.color
     */
    static int getTheColor(int randColor){

        // Any value outside 1 to 10, such as 0 or 11, falls through to colorPrimary.
        switch(randColor){
            case 1:
                return R.color.cardback1;
            case 2:
                return R.color.cardback2;
            case 3:
                return R.color.cardback3;
            case 4:
                return R.color.cardback4;
            case 5:
                return R.color.cardback5;
            case 6:
                return R.color.cardback6;
            case 7:
                return R.color.cardback7;
            case 8:
                return R.color.cardback8;
            case 9:
                return R.color.cardback9;
            case 10:
                return R.color.cardback10;
        }
        return R.color.colorPrimary;
    }




}
