/*
 * Static helpers for the Android app. They keep the sound and first-play flags and the signed-in
 * user in the default SharedPreferences, keyed by Preference constant names. They turn bonus
 * types, evaluations and rule classes into localized text through resource-name lookups, and apply
 * custom normal and bold fonts over a view tree. Smaller helpers compare doubles, name months and
 * strip file extensions.
 */
package cz.ixvorix.krizovatky.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.Bonus;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.api.ApiResult;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.engine.rule.Rule;

import ma.util.android.tools.CommonTool;

public class Common extends CommonTool {

    public static String PROMO_URL = "http://m.insurer.example/skola-smyku/";

    // ============================
    // Properties handling
    // ============================

	public enum Preference { USER_ID, USER_NAME, USER_EMAIL, USER_PHONE, SOUNDS, FIRST_PLAY }

    /**
     * The resource is found by name, "bonus." plus the bonus type. Unlike the evaluation and rule
     * renderers, there is no fallback text.
     */
    public static String renderBonusType(Context context, Bonus bonus) {
        int stringId = getStringIdentifier(context, "bonus."+bonus.getType());
        return context.getString(stringId);
    }

    /**
     * Sounds are off until setSounds stores true.
     */
    public static boolean isSounds(Context context) {
		return getPrefBoolean(context, Preference.SOUNDS, false);
	}
    /**
     * Defaults to true, so it reports a first play until setFirstPlay(false) is stored.
     */
    public static boolean isFirstPlay(Context context) {return getPrefBoolean(context, Preference.FIRST_PLAY, true);}
    
    /**
     * commit writes synchronously, so the flag is persisted when the method returns.
     */
    public static void setFirstPlay(Context context, boolean enabled) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Preference.FIRST_PLAY.toString(), enabled);
		editor.commit();
    }

    public static void setSounds(Context context, boolean enabled) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Preference.SOUNDS.toString(), enabled);
		editor.commit();
    }
    
    /**
     * A user ID of -1 marks that no user is stored; missing text fields read as null.
     */
    public static User getUser(Context context) {
    	int userId = getPrefInt(context, Preference.USER_ID, -1);
    	if (userId == -1) return null;
    	User user = new User();
    	user.setUserId(userId);
    	user.setName(getPrefString(context, Preference.USER_NAME, null));
    	user.setEmail(getPrefString(context, Preference.USER_EMAIL, null));
    	user.setPhone(getPrefString(context, Preference.USER_PHONE, null));
    	return user;
    }

    public static void saveUser(Context context, User user) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
    	// Removing all four keys makes getUser return null afterwards.
    	if (user == null) {
    		editor.remove(Preference.USER_ID.toString());
    		editor.remove(Preference.USER_NAME.toString());
    		editor.remove(Preference.USER_EMAIL.toString());
    		editor.remove(Preference.USER_PHONE.toString());
    	}
    	else {
    		// A user saved with ID -1 would read back as null from getUser.
    		editor.putInt(Preference.USER_ID.toString(), user.getUserId());
    		editor.putString(Preference.USER_NAME.toString(), user.getName());
    		editor.putString(Preference.USER_EMAIL.toString(), user.getEmail());
    		editor.putString(Preference.USER_PHONE.toString(), user.getPhone());
    	}
    	editor.commit();
    }

    /**
     * Keys are the enum constant names, e.g. "SOUNDS", so renaming a constant loses the stored
     * value.
     */
    protected static boolean getPrefBoolean(Context context, Preference name, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name.toString(), defValue);
	}
    
	protected static String getPrefString(Context context, Preference name, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(name.toString(), defValue);
	}
	
	protected static int getPrefInt(Context context, Preference name, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(name.toString(), defValue);
	}

    // ============================
    // Error handling
    // ============================

    public static boolean processError(Context context, ApiResult result) {
        // A successful result returns false and shows nothing. Otherwise the message goes to the
        // String overload, and true tells the caller the call failed.
        if (result.isOk()) return false;
        processError(context, result.getErrMessage());
        return true;
    }

    // ============================
    // Fonts handling
    // ============================

    public static Typeface getFont(Context context) {
    	// Every call builds a new Typeface from the asset file.
    	return Typeface.createFromAsset(context.getAssets(), "AllianzSans.ttf");
    }

    public static Typeface getFontBold(Context context) {
    	return Typeface.createFromAsset(context.getAssets(), "AllianzSans-Bold.ttf");
    }
    
    // ============================
    //  Math
    // ============================
    
    public static boolean equals(double d1, double d2) {
    	// Uses an absolute tolerance of 1e-7. For example, 0.1 + 0.2 and 0.3 differ by about
    	// 5.5e-17 and count as equal, while 1.0 and 1.000001 differ by 1e-6 and do not.
    	return Math.abs(d1 - d2) < 0.0000001d;
    }
    
    /**
     * Nastav vsem textviews custom font.
     * Pro boldovane texty musi mit ve screen editoru nastaveno textStyle bold.
     */
    public static void setupFonts(Activity activity) {
    	// Both fonts are loaded once here and passed down the whole content view tree.
    	setupFonts(activity.findViewById(android.R.id.content), getFont(activity), getFontBold(activity));
    }

    private static void setupFonts(View v, Typeface normal, Typeface bold) {
    	if (v instanceof TextView) {
    		TextView tv = (TextView)v;
    		Typeface typeface = tv.getTypeface(); 
			// The bold font is chosen only when the current typeface is bold; a null typeface gets
			// the normal font.
			tv.setTypeface((typeface == null || !typeface.isBold()) ? normal : bold);
    	}
    	else if (v instanceof ViewGroup) {
    		ViewGroup vg = (ViewGroup)v;
    		// The tree is walked depth-first; views that are neither a TextView nor a ViewGroup
    		// are left untouched.
    		for (int i = 0; i < vg.getChildCount(); i++) setupFonts(vg.getChildAt(i), normal, bold);
    	}
    }

    public static String getMonthName(Context context, int month /* 0..11 */) {
        int id;
        // The default branch covers 11 and also any out-of-range month, so -1 or 12 gives
        // December.
        switch (month) {
            case 0: id = R.string.month_january; break;
            case 1: id = R.string.month_february; break;
            case 2: id = R.string.month_march; break;
            case 3: id = R.string.month_april; break;
            case 4: id = R.string.month_may; break;
            case 5: id = R.string.month_june; break;
            case 6: id = R.string.month_july; break;
            case 7: id = R.string.month_august; break;
            case 8: id = R.string.month_september; break;
            case 9: id = R.string.month_october; break;
            case 10: id = R.string.month_november; break;
            default: id = R.string.month_december; break;
        }
        return context.getString(id);
    }

    public static String renderEvaluation(Context context, String evaluation) {
		int id = getStringIdentifier(context, "result." + evaluation);
		// A missing resource falls back to the raw evaluation string, e.g. an unknown "X" renders
		// as "X".
		return id > 0 ? context.getString(id) : evaluation;
	}

	/**
	 * Vygeneruje info pro ziskany vysledek.
	 * @return vzdy hodnotu
	 */
	public static String renderEvaluationInfo(Context context, String evaluation) {
        int id = getStringIdentifier(context, "result." + evaluation + ".info");
        // A missing info resource gives an empty string, never null.
        return id > 0 ? context.getString(id) : "";
    }

	/**
	 * Extrahuje z 'image.png' jen nazev souboru.
	 * @param fileName   'image.png'
	 * @return 'image'
	 */
	public static String getFilenameWithoutExt(String fileName) {
        int lastDotPosition = fileName.lastIndexOf(".");
        // A dot at index 0 is not treated as an extension: ".hidden" stays whole, "a.b.png"
        // becomes "a.b", and a name without a dot is returned unchanged.
        return lastDotPosition > 0 ? fileName.substring(0, lastDotPosition) : fileName;
	}

	public static String renderRuleName(Context context, Rule rule) {
        // The key uses the class simple name, e.g. "rule.TramRule". The rules' toString also
        // returns that simple name, so it serves as the fallback.
        int id = getStringIdentifier(context, "rule." + rule.getClass().getSimpleName());
        return id > 0 ? context.getString(id) : rule.toString();
    }
}
