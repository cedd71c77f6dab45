/*
 * Stores small app settings in several private SharedPreferences files, one per concern: the
 * account name and cookie, the last location, Sina and QQ bindings, upload file paths, a
 * first-open flag and a statistics string. Each method opens its file by name and either reads
 * with a default or writes through an Editor and commits synchronously, so a saved value is
 * visible to the matching getter straight away. Several keys share a file, so clearing a file
 * removes them together. Getters turn missing data into null or a placeholder text.
 */
package com.altaria.lepai.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.object.LPAccessToken;
import com.altaria.lepai.object.LPLocation;

public class DataPreferenceHelp {
	
    /**
     * Account file, holding the username and login cookie; clearAccountValues wipes it.
     */
    private static final String FILE_NAME_ACCOUNT = "account_file";
    private static final String NODE_ACCOUNT_USERNAME = "username";
    private static final String NODE_ACCOUNT_COOKIE = "cookie";
    
    /**
     * Location file; latitude and longitude are kept as strings and parsed back into doubles in
     * getLocation.
     */
    private static final String FILE_NAME_LOCATION = "location_file";
    private static final String NODE_LOCATION_LATITUDE = "latitude";
    private static final String NODE_LOCATION_LONGITUDE = "longitude";
    private static final String NODE_LOCATION_LOCATION = "location";
    private static final String NODE_LOCATION_CITY= "city";
    
    /**
     * Binding file, holding a token, a token secret and a user id for each of Sina and QQ; a
     * getter needs all three of its keys to build a token.
     */
    private static final String FILE_NAME_ACCOUNT_BIND = "bind_account_file";
    private static final String NODE_BIND_USER_ID_SINA = "bind_user_id_sina";
    private static final String NODE_BIND_USER_ID_QQ = "bind_user_id_qq";
    private static final String NODE_ACCESS_TOKEN_SINA = "access_token_sina";
    private static final String NODE_ACCESS_TOKEN_QQ = "access_token_qq";
    private static final String NODE_ACCESS_TOKEN_SECRET_SINA = "access_token_secret_sina";
    private static final String NODE_ACCESS_TOKEN_SECRET_QQ = "access_token_secret_qq";
    
    /**
     * Both upload path keys share this file, so cleanUploadFilePath erases the last path as well
     * as the current one.
     */
    private static final String FILE_NAME_OTHER = "other_file";
    private static final String NODE_OTHER_UPLOAD_TEMP_FILE_PATH = "other_upload_temp_file_path";
    private static final String NODE_OTHER_UPLOAD_LAST_FILE_PATH = "other_upload_last_file_path";
    
    /**
     * Holds only the flag that isFirstOpen reads and then resets.
     */
    private static final String FILE_NAME_UPDATE = "update_file";
    private static final String NODE_UPDATE_GUIDE = "update_guide";
    
    private static final String FILE_NAME_STATISTICS = "statistics_file";
    private static final String NODE_STATISTICS_STRING = "statistics_string";
    
    private static Logger logger = Logger.getLogger(DataPreferenceHelp.class.getName());
    
    /**
     * Wipes both the account file and the binding file, so the Sina and QQ tokens go along with
     * the username and cookie. Each file gets its own editor and commit.
     */
    public static void clearAccountValues(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.clear();
        mEditor.commit();
        
        mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT_BIND, 
                Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
        mEditor.clear();
        mEditor.commit();
    }
    
    /**
     * Overwrites only the stored name; the cookie in the same file is left as it was.
     */
    public static void saveUsername(Context context, String username) {
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString(NODE_ACCOUNT_USERNAME, username);
        mEditor.commit();
    }
    
    public static void saveCookie(Context context, String cookie) {
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString(NODE_ACCOUNT_COOKIE, cookie);
        mEditor.commit();
    }
    
    /**
     * Returns null both when no name is stored and when the stored name is empty or only
     * whitespace, so "  " gives null; a non-blank name comes back untrimmed.
     */
    public static String getUsername(Context context) {
        
        String strUsername = null;
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT, 
                Context.MODE_PRIVATE);
        strUsername = mPreferences.getString(NODE_ACCOUNT_USERNAME, null);
        
        if (strUsername != null && strUsername.trim().equals("")) {
            strUsername = null;
        }
        
        return strUsername;
    }
    
    /**
     * Applies the same blank-to-null rule as getUsername, here to the cookie.
     */
    public static String getCookie(Context context) {
        
        String strCookie = null;
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT, 
                Context.MODE_PRIVATE);
        strCookie = mPreferences.getString(NODE_ACCOUNT_COOKIE, null);
        
        if (strCookie != null && strCookie.trim().equals("")) {
            strCookie = null;
        }
        
        return strCookie;
    }
    
    /**
     * Builds an LPLocation from stored strings. With nothing saved, latitude and longitude parse
     * from "0.000000" to 0.0, and city and location get the placeholder text. Double.valueOf
     * throws NumberFormatException if a stored value is not numeric; saveLocation writes
     * String.valueOf(double), so a value such as 31.23 round-trips as "31.23".
     */
    public static LPLocation getLocation(Context context) {
    	
    	SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_LOCATION, 
                Context.MODE_PRIVATE);
        
        double latitude = Double.valueOf(
        mPreferences.getString(NODE_LOCATION_LATITUDE, "0.000000"));
        
        double longitude = Double.valueOf(
        mPreferences.getString(NODE_LOCATION_LONGITUDE, "0.000000"));
        
        String location = mPreferences.getString(NODE_LOCATION_LOCATION, "未知");
        
        String city = mPreferences.getString(NODE_LOCATION_CITY, "未知");
        
    	return new LPLocation(city, location, latitude, longitude);
    }
    
    /**
     * Reads only the city, with the same placeholder default as getLocation.
     */
    public static String getCity(Context context) {
	    SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_LOCATION, 
	            Context.MODE_PRIVATE);
    	return mPreferences.getString(NODE_LOCATION_CITY, "未知");
    }
    
    /**
     * Updates only the city and location text and leaves the stored coordinates alone. A null
     * argument is saved as the placeholder, so these keys never end up empty through this method.
     */
    public static void saveCityAndLocation(
    		Context context, String city, String location) {
    	SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_LOCATION, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        if (location == null) {
        	location = "未知";
        }
        if (city == null) {
        	city = "未知";
        }
        mEditor.putString(NODE_LOCATION_CITY, city);
        mEditor.putString(NODE_LOCATION_LOCATION, location);
        mEditor.commit();
    }
    
    /**
     * Writes all four location fields. With a null lpLocation the editor commits no changes. A
     * null city or location inside lpLocation removes that key, because putString with null acts
     * as remove, and getLocation then returns the placeholder.
     */
    public static void saveLocation(Context context, LPLocation lpLocation) {
    	
    	SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_LOCATION, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        
        if (lpLocation != null) {
        	mEditor.putString(NODE_LOCATION_CITY, lpLocation.getCity());
            mEditor.putString(NODE_LOCATION_LOCATION, lpLocation.getLocation());
            mEditor.putString(NODE_LOCATION_LATITUDE, String.valueOf(lpLocation.getLatitude()));
            mEditor.putString(NODE_LOCATION_LONGITUDE, String.valueOf(lpLocation.getLongitude()));
        }
        
        mEditor.commit();
    }
    
    /**
     * Returns a token only when the token, the secret and the user id are all stored; a partial
     * set gives null. The log shows whether the token and the secret exist without printing their
     * values.
     */
    public static LPAccessToken getSinaLPAccessToken(Context context) {
        
        LPAccessToken lpAccessToken = null;
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT_BIND, 
                Context.MODE_PRIVATE);
        String strLPAccessToken = mPreferences.getString(NODE_ACCESS_TOKEN_SINA, null);
        String strLPAccessTokenSecret = mPreferences.getString(NODE_ACCESS_TOKEN_SECRET_SINA, null);
        String strLPUserid = mPreferences.getString(NODE_BIND_USER_ID_SINA, null);
        logger.debug("sina, hasAccessToken=" + (strLPAccessToken != null) + ",hasAccessTokenSecret="
        		+ (strLPAccessTokenSecret != null) + ",strLPUserid=" + strLPUserid);
        if (strLPAccessToken != null && strLPAccessTokenSecret != null && strLPUserid != null) {
            lpAccessToken = new LPAccessToken(strLPAccessToken, strLPAccessTokenSecret, strLPUserid);
        }
        
        return lpAccessToken;
    }
    
    /**
     * A null token clears the Sina binding: putString with null removes each of the three keys, so
     * getSinaLPAccessToken then returns null. Otherwise the three parts are stored together in one
     * commit.
     */
    public static void saveSinaLPAccessToken(Context context, LPAccessToken lpAccessToken) {
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT_BIND, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        
        if (lpAccessToken == null) {
        	
            mEditor.putString(NODE_ACCESS_TOKEN_SINA, null);
            mEditor.putString(NODE_ACCESS_TOKEN_SECRET_SINA, null);
            mEditor.putString(NODE_BIND_USER_ID_SINA, null);
            
            mEditor.commit();
            
        } else {
            mEditor.putString(NODE_ACCESS_TOKEN_SINA, lpAccessToken.getToken());
            mEditor.putString(NODE_ACCESS_TOKEN_SECRET_SINA, lpAccessToken.getTokenSecret());
            mEditor.putString(NODE_BIND_USER_ID_SINA, lpAccessToken.getUserid());
            
            mEditor.commit();
        }
    }
    
    /**
     * QQ counterpart of getSinaLPAccessToken, reading the QQ keys from the same binding file.
     */
    public static LPAccessToken getQQLPAccessToken(Context context) {
        
        LPAccessToken lpAccessToken = null;
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT_BIND, 
                Context.MODE_PRIVATE);
        String strLPAccessToken = mPreferences.getString(NODE_ACCESS_TOKEN_QQ, null);
        String strLPAccessTokenSecret = mPreferences.getString(NODE_ACCESS_TOKEN_SECRET_QQ, null);
        String strLPUserid = mPreferences.getString(NODE_BIND_USER_ID_QQ, null);
        logger.debug("qq, hasAccessToken=" + (strLPAccessToken != null) + ",hasAccessTokenSecret="
        		+ (strLPAccessTokenSecret != null) + ",strLPUserid=" + strLPUserid);
        if (strLPAccessToken != null && strLPAccessTokenSecret != null && strLPUserid != null) {
            lpAccessToken = new LPAccessToken(strLPAccessToken, strLPAccessTokenSecret, strLPUserid);
        }
        
        return lpAccessToken;
    }
    
    /**
     * QQ counterpart of saveSinaLPAccessToken; a null token removes the three QQ keys.
     */
    public static void saveQQLPAccessToken(Context context, LPAccessToken lpAccessToken) {
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_ACCOUNT_BIND, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        
        if (lpAccessToken == null) {
        	
            mEditor.putString(NODE_ACCESS_TOKEN_QQ, null);
            mEditor.putString(NODE_ACCESS_TOKEN_SECRET_QQ, null);
            mEditor.putString(NODE_BIND_USER_ID_QQ, null);
            
            mEditor.commit();
            
        } else {
            mEditor.putString(NODE_ACCESS_TOKEN_QQ, lpAccessToken.getToken());
            mEditor.putString(NODE_ACCESS_TOKEN_SECRET_QQ, lpAccessToken.getTokenSecret());
            mEditor.putString(NODE_BIND_USER_ID_QQ, lpAccessToken.getUserid());
            
            mEditor.commit();
        }
    }
    
    
    /**
     * Stores the path of the file currently being uploaded; a null path removes the key.
     */
    public static void saveUploadCurrentFilePath(Context context, String filePath) {
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_OTHER, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        
        mEditor.putString(NODE_OTHER_UPLOAD_TEMP_FILE_PATH, filePath);
        
        mEditor.commit();
    }
    
    /**
     * Returns null when no current path is stored, including after cleanUploadFilePath.
     */
    public static String getUploadCurrentFilePath(Context context) {
        
        String filePath = null;
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_OTHER, 
                Context.MODE_PRIVATE);
        filePath = mPreferences.getString(NODE_OTHER_UPLOAD_TEMP_FILE_PATH, null);
        
        return filePath;
    }
    
    /**
     * Clears the whole file rather than one key, removing both the current and the last upload
     * path.
     */
    public static void cleanUploadFilePath(Context context) {
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_OTHER, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        
        mEditor.clear();
        
        mEditor.commit();
    }
    
    public static void saveUploadLastFilePath(Context context, String filePath) {
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_OTHER, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        
        mEditor.putString(NODE_OTHER_UPLOAD_LAST_FILE_PATH, filePath);
        
        mEditor.commit();
    }
    
    public static String getUploadLastFilePath(Context context) {
        
        String filePath = null;
        
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_OTHER, 
                Context.MODE_PRIVATE);
        filePath = mPreferences.getString(NODE_OTHER_UPLOAD_LAST_FILE_PATH, null);
        
        return filePath;
    }
    
    /**
     * Returns true on the first call, before the flag has ever been written, and then writes
     * false, so every later call returns false. Because the read comes before the write, a second
     * call in the same launch already gets false; call it once and keep the result.
     */
    public static boolean isFirstOpen(Context context) {
	    SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_UPDATE, 
	            Context.MODE_PRIVATE);
	    SharedPreferences.Editor mEditor = mPreferences.edit();
	    
	    boolean isFirst = mPreferences.getBoolean(NODE_UPDATE_GUIDE, true);
	    
	    mEditor.putBoolean(NODE_UPDATE_GUIDE, false);
	    mEditor.commit();
	    
	    return isFirst;
    }
    
    /**
     * Replaces any earlier statistics string; a null value removes it.
     */
    public static void saveStatisticsString(Context context, String statisticsStr) {
        SharedPreferences mPreferences = context.getSharedPreferences(FILE_NAME_STATISTICS, 
                Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString(NODE_STATISTICS_STRING, statisticsStr);
        mEditor.commit();
    }
    
    /**
     * Returns null when no statistics string has been saved.
     */
    public static String getStatisticsString(Context context) {
        return context.getSharedPreferences(FILE_NAME_STATISTICS,
                Context.MODE_PRIVATE).getString(NODE_STATISTICS_STRING, null);
    }
}
