/*
 * Holds a multitrack account profile and moves it, along with two kinds of user lists, to and from
 * the SharedPreferences of the current preference profile. The constructor derives the age and a
 * starting maximum pulse from the birth date. loadUser then overwrites the pulse, VO2max and
 * coefficient values with the stored ones. The shared and desired lists are stored as parallel
 * pipe-separated strings, one key per column, and a boolean picks one of two key sets. Each save
 * method writes the format that its matching load method parses.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import org.joda.time.LocalDate;
import org.joda.time.Years;

import java.util.ArrayList;
import java.util.Date;

public class MultitrackUser {
	public final long userId;
	public final String user;
	public final String password;
	public final String nick;
	public final int age;
	public final boolean male;
	public final float weight;
	public final float height;
	public final boolean userOk;
	public final long registrationDate;
	public float maxPulse;
	public float vo2max;
	public float minPulse;
	/**
	 * Default coefficient. loadUser replaces it with the stored heartMonitor_coef2 value, and
	 * falls back to this same number when none is stored.
	 */
	public float coef = 0.049f;
	public final String url;
	public final Date birthDate;
	public MultitrackUser(long userId, String user, String password,
			String nick, String url, Date birthDate, boolean male,
			float weight, float height, boolean userOk, long regDate) {
		super();
		this.userId = userId;
		this.user = user;
		this.password = password;
		this.nick = nick;
		this.birthDate = birthDate;
		// Any Throwable from the Joda calls is swallowed and the age stays 0. A birth date less
		// than a year ago also gives 0, and with age 0 maxPulse keeps its default of 0. Example:
		// age 40 gives maxPulse 180.
		int ageTemp = 0;
		try {
			ageTemp = Years.yearsBetween(new LocalDate(birthDate),
					new LocalDate()).getYears();
		} catch (Throwable t) {
		}
		// estimated maximum heart rate: 220 minus age
		if (ageTemp > 0)
			this.maxPulse = 220 - ageTemp;
		this.age = ageTemp;
		this.male = male;
		this.weight = weight;
		this.height = height;

		this.userOk = userOk;
		this.url = url;
		this.registrationDate = regDate;
	}

	public static ArrayList<MultitrackUserEntry> loadShared(boolean com1) {
		SharedPreferences prefs = PreferenceProfiles
				.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		String users = prefs.getString(com1 ? "multitrack_users_com"
				: "multitrack_users_com2", "");
		String nicks = prefs.getString(com1 ? "multitrack_nicks_com"
				: "multitrack_nicks_com2", "");
		String enabled = prefs.getString(com1 ? "multitrack_enabled_com"
				: "multitrack_enabled_com2", "");

		// Splitting an empty string returns one empty element, so the length test on users is what
		// produces the empty list. split also drops trailing empty elements, which can leave the
		// nick and enabled arrays shorter than the users array.
		String[] split = users.split("\\|");
		if (users.length() <= 0 || split.length <= 0)
			return new ArrayList<MultitrackUserEntry>(0);

		String[] splitNicks = nicks.split("\\|");
		String[] splitEnabled = enabled.split("\\|");

		ArrayList<MultitrackUserEntry> resul = new ArrayList<MultitrackUserEntry>(
				split.length);
		MultitrackUserEntry ute;

		// Nicks and enabled flags are matched to users by position. If either array is shorter,
		// the ArrayIndexOutOfBoundsException is swallowed and that entry is skipped. Example:
		// users "a|b" with nicks "x" yields only the entry for a.
		for (int i = 0; i < split.length; i++) {
			ute = new MultitrackUserEntry();
			try {
				ute.email = split[i];
				ute.nick = splitNicks[i];
				// Only the exact string 1 enables an entry; 0, an empty string or anything else
				// disables it.
				ute.enabled = "1".equals(splitEnabled[i]) ? true : false;
				ute.listType = MultitrackUserEntry.ListType.COMPARTIDOS;
				resul.add(ute);
			} catch (Exception e) {
			}
		}
		return resul;
	}

	public static ArrayList<MultitrackUserEntry> loadDesired(boolean des1) {
		SharedPreferences prefs = PreferenceProfiles
				.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		String users = prefs.getString(des1 ? "multitrack_users_des"
				: "multitrack_users_des2", "");
		String nicks = prefs.getString(des1 ? "multitrack_nicks_des"
				: "multitrack_nicks_des2", "");
		String enabled = prefs.getString(des1 ? "multitrack_enabled_des"
				: "multitrack_enabled_des2", "");
		String tipos = prefs.getString(des1 ? "multitrack_tipos_des"
				: "multitrack_tipos_des2", "");

		String[] split = users.split("\\|");
		if (users.length() <= 0 || split.length <= 0)
			return new ArrayList<MultitrackUserEntry>(0);

		String[] splitNicks = nicks.split("\\|");
		String[] splitEnabled = enabled.split("\\|");
		String[] splitTipos = tipos.split("\\|");

		ArrayList<MultitrackUserEntry> resul = new ArrayList<MultitrackUserEntry>(
				split.length);
		MultitrackUserEntry ute;

		for (int i = 0; i < split.length; i++) {
			ute = new MultitrackUserEntry();
			try {
				ute.email = split[i];
				ute.nick = splitNicks[i];
				ute.enabled = "1".equals(splitEnabled[i]) ? true : false;
				ute.listType = MultitrackUserEntry.ListType.DESEADOS;
				// If the type is missing, the entry keeps its default type. A non-numeric type
				// throws NumberFormatException and drops the whole entry.
				if (splitTipos.length > i) {
					ute.type = Integer.parseInt(splitTipos[i]);
				}
				resul.add(ute);
			} catch (Exception e) {
			}
		}
		return resul;
	}

	public static MultitrackUser loadUser() {
		SharedPreferences prefs = PreferenceProfiles
				.getProfilePrefs(PreferenceProfiles.getCurrentProfile());
		// When no account has been stored, these reads return -1, empty strings, zeros and false.
		long userId = prefs.getLong("multitrack_userid2", -1);
		String user = prefs.getString("multitrack_user2", "");
		String password = prefs.getString("multitrack_pass2", "");
		String nick = prefs.getString("multitrack_nick2", "");
		int isMale = prefs.getInt("multitrack_sexo2", 0);
		float weight = prefs.getFloat("multitrack_peso2", 0);
		float height = prefs.getFloat("multitrack_altura2", 0);
		long bDate = prefs.getLong("multitrack_edad2", 0);
		long regDate = prefs.getLong("multitrack_registro2", 0);
		String url = prefs.getString("multitrack_url2", "");
		boolean userOk = prefs.getBoolean("multitrack_userok2", false);

		// A stored sexo of 0 maps to male, matching saveUser, which writes 0 for male and 1
		// otherwise.
		MultitrackUser multitrackUser = new MultitrackUser(userId, user, password, nick,
				url, new Date(bDate), isMale == 0, weight, height, userOk,
				regDate);
		float coef = prefs.getFloat("heartMonitor_coef2", 0.049f);
		multitrackUser.setCoef(coef);

		// A stored maximum pulse of 0 or less keeps the 220-minus-age estimate set by the
		// constructor.
		float mxpul = prefs.getFloat("heartMonitor_max_pulso2", 0f);
		if (mxpul > 0f)
			multitrackUser.setMaxPulse(mxpul);
		multitrackUser.setMinPulse(prefs.getFloat("heartMonitor_min_pulso2", 0f));
		multitrackUser.setVo2max(prefs.getFloat("heartMonitor_vo2max2", 0f));

		return multitrackUser;
	}

	public static void saveUser(MultitrackUser user) {
		SharedPreferences.Editor editor = PreferenceProfiles
				.getProfileEditor(Aplicacion.instance.settings.currentProfile);

		editor.putLong("multitrack_userid2", user.userId);
		editor.putString("multitrack_url2", user.url);
		editor.putString("multitrack_pass2", user.password);
		editor.putString("multitrack_nick2", user.nick);
		editor.putString("multitrack_user2", user.user);
		editor.putInt("multitrack_sexo2", user.male ? 0 : 1);
		editor.putFloat("multitrack_peso2", user.weight);
		editor.putFloat("multitrack_altura2", user.height);
		// birthDate must be non-null here, because getTime is called on it.
		editor.putLong("multitrack_edad2", user.birthDate.getTime());
		editor.putBoolean("multitrack_userok2", user.userOk);
		editor.putLong("multitrack_registro2", user.registrationDate);
		editor.putFloat("heartMonitor_max_pulso2", user.maxPulse);
		editor.putFloat("heartMonitor_vo2max2", user.vo2max);
		editor.putFloat("heartMonitor_min_pulso2", user.minPulse);
		editor.putFloat("heartMonitor_coef2", user.coef);

		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// applyWeightProfile below already reads the new weight.
		editor.apply();

		PreferenceProfiles.applyWeightProfile(PreferenceProfiles
				.getProfilePrefs(Aplicacion.instance.settings.currentProfile));
	}

	public static void saveSharedList(ArrayList<MultitrackUserEntry> users,
			boolean com1) {
		SharedPreferences.Editor editor = PreferenceProfiles
				.getProfileEditor(Aplicacion.instance.settings.currentProfile);

		StringBuilder sbUsers = new StringBuilder();
		StringBuilder sbNicks = new StringBuilder();
		StringBuilder sbEnabled = new StringBuilder();

		for (MultitrackUserEntry ue : users) {
			// Emails and nicks must not contain a pipe, because loadShared splits on it and would
			// shift every later column.
			sbUsers.append(ue.email);
			sbUsers.append("|");
			sbNicks.append(ue.nick);
			sbNicks.append("|");
			sbEnabled.append(ue.enabled ? "1|" : "0|");
		}

		// Removes the trailing pipe from each builder. Each builder gains one pipe per entry, so
		// testing users alone covers all three. An empty list stores empty strings, which
		// loadShared reads back as an empty list.
		if (sbUsers.length() > 0) {
			sbUsers.deleteCharAt(sbUsers.length() - 1);
			sbNicks.deleteCharAt(sbNicks.length() - 1);
			sbEnabled.deleteCharAt(sbEnabled.length() - 1);
		}

		editor.putString(
				com1 ? "multitrack_users_com" : "multitrack_users_com2",
				sbUsers.toString());
		editor.putString(
				com1 ? "multitrack_nicks_com" : "multitrack_nicks_com2",
				sbNicks.toString());
		editor.putString(
				com1 ? "multitrack_enabled_com" : "multitrack_enabled_com2",
				sbEnabled.toString());

		editor.apply();
	}

	public static void saveDesiredList(ArrayList<MultitrackUserEntry> users,
			boolean des1) {
		SharedPreferences.Editor editor = PreferenceProfiles
				.getProfileEditor(Aplicacion.instance.settings.currentProfile);

		StringBuilder sbUsers = new StringBuilder();
		StringBuilder sbNicks = new StringBuilder();
		StringBuilder sbEnabled = new StringBuilder();
		StringBuilder sbTipos = new StringBuilder();

		for (MultitrackUserEntry ue : users) {
			sbUsers.append(ue.email);
			sbUsers.append("|");
			sbNicks.append(ue.nick);
			sbNicks.append("|");
			sbEnabled.append(ue.enabled ? "1|" : "0|");
			// type is written in decimal, which loadDesired reads back with Integer.parseInt.
			sbTipos.append(ue.type);
			sbTipos.append("|");
		}

		if (sbUsers.length() > 0) {
			sbUsers.deleteCharAt(sbUsers.length() - 1);
			sbNicks.deleteCharAt(sbNicks.length() - 1);
			sbEnabled.deleteCharAt(sbEnabled.length() - 1);
			sbTipos.deleteCharAt(sbTipos.length() - 1);
		}

		editor.putString(
				des1 ? "multitrack_users_des" : "multitrack_users_des2",
				sbUsers.toString());
		editor.putString(
				des1 ? "multitrack_nicks_des" : "multitrack_nicks_des2",
				sbNicks.toString());
		editor.putString(
				des1 ? "multitrack_enabled_des" : "multitrack_enabled_des2",
				sbEnabled.toString());
		editor.putString(
				des1 ? "multitrack_tipos_des" : "multitrack_tipos_des2",
				sbTipos.toString());
		editor.apply();
	}

	/**
	 * The heart-monitor values are the only mutable fields. loadUser uses these setters to apply
	 * the stored values after construction.
	 */
	public float getCoef() {
		return coef;
	}

	public float getMaxPulse() {
		return maxPulse;
	}

	public float getMinPulse() {
		return minPulse;
	}

	public float getVo2max() {
		return vo2max;
	}

	public void setCoef(float coef) {
		this.coef = coef;
	}

	public void setMaxPulse(float maxPulse) {
		this.maxPulse = maxPulse;
	}

	public void setMinPulse(float minPulse) {
		this.minPulse = minPulse;
	}

	public void setVo2max(float vo2max) {
		this.vo2max = vo2max;
	}

}
