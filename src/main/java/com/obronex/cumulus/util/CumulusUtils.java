/*
 * Static helpers for the UI: locale-aware date and time formats, a coarse label for the active
 * network, hex strings of byte arrays, and Wi-Fi RSSI mapped to a percentage and then to one of
 * four signal-strength drawables.
 */
package com.obronex.cumulus.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.devi.smartapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CumulusUtils {

  public static String formatDate(Date date, Context context) {
    DateFormat dateFormat = getDateFormat(context);
    return dateFormat.format(date);
  }

  public static DateFormat getDateFormat(Context context) {
    // On API 18 and later, the skeleton "dd LLL yyyy" is turned into the default locale's best
    // pattern, giving day, abbreviated standalone month and year in local order. Older versions
    // fall back to the system date format for the context.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return createDateFormat();
    } else {
      return android.text.format.DateFormat.getDateFormat(context);
    }
  }

  @SuppressLint("SimpleDateFormat")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private static SimpleDateFormat createDateFormat() {
    String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd LLL yyyy");
    return new SimpleDateFormat(pattern);
  }

  public static DateFormat getTimeFormat(Context context) {
    return android.text.format.DateFormat.getTimeFormat(context);
  }   

  /**
   * Synchronized on the class and reads the active network on each call. Wi-Fi gives "WIFI";
   * mobile gives "2G" for the listed subtypes, including an unknown subtype, and "3G" for every
   * other subtype. No active network, or any other type, gives "?".
   */
  public synchronized static String getNetworkType() {
		ConnectivityManager connManager = (ConnectivityManager)CumulusApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if(networkInfo != null) {
			if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return "WIFI";
			} else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){				
				switch(networkInfo.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT: 
					case TelephonyManager.NETWORK_TYPE_CDMA: 	
					case TelephonyManager.NETWORK_TYPE_EDGE:  	
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					case TelephonyManager.NETWORK_TYPE_GPRS:    
						return "2G";
					default:
						return "3G";
				}							
			}
		}		
		return "?";
	}



	public static String toHexString(byte[] buffer, int offset, int length) {
	  if (buffer==null) {
	    return "null";
	  }
    // Capacity is sized for the whole buffer, not the requested range. Indices offset through
    // offset+length-1 must lie inside the array or an ArrayIndexOutOfBoundsException is thrown,
    // and a length of zero gives an empty string.
    StringBuilder builder = new StringBuilder(buffer.length*2);
    for (int i=offset;i<offset+length;i++) {
      // Each byte becomes two lowercase hex digits, high nibble first; masking with 0xFF keeps
      // negative bytes positive, so (byte)0xA5 gives "a5".
      builder.append(Integer.toHexString((buffer[i]&0xFF) >> 4));
      builder.append(Integer.toHexString(buffer[i]&0x0F));
     }
   return builder.toString();
  }

	public static String toHexString(byte[] buffer) {
	  // Uses the same encoding over the whole array; a null array gives the text "null".
	  if (buffer==null) {
	    return "null";
	  }
    StringBuilder builder = new StringBuilder(buffer.length*2);
    for (int i=0;i<buffer.length;i++) {
      builder.append(Integer.toHexString((buffer[i]&0xFF) >> 4));
      builder.append(Integer.toHexString(buffer[i]&0x0F));
     }
   return builder.toString();
  }
  
  public static  int rssiToPercent(int rssi) {
  	int percent=0;
    // Linear between -100 and -50, clamped outside that range: -70 gives (-70+100)*2 = 60, -120
    // gives 0 and -40 gives 100.
    if(rssi<=-100) {
       percent = 0;
     } else if(-50 <= rssi) {
       percent = 100;
     } else {
       percent = (rssi + 100)*2;
     }
  	return percent;
  }

  public static int wifiSignalIcon(int signalStrength) {
    // Buckets start at 40, 60 and 80, each lower bound inclusive: 59 gives strength_1 and 60 gives
    // strength_2. Combined with rssiToPercent, -75 becomes 50 and selects strength_1.
    if (signalStrength<40) {
      return R.drawable.wifi_signal_strength_0;
    } else if (signalStrength<60) {
      return R.drawable.wifi_signal_strength_1;
    } else if (signalStrength<80) {
      return R.drawable.wifi_signal_strength_2;
    } else {
      return R.drawable.wifi_signal_strength_3;
    }
  }
}
