/*
 * Wraps the app's default SharedPreferences so that widgets, services and screens read and write
 * the same keys through one object. The constructor binds the context's default preference file,
 * so separate instances see each other's committed values. Getters pass a default for missing
 * keys, and setters open an editor, write, then commit (or apply, on newer SDKs, in the lower
 * group). One-shot checks such as isFirst and isNewVersion both read and write, so a second call
 * returns a different answer. The main groups of state are password, pattern, email, relock delay,
 * polling interval, and lock method and key.
 */
package com.bellebex.protectpronew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jaldaro.appprotector.locks.LockScreen;

import java.util.ArrayList;

public class Setting {

	public static final boolean isLog = false;
	public static final boolean isPro = true;
	public static final boolean isUseLicense = false;
	public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Current settings version; isNewVersion stores it under "v" and reports true once when the
	 * stored value is lower.
	 */
	private final static int version = 65; 

	/**
	 * Sentinel returned by getPasswordNew when "newpassword" has never been written;
	 * initPasswordNew compares against it to detect that case.
	 */
	public static final String NULLPASSWORD = "nullcarrotapppassword";
	final String MAIL_REGEX = "^[!#-'\\*\\+\\-/0-9=\\?A-Z\\^_`a-z{-~]+(\\.[!#-'\\*\\+\\-/0-9=\\?A-Z\\^_`a-z{-~]+)*@" +
		"[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	

	
	private SharedPreferences prefs;
	private Context mContext;
	private LockScreen.LockMethod[] mLockMethods;

	public Setting(Context c){
		mContext = c;
		// Default preference file for the context, so every Setting built on the same context
		// reads the same store.
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		mLockMethods = LockScreen.LockMethod.values();
	}
	
	public boolean isShowTitle(){
		return this.isHoneyAbove();
	}
	
	public boolean isSamsungLauncher(){
		return prefs.getBoolean("twlauncher", false);
	}
	
	public void setSamsungLauncher(boolean enable){
		Editor editor = prefs.edit();
		editor.putBoolean("twlauncher", enable);
		editor.commit();
	}
	
	
	public boolean isHoneyAbove(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * True for API levels above ICE_CREAM_SANDWICH (14), that is API 15 and up; getInterval and
	 * isDelayMode branch on it.
	 */
	public boolean isJBAbove(){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return true;
		}else{
			return false;
		}
	}
	
	public void setUseStatistics(boolean use){
		Editor editor = prefs.edit();
		editor.putBoolean("statistics", use);
		editor.commit();
	}
	
	public boolean isUseStatistics(){
		return prefs.getBoolean("statistics", true);
	}
	
	/**
	 * Returns true only on the first call until preferences are cleared. That call flips "isfirst"
	 * to false and records the time in "first_time"; later calls return false without writing.
	 */
	public boolean isFirst(){
		boolean result = true;
		if(prefs.getBoolean("isfirst", true)){
			Editor editor = prefs.edit();
			editor.putBoolean("isfirst", false);
			editor.putLong("first_time", System.currentTimeMillis());
			editor.commit();
		}else{
			result = false;
		}
		return result;
	}
	
	public boolean isFirst1point5(){
		boolean result = true;
		if(prefs.getBoolean("isfirst1.5", true)){
			Editor editor = prefs.edit();
			editor.putBoolean("isfirst1.5", false);
			editor.commit();
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Same one-shot pattern under "isfirst2", and it also overwrites "first_time", so the stored
	 * time reflects whichever of isFirst and isFirst2 ran last.
	 */
	public boolean isFirst2(){
		boolean result = true;
		if(prefs.getBoolean("isfirst2", true)){
			Editor editor = prefs.edit();
			editor.putBoolean("isfirst2", false);
			editor.putLong("first_time", System.currentTimeMillis());
			editor.commit();
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * True only after isFirst and isFirst2 have each fired once; it reads the flags without
	 * changing them.
	 */
	public boolean afterFirst12(){
		return !prefs.getBoolean("isfirst", true) && !prefs.getBoolean("isfirst2", true);
	}
	
	public boolean isFirst3(){
		boolean result = true;
		if(prefs.getBoolean("isfirst3", true)){
			Editor editor = prefs.edit();
			editor.putBoolean("isfirst3", false);
			editor.commit();
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Non-mutating check: true until isNewVersion has stored "v" for the first time.
	 */
	public boolean isFirstV(){
		return !prefs.contains("v");
	}
	
	/**
	 * On a fresh install it stores version and returns false, so a first install is not reported
	 * as an upgrade. If the stored value is lower (e.g. 60 < 65), it writes 65 and returns true; a
	 * second call then returns false.
	 */
	public boolean isNewVersion(){
		boolean result = false;
		if(prefs.contains("v")){
			int v = prefs.getInt("v", 0);
			if(v<version){
				Editor editor = prefs.edit();
				editor.putInt("v", version);
				editor.commit();
				result = true;
			}
		}else{
			Editor editor = prefs.edit();
			editor.putInt("v", version);
			editor.commit();
		}
		return result;
	}
	
	public boolean isHasGallery(){
		return prefs.getBoolean("hasGallery", false);
	}
	
	public void setHasGallery(boolean hasGallery){
		Editor editor = prefs.edit();
		editor.putBoolean("hasGallery", hasGallery);
		editor.commit();
	}
	
	public void setLastPkg(String pkg){
		Editor editor = prefs.edit();
		editor.putString("lastpkg", pkg);
		editor.commit();
	}
	
	/**
	 * True when pkg differs from the package last saved by setLastPkg; a null pkg always counts as
	 * different, since equals(null) is false.
	 */
	public boolean isDiffTask(String pkg){
		return !prefs.getString("lastpkg", "").equals(pkg);
	}
	
	public boolean isAutoKey(){
		return prefs.getBoolean("autoKey", true);
	}
	
	public boolean isAlwaysLock(){
		return prefs.getBoolean("always_enable", true);
	}
	
	public void setAlwaysLock(boolean enable){
		Editor editor = prefs.edit();
		editor.putBoolean("always_enable", enable);
		editor.commit();
	}
	
	public String getPasswordNew(){
		return prefs.getString("newpassword", NULLPASSWORD);
	}
	
	/**
	 * Writes the same value under both "newpassword" and "password", keeping the two keys that
	 * checkPassword compares in step.
	 */
	public void setPasswordNew(String password){
		Editor editor = prefs.edit();
		editor.putString("newpassword", password);
		editor.putString("password", password);
		editor.commit();
	}
	
	/**
	 * Copies the older "password" value into both keys when "newpassword" is unset (the getter
	 * then returns NULLPASSWORD). Returns true only when that copy happened. With nothing stored,
	 * both keys become "8888".
	 */
	public boolean initPasswordNew(){
		if(getPasswordNew().equals(NULLPASSWORD)){
			setPasswordNew(getPassword());
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Accepts the input if, after trimming both sides, it equals either the "newpassword" or the
	 * older "password" value; each defaults to "8888" when unset. Null input is rejected before
	 * any trim.
	 */
	public boolean checkPassword(String password){
		boolean result = false;
		
		String right = prefs.getString("password", "8888");
		String newright = prefs.getString("newpassword", "8888");
		
		if(password != null && (newright.trim().equals(password.trim()) || right.trim().equals(password.trim()))){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * A numeric keypad is used only if "numKey" is on (default true) and the trimmed stored
	 * password has digits only; e.g. "12a4" forces false whatever the preference says.
	 */
	public boolean isNumKeyboard(){
		String pd = getPassword().trim();
		boolean isSet = prefs.getBoolean("numKey", true);

		for(int j=0; j<pd.length(); j++){
			char c = pd.charAt(j);
			if(c<'0' || c>'9'){
				isSet = false;
			}
		}
		return isSet;
	}
	
	public String getHint(){
		return "Hint: " + prefs.getString("hint", mContext.getString(R.string.p_pawhint3));
	}
	
	/**
	 * Both tests must pass: the stored address must differ, ignoring case, from the placeholder
	 * default, and it must match MAIL_REGEX. With no stored email the first test fails, so the
	 * result is false.
	 */
	public boolean hasEmail(){
		boolean result = false;
		if(!prefs.getString("email", "youremail@sample.com").equalsIgnoreCase("youremail@sample.com")
			&& prefs.getString("email", "").matches(MAIL_REGEX)){
			result = true;
		}
		return result;
	}
	
	public String getEmail(){
		return prefs.getString("email", "").trim();
	}
	
	public String getPassword(){
		return prefs.getString("password", "8888");
	}
	
	public synchronized void setFree(boolean b){
		Editor editor = prefs.edit();
		editor.putBoolean("free", b);
		editor.commit();
	}
	
	public boolean isFree(){
		return prefs.getBoolean("free", false);
	}
	
	public boolean isEnable(){
		return (prefs.getBoolean("enable", true));
	}
	
	public void setEnable(boolean enable){
		Editor editor = prefs.edit();
		editor.putBoolean("enable", enable);
		editor.commit();
	}
	
	public boolean isExpire(){
		return false;
	}
	
	public boolean isRegister(){
		return false;
	}
	
	public boolean isDelayRelock(){
		return prefs.getBoolean("delay_relock_enable", false);
	}
	
	/**
	 * Relock delay in minutes, stored as a string; an unparsable value such as "abc" falls back to
	 * 5.
	 */
	public int getDelayLength(){
		String string = prefs.getString("delay_length", "5");
		int length = 5;
		try{
			length = Integer.parseInt(string);
		}catch(Exception e){
			
		}
		return length;
	}
	
	public void setUnlockTime(){
		Editor editor = prefs.edit();
		editor.putLong("unlocktime", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Returns true once the relock delay since the last unlock has passed.
	 */
	public boolean isDelayExpire(){
		long now = System.currentTimeMillis();
		// Without a recorded unlock, last equals now, so the delay counts as not yet expired.
		long last = prefs.getLong("unlocktime", now);
		int delay = this.getDelayLength();
		// Minutes to milliseconds: with 5 minutes, expiry comes 300000 ms after the last
		// setUnlockTime. The comparison is strict, so at exactly that instant it is not yet
		// expired.
		if(now > (last + delay*60*1000)){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isShowUnlockStatus(){
		return prefs.getBoolean("unlockstatus_enable", false);
	}
	
	public boolean isLockWithScreen(){
		return prefs.getBoolean("screen_enable", true);
	}
	
	/**
	 * Polling interval in milliseconds, chosen by SDK level and "lowcpu_enable": below Honeycomb
	 * 200 (1000 with low CPU), Honeycomb through API 14 600 (1000), above that 300 (700).
	 */
	public long getInterval(){
		long interval;
		if(!isHoneyAbove()){
			interval = 1000L;
			if(!prefs.getBoolean("lowcpu_enable", false)){
				interval = 200;
			}
		}else{
			if(!isJBAbove()){
				interval = 1000L;
				if(!prefs.getBoolean("lowcpu_enable", false)){
					interval = 600;
				}	
			}else{
				interval = 300L;
				if(prefs.getBoolean("lowcpu_enable", false)){
					interval = 700;
				}	
			}
		}
		return interval;
	}
	
	/**
	 * Above API 14 this is always true; on older SDKs it follows "isdelaycheck", default true.
	 */
	public boolean isDelayMode(){
		boolean result = true;
		if(isJBAbove()){
			result = true;
		}else{
			result = prefs.getBoolean("isdelaycheck", true);
		}
		return result;
	}
	
	/**
	 * Pattern unlock applies only when a pattern has been saved ("setpattern") and the user has
	 * chosen to use it ("usepattern").
	 */
	public boolean isUsePattern(){
		boolean result = false;
		if(prefs.getBoolean("setpattern", false) && prefs.getBoolean("usepattern", false)){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	public void setPattern(String ps){
		Editor editor = prefs.edit();
		editor.putString("pattern", ps);
		editor.commit();
	}
	
	public boolean isUseFeecback(){
		return prefs.getBoolean("patternfeedback", true);
	}
	
	public boolean isUseVFeedback(){
		return prefs.getBoolean("patternvfeedback", true);
	}
	
	/**
	 * Exact, untrimmed comparison against the stored pattern; with none stored, the stored side is
	 * "nopattern".
	 */
	public boolean checkPattern(String ps){
		String right = prefs.getString("pattern", "nopattern");
		boolean result;
		if(right.equals(ps)){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	
	public String getPatternOld(){
		return prefs.getString("pattern", "nopattern");
	}
	
	public void setPatternSet(boolean isset){
		Editor editor = prefs.edit();
		editor.putBoolean("setpattern", isset);
		editor.commit();
	}
	
	public void setUsePattern(boolean isuse){
		Editor editor = prefs.edit();
		editor.putBoolean("usepattern", isuse);
		editor.commit();
	}
	
	public boolean isPatternSet(){
		return prefs.getBoolean("setpattern", false);
	}
	
	/**
	 * Always returns exactly four characters, which checkKey indexes without bounds checks. The
	 * result is the first four characters of the telephony device ID, "1216" if those are "0000",
	 * or "y3y7" if the ID is missing, shorter than four, or the lookup throws.
	 */
	public String getID(){
		String aid = "";
		try {
			TelephonyManager tm = (TelephonyManager)(mContext.getSystemService(Context.TELEPHONY_SERVICE));
			aid = tm.getDeviceId();
			Log.w("deviceID", aid);
		} catch (Exception e) {
			Log.e("deviceID", "", e);
		}
		if (aid == null || aid.length() < 4) {
			aid = "y3y7";
		} else {
			if (aid.substring(0, 4).equals("0000")) {
				aid = "1216";
			} else {
				aid = aid.substring(0, 4);
			}
		}
		return aid;
	}
	
	/**
	 * Builds a four-character string from the ID with per-position offsets and moduli, then
	 * compares it to k. For ID "1234": 1+1=2 mod 9 gives 2, 2+3=5 mod 7 gives 5, 3+5=8 mod 7 gives
	 * 1, 4+7=11 mod 9 gives 2, so only "2512" passes.
	 */
	public boolean checkKey(String k){
		String mid = getID();
		int c1 = Character.getNumericValue(mid.charAt(0))+1;
		int c2 = Character.getNumericValue(mid.charAt(1))+3;
		int c3 = Character.getNumericValue(mid.charAt(2))+5;
		int c4 = Character.getNumericValue(mid.charAt(3))+7;
		String r = ""+c1%9+c2%7+c3%7+c4%9;
		return r.equals(k);
	}
	
	public boolean isKeyPass(){
		return prefs.getBoolean("keypass", false);
	}
	
	public void setKeyPass(boolean pass){
		Editor editor = prefs.edit();
		editor.putBoolean("keypass", pass);
		editor.commit();
	}
	
	public void setRunningNotShow(){
		Editor editor = prefs.edit();
		editor.putBoolean("hide_running_not", false);
		editor.commit();
	}
	
	
	private boolean isRealLicensed(){
		return prefs.getBoolean("real_license", false);
	}
	
	/**
	 * Writes "real_license" only when it is not already true, so repeated calls skip the commit.
	 */
	private void setRealLicensed(){
		if(!isRealLicensed()){
			Editor editor = prefs.edit();
			editor.putBoolean("real_license", true);
			editor.commit();
		}
	}
	
	/**
	 * Always stores the flag. If licensed and a "license_first" time exists, "real_license" is
	 * also set once more than an hour (3600000 ms) has passed since that time.
	 */
	public void setLicensed(boolean licensed){
		Log.i("carrot", "license set to"+licensed);
		Editor editor = prefs.edit();
		editor.putBoolean("license", licensed);
		editor.commit();
		if(licensed && prefs.contains("license_first")){
			if(System.currentTimeMillis() > prefs.getLong("license_first", System.currentTimeMillis()) + 60*60*1000){
				setRealLicensed();
			}
		}
	}
	
	public boolean getLicensed(){
		return true;
	}
	
	public boolean isVersionOut(){
		return false;
	}
	
	public void setActiveProfile(int profile){
		Editor e = prefs.edit();
		e.putInt(KEY_ACTIVE_PROFILE_ID, profile);
		e.commit();
	}
	
	/**
	 * -1 means no profile has been chosen yet.
	 */
	public int getActiveProfile(){
		int profile = prefs.getInt(KEY_ACTIVE_PROFILE_ID, -1);
		return profile;
	}
	
	/**
	 * Stored by enum name so that getLockMethod can rebuild it with valueOf.
	 */
	public void setLockMethod(LockScreen.LockMethod method) {
		Editor e = prefs.edit();
		e.putString(KEY_LOCK_METHOD, method.name());
		e.commit();
	}
	
	/**
	 * Defaults to the PATTERN constant when unset; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	public LockScreen.LockMethod getLockMethod() {
		return LockScreen.LockMethod.valueOf(prefs.getString(KEY_LOCK_METHOD, "PATTERN"));
	}
	
	public void setLockKey(String lockKey) {
		Editor e = prefs.edit();
		e.putString(KEY_LOCK_KEY, lockKey);
		e.commit();
	}
	
	/**
	 * Null until setLockKey is called; WidgetService treats null as no lock key set.
	 */
	public String getLockKey() {
		return prefs.getString(KEY_LOCK_KEY, null);
	}
	
    /**
     * Flattens the array into name_size plus one key per index in one commit, whose result is
     * returned. For example, saving {"a","b"} as "apps" writes apps_size=2, apps_0="a",
     * apps_1="b". A shorter later save leaves older higher-index keys in place, but loadArray
     * reads only up to the new size.
     */
    public boolean saveArray(String[] array, String arrayName) {
        Editor editor = prefs.edit();
        editor.putInt(arrayName +"_size", array.length);
        for(int i=0;i<array.length;i++)
            editor.putString(arrayName + "_" + i, array[i]);
        return editor.commit();
    }

    /**
     * Reads back entries 0 to size-1 as written by saveArray; an unknown name gives an empty list,
     * and a missing index adds null.
     */
    public ArrayList<String> loadArray(String arrayName) {
        int size = prefs.getInt(arrayName + "_size", 0);
        ArrayList<String> array = new ArrayList<String>();
        for(int i=0;i<size;i++)
            array.add(prefs.getString(arrayName + "_" + i, null));
        return array;
    }
	
	
	/**
	 * Preference keys shared by the accessors below and by the profile and lock method and key
	 * methods above.
	 */
	private static final String KEY_SECURITY_QUESTION = "pref_key_security_question";
	private static final String KEY_SECURITY_ANSWER = "security_answer";
	private static final String KEY_REMINDED_QUESTION_SINCE = "question_reminded_since";
	private static final String KEY_FIRST_RUN = "first_run";
	private static final String KEY_DEVICE_EMAILS = "recovery_emails";
	private static final String KEY_STEALTH_MODE_SET = "pref_key_pattern_visible";

	private static final String KEY_LOCK_METHOD_MIGRATED = "lock_method_migrated";
	private static final String KEY_LOCK_METHOD = "lock_method_string";
	private static final String KEY_LOCK_KEY = "lock_key";
	private static final String KEY_DB_INITIALIZED = "db_initialized";
	private static final String KEY_ACTIVE_PROFILE_ID = "active_profile_id";
	
	public String getSecurityQuestion(){
		return prefs.getString(KEY_SECURITY_QUESTION, "");
	}
	
	/**
	 * True when the "foregroundservice" flag is on, and on every SDK below JELLY_BEAN_MR2
	 * regardless of the flag.
	 */
	public boolean isForegroundService(){
		return(prefs.getBoolean("foregroundservice", false) || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2);
	}
	
	public String getSecurityAnswer(){
		return prefs.getString(KEY_SECURITY_ANSWER, "");
	}
	
	/**
	 * The answer must be non-null, since it is trimmed before storing. Above GINGERBREAD the write
	 * uses apply, which updates memory at once and writes to disk in the background; older SDKs
	 * commit synchronously. The setters below use the same split.
	 */
	@SuppressLint("NewApi")
	public void setSecurityAnswer(String answer){
		Editor e = prefs.edit();
		e.putString(KEY_SECURITY_ANSWER, answer.trim());
	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	  		e.apply();
	  	}
	  	else {
	  		e.commit();
	  	}
	}
	
	@SuppressLint("NewApi")
	public void setSecurityQuestion(String question){
		Editor e = prefs.edit();
		e.putString(KEY_SECURITY_QUESTION, question);
	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	  		e.apply();
	  	}
	  	else {
	  		e.commit();
	  	}
	}
	
	/**
	 * -1 when no reminder has been recorded.
	 */
	public int getQuestionRemindedSince(){
		return prefs.getInt(KEY_REMINDED_QUESTION_SINCE, -1);
	}
	
	@SuppressLint("NewApi")
	public void setQuestionRemindedSince(int since){
		Editor e = prefs.edit();
		e.putInt(KEY_REMINDED_QUESTION_SINCE, since);
	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	  		e.apply();
	  	}
	  	else {
	  		e.commit();
	  	}
	}
	
	public boolean getFirstRun() {
		return prefs.getBoolean(KEY_FIRST_RUN, true);
	}

	@SuppressLint("NewApi")
	public void setFirstRun(boolean firstrun) {
		Editor e = prefs.edit();
		e.putBoolean(KEY_FIRST_RUN, firstrun);
	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	  		e.apply();
	  	}
	  	else {
	  		e.commit();
	  	}
	}
	
	@SuppressLint("NewApi")
	public void setLockMethodMigrated(boolean migrated) {
		Editor e = prefs.edit();
		e.putBoolean(KEY_LOCK_METHOD_MIGRATED, migrated);

	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	  		e.apply();
	  	}
	  	else {
	  		e.commit();
	  	}
	}
	
	public boolean lockMethodMigrated() {
		return prefs.getBoolean(KEY_LOCK_METHOD_MIGRATED, false);
	}

	public void setDBInitialized(boolean initialized) {		
		Editor e = prefs.edit();
		e.putBoolean(KEY_DB_INITIALIZED, initialized);
	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	  		e.apply();
	  	}
	  	else {
	  		e.commit();
	  	}
	}
	
	public boolean getDBInitialized() {
		return prefs.getBoolean(KEY_DB_INITIALIZED, false);
	}
	
	/**
	 * Stored inverted under a pattern-visibility key: stealth is on when that flag is false, and
	 * off by default because the flag defaults to true.
	 */
	public boolean isStealthModeSet(){
		return !prefs.getBoolean(KEY_STEALTH_MODE_SET, true);
	}
	
	/**
	 * Writes the negation, so setStealthMode(true) stores false and isStealthModeSet then returns
	 * true.
	 */
	public void setStealthMode(boolean set){
		Editor e = prefs.edit();
		e.putBoolean(KEY_STEALTH_MODE_SET, !set);
	  	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
	  		e.apply();
	  	}
	  	else {
	  		e.commit();
	  	}

	}
	
}
