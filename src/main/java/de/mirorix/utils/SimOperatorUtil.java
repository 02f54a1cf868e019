/*
 * Classifies the SIM by its operator code and operator name. It returns a SimOperator constant, or
 * null when no rule matches or the SIM data cannot be read.
 */
package de.mirorix.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimOperatorUtil {
    public enum SimOperator {
        TELEKOM, TELEKOM_AT
    }

    public static SimOperator isTelekomPremium(Context context) {
        SimOperator result = null;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Log.d(SimOperatorUtil.class, "TELEPHONY MANAGER? SimOperator: " + manager.getSimOperator());
        Log.d(SimOperatorUtil.class,
                "TELEPHONY MANAGER? SimOperatorName: " + manager.getSimOperatorName());
        Log.d(SimOperatorUtil.class,
                "TELEPHONY MANAGER? NetworkOperatorName: " + manager.getNetworkOperatorName());

        // getSimOperator gives the MCC followed by the MNC; 26201 splits into mcc 262 and mnc 1,
        // since parsing drops the leading zero.
        String simOperator = manager.getSimOperator();
        String operatorName = manager.getSimOperatorName();

        int mcc, mnc;
        // An operator string of three characters or fewer, or a non-numeric one, throws inside the
        // try and leaves the result null.
        if (simOperator != null && operatorName != null) {
            try {
                mcc = Integer.parseInt(simOperator.substring(0, 3));
                mnc = Integer.parseInt(simOperator.substring(3));
                // The first rule also needs a matching SIM operator name; the second accepts code
                // 232/3 with any name.
                if (mcc == 262 && mnc == 1 && checkOperatorName(operatorName)) {
                    result = SimOperator.TELEKOM;
                } else if (mcc == 232 && mnc == 3) {
                    result = SimOperator.TELEKOM_AT;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive match against six fixed names.
     */
    private static boolean checkOperatorName(String operatorName) throws Exception {
        return operatorName.equals("Telekom") || operatorName.equals("Telekom.de")
                || operatorName.equals("Telekom D") || operatorName.equals("T-Mobile")
                || operatorName.equals("T-Mobile.de") || operatorName.equals("T-Mobile D");
    }
}
