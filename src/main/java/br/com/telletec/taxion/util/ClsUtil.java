/*
 * Stateless static helpers used across the app: device identity and language, date, number and
 * coordinate conversion, bitmaps, keyboard and window tweaks, phone masking and formatting, and a
 * scheduled restart. Several methods take the application Context from AppSingleton instead of a
 * parameter, so they need that singleton to already hold a context. setLanguage reads the stored
 * language through ClsConfigAdapter, which inserts the Config row if it is missing.
 */
package br.com.telletec.taxion.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.dao.DBAdapter;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.ui.ActSplash;
import br.com.telletec.taxion.ui.AppSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClsUtil {

	//*****************************************************************************
	// Idioma gravado na tabela Config aplicado ao Locale e a configuracao do app
	public static void setLanguage(){
		Context ctx = AppSingleton.getContext();
		ClsConfig conf = new ClsConfigAdapter(ctx).getConfig();
		ClsConfig.TypeLanguage language = (conf == null || conf.getLanguage() == null)
				? ClsConfig.TypeLanguage.pt : conf.getLanguage();

		// The enum constant's name is used as the language code, so each TypeLanguage name must be
		// a valid language code such as pt.
		Locale locale = new Locale(language.name());
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		// A copy of the current configuration gets the new locale and is pushed back, so resources
		// looked up afterwards use the matching strings.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	//*****************************************************************************
	// IMEI do aparelho: chave da tabela User, precisa ser sempre o mesmo
	public static String getIMEIDevice(Context ctx){
		String imei = null;
		// Any exception from the telephony service is swallowed. A null or empty id then falls
		// back to Settings.Secure.ANDROID_ID.
		try{
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}catch(Exception e){
		}
		if (imei == null || imei.equals("")){
			imei = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	//*****************************************************************************
	// Numero do proprio aparelho
	public static String getCellPhone(){
		// Returns whatever getLine1Number gives, which can be null, or "" when the call throws.
		try{
			TelephonyManager tm = (TelephonyManager) AppSingleton.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getLine1Number();
		}catch(Exception e){
			return "";
		}
	}

	//*****************************************************************************
	public static double limitedNumber(double value, int decimals){
		// BigDecimal.valueOf works from the double's shortest decimal text, so HALF_UP rounds the
		// number as printed. limitedNumber(2.675, 2) gives 2.68, where rounding the binary value
		// would give 2.67.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	//*****************************************************************************
	// Retorna null quando o texto nao esta no formato
	public static Date convertStringToDateTime(String text, String pattern){
		if (text == null){
			return null;
		}
		try{
			// A new, lenient SimpleDateFormat is built in the default locale on each call.
			// Out-of-range fields roll over instead of failing: day 32 becomes a day of the next
			// month. Any parse error returns null.
			return new SimpleDateFormat(pattern).parse(text);
		}catch(Exception e){
			return null;
		}
	}

	//*****************************************************************************
	public static String convertDateTimeToString(Date date, String pattern){
		if (date == null){
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	//*****************************************************************************
	public static String dateTime(String pattern){
		return convertDateTimeToString(new Date(), pattern);
	}

	//*****************************************************************************
	// Coordenada do servidor com virgula (ex: -23,550520)
	public static double correctPosition(String value){
		try{
			// Example: " -23,550520 " is trimmed, its comma becomes a point, and it parses to
			// -23.55052. Null or unparsable text returns 0.
			return Double.parseDouble(value.trim().replace(",", "."));
		}catch(Exception e){
			return 0;
		}
	}

	//*****************************************************************************
	// Cada digito hexadecimal vira 4 bits, com os zeros a esquerda
	public static String hexToBin(String hex){
		StringBuilder bin = new StringBuilder();
		if (hex == null){
			return bin.toString();
		}
		for (char c : hex.trim().toCharArray()){
			// Character.digit gives -1 for a non-hex character, which is clamped to 0, so that
			// character becomes "0000". Example: "A3" gives "1010" + "0011" = "10100011".
			int digit = Math.max(Character.digit(c, 16), 0);
			String bits = Integer.toBinaryString(digit);
			for (int i = bits.length(); i < 4; i++){
				bin.append('0');
			}
			bin.append(bits);
		}
		return bin.toString();
	}

	//*****************************************************************************
	public static byte[] convertBitmapToBytes(Bitmap bitmap){
		if (bitmap == null){
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	//*****************************************************************************
	public static Bitmap convertBytesToBitmap(byte[] value){
		if (value == null){
			return null;
		}
		return BitmapFactory.decodeByteArray(value, 0, value.length);
	}

	//*****************************************************************************
	public static Bitmap convertDrawableToBitmap(Drawable drawable){
		if (drawable == null){
			return null;
		}
		// A BitmapDrawable's own bitmap is returned directly rather than drawn again.
		if (drawable instanceof BitmapDrawable){
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1; the max with 1 draws them on a 1x1 bitmap,
		// because createBitmap rejects sizes below 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
				Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	//*****************************************************************************
	public static boolean isOnline(){
		ConnectivityManager cm = (ConnectivityManager) AppSingleton.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active. Only the connected state is
		// checked, not whether a server can actually be reached.
		return info != null && info.isConnected();
	}

	//*****************************************************************************
	public static void hideKeyboard(Context ctx, View view){
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	//*****************************************************************************
	// Pode ser chamado fora da thread da tela (TimerTask)
	public static void showKeyboard(Context ctx, final View view){
		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Posting to the view runs the request on the UI thread after the current message, so this
		// works when called from a timer thread.
		view.post(new Runnable() {
			@Override
			public void run() {
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	//*****************************************************************************
	public static boolean isAndroid_3_Tablet(Context ctx){
		// Masks the size bits out of screenLayout. Both LARGE and XLARGE count, on API level 11 or
		// later.
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	//*****************************************************************************
	// Distancia em metros
	public static float distFrom(float lat1, float lng1, float lat2, float lng2){
		float[] results = new float[1];
		// distanceBetween writes the distance into results[0]; a one-element array asks only for
		// the distance.
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	//*****************************************************************************
	// Copia do banco para depuracao (somente DEVELOPMENT)
	public static void BackupDatabase() throws IOException {
		Context ctx = AppSingleton.getContext();
		// The copy goes to the app's external files directory under the same file name,
		// overwriting any earlier copy.
		File db = ctx.getDatabasePath(DBAdapter.DATABASE_NAME);
		File backup = new File(ctx.getExternalFilesDir(null), DBAdapter.DATABASE_NAME);

		InputStream in = new FileInputStream(db);
		OutputStream out = null;
		try{
			out = new FileOutputStream(backup);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0){
				out.write(buffer, 0, length);
			}
			out.flush();
		}finally{
			// Nested finally blocks close the input stream even if closing the output stream
			// throws.
			try{
				if (out != null)
					out.close();
			}finally{
				in.close();
			}
		}
	}

	//*****************************************************************************
	// Agenda a abertura da tela inicial; quem chama encerra o processo
	public static void restartApp(int delay){
		Context ctx = AppSingleton.getContext();
		Intent intent = new Intent(ctx, ActSplash.class);
		// NEW_TASK with CLEAR_TASK makes ActSplash start in a fresh task. FLAG_CANCEL_CURRENT
		// replaces any pending restart with this one. delay is in milliseconds from now on the
		// wall clock.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pending = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pending);
	}

	//*****************************************************************************
	// Retorna false quando o texto e um so caractere repetido (ex: "aaaa", "1111")
	public static boolean checkTextRepeated(String text){
		// Spaces are removed and case is ignored, so "A a a" counts as repeated and returns false.
		// Anything shorter than two characters returns true.
		String value = text.replace(" ", "").toLowerCase();
		if (value.length() < 2){
			return true;
		}
		for (int i = 1; i < value.length(); i++){
			if (value.charAt(i) != value.charAt(0)){
				return true;
			}
		}
		return false;
	}

	//*****************************************************************************
	public static int convertDpToPixel(int dp, Context ctx){
		// Example: 16 dp on a screen with density 2.0 gives 32 px.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	//*****************************************************************************
	// Distancia em metros (ex: "850 m", "12,3 km")
	public static String formatDistance(Double distance){
		if (distance < 1000){
			return Math.round(distance) + " m";
		}
		// DecimalFormat uses the default locale's decimal separator. Example: 12345 m gives "12.3
		// km", or "12,3 km" in a Portuguese locale; 850.4 m in the branch above gives "850 m".
		return new DecimalFormat("0.0").format(distance / 1000) + " km";
	}

	//*****************************************************************************
	// Duracao em segundos (ex: "25 min", "1 h 05 min")
	public static String formatDuration(Double duration){
		// Seconds are rounded to whole minutes first. 3870 s is 64.5 min, rounded to 65, shown as
		// "1 h 05 min". 3570 s rounds to 60 and shows "1 h 00 min", not "60 min".
		long minutes = Math.round(duration / 60);
		if (minutes < 60){
			return minutes + " min";
		}
		return String.format(Locale.getDefault(), "%d h %02d min", minutes / 60, minutes % 60);
	}

	//*****************************************************************************
	public static boolean isNumeric(String text){
		// An empty string does not match, and neither do signs or decimal points.
		return text != null && text.matches("\\d+");
	}

	//*****************************************************************************
	public static String numberVersion(){
		Context ctx = AppSingleton.getContext();
		try{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}catch(Exception e){
			return "";
		}
	}

	//*****************************************************************************
	public static void removeBar(Activity act){
		try{
			// requestWindowFeature throws once content has been added, so this has to run before
			// setContentView. Any exception is swallowed and the bar stays.
			act.requestWindowFeature(Window.FEATURE_NO_TITLE);
			act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}catch(Exception e){
		}
	}

	//*****************************************************************************
	// Mascara de telefone: (XX) XXXX-XXXX ou (XX) XXXXX-XXXX
	public static void setPhoneTextWatcher(final EditText txt){
		txt.addTextChangedListener(new TextWatcher() {
			// Guards against re-entry. Replacing the text below fires afterTextChanged again, and
			// that inner call returns at once while the flag is set.
			private boolean updating = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (updating){
					return;
				}
				// The mask is rebuilt from the digits alone on every change, and the cursor is
				// moved to the end. Example: typing "119" shows "(11) 9".
				String value = maskPhone(s.toString().replaceAll("[^0-9]", ""));
				if (!value.equals(s.toString())){
					updating = true;
					s.replace(0, s.length(), value);
					txt.setSelection(s.length());
					updating = false;
				}
			}
		});
	}

	//*****************************************************************************
	public static String formatPhone(String phone){
		if (phone == null || phone.equals("null")){
			return "";
		}
		String digits = phone.replaceAll("[^0-9]", "");
		// The digit count picks the format. Example: "12345678" gives "1234-5678" and "123456789"
		// gives "12345-6789". Ten or eleven digits get the area-code mask, and any other length
		// returns the input unchanged.
		switch (digits.length()){
			case 8:
				return digits.substring(0, 4) + "-" + digits.substring(4);
			case 9:
				return digits.substring(0, 5) + "-" + digits.substring(5);
			case 10:
			case 11:
				return maskPhone(digits);
			default:
				return phone;
		}
	}

	//*****************************************************************************
	// Aplica a mascara aos digitos ja digitados (maximo 11)
	private static String maskPhone(String digits){
		// Digits after the eleventh are dropped. Example: "1234567890" gives "(12) 3456-7890", and
		// "12345678901" gives "(12) 34567-8901".
		if (digits.length() > 11){
			digits = digits.substring(0, 11);
		}
		int length = digits.length();
		if (length == 0){
			return "";
		}else if (length <= 2){
			return "(" + digits;
		}else if (length <= 6){
			return "(" + digits.substring(0, 2) + ") " + digits.substring(2);
		}else if (length <= 10){
			return "(" + digits.substring(0, 2) + ") " + digits.substring(2, 6) + "-" + digits.substring(6);
		}
		return "(" + digits.substring(0, 2) + ") " + digits.substring(2, 7) + "-" + digits.substring(7);
	}

	//*****************************************************************************
	public static boolean validEmail(String email){
		// The platform pattern needs at least one dot after the @, so an address such as
		// "name@example" is rejected.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
