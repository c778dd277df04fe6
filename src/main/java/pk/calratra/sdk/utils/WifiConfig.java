/*
 * Reads hidden fields of a Wi-Fi configuration object through reflection.
 * getNetworkSelectionDisableReason walks FIELD_NAMES, where each row is a path of field names
 * followed from the object down to an int. getAllFieldsAndMethods dumps the object's own declared
 * fields and getter results as text lines, and then those of the object held in its
 * mNetworkSelectionStatus field.
 */
package pk.calratra.sdk.utils;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WifiConfig {
    /**
     * Each row is tried in turn. Every name but the last selects a nested object, and the last
     * names the int field read from that object.
     */
    static private final String[][] FIELD_NAMES = {
            {"lastConnFailedType"},
            {"disableReason"},
            {"lastConnectionFailure"},
            {"mNetworkSelectionStatus", "mNetworkSelectionDisableReason"}
    };

    public static final int DISABLED_UNKNOWN_REASON = 0;
    public static final int DISABLED_DNS_FAILURE = 1;
    public static final int DISABLED_DHCP_FAILURE = 2;
    public static final int DISABLED_AUTH_FAILURE = 3;

    @NonNull
    static public int getNetworkSelectionDisableReason(Object wifiConfiguration) {
        // Reads the disable reason from whichever of the hidden fields exists; an auth failure ends the search
        int networkSelectionDisableReason = DISABLED_UNKNOWN_REASON;
        // A row that throws, for example because a field is missing, is skipped and the previous
        // value is kept. Otherwise the later row wins: if row 2 reads 1 and row 4 reads 0, the
        // result is 0. A 3 stops the loop at once.
        for (String[] fieldNames : FIELD_NAMES) {

            Object obj = wifiConfiguration;
            try {
                // For the two-name row this loop runs once, replacing obj with the value of
                // mNetworkSelectionStatus before the disable reason is read from it.
                for (int i = 0; i < fieldNames.length - 1; i++) {
                    // getDeclaredField looks only at the runtime class itself, not its
                    // superclasses, so a field declared in a parent counts as missing.
                    Field field = obj.getClass().getDeclaredField(fieldNames[i]);
                    field.setAccessible(true);
                    obj = field.get(obj);
                }

                Field field = obj.getClass().getDeclaredField(fieldNames[fieldNames.length - 1]);
                field.setAccessible(true);

                // The boxed value is unboxed; a null or non-Integer value throws, and the row is
                // skipped.
                networkSelectionDisableReason = (int) field.get(obj);

                if (networkSelectionDisableReason == DISABLED_AUTH_FAILURE)//AUTH_ERROR
                    break;

            } catch (Exception ignored) {
            }

        }

        return networkSelectionDisableReason;

    }

    public static ArrayList<String> getAllFieldsAndMethods(Object wifiConfiguration) {
        ArrayList<String> fieldsAndMethods = new ArrayList<>();

        // Only fields declared by the runtime class are listed; inherited fields are not.
        Field[] fields = wifiConfiguration.getClass().getDeclaredFields();
        for (Field field : fields) {
            fieldsAndMethods.add("Field: " + field.getName() + ", " + getValueField(wifiConfiguration, field));
        }

        Method[] methods = wifiConfiguration.getClass().getDeclaredMethods();
        for (Method method : methods) {
            // Each getter (get... or is...) is invoked with no arguments; one that needs arguments
            // records the exception message instead of a value. Other methods record "".
            fieldsAndMethods.add("Method: " + method.getName() + ", " + getValueMethod(wifiConfiguration, method));
        }

        // If the nested field is missing, the marker line is still added but nothing follows it.
        try {
            fieldsAndMethods.add("<====== mNetworkSelectionStatus ======>");
            Field field = wifiConfiguration.getClass().getDeclaredField("mNetworkSelectionStatus");
            field.setAccessible(true);
            Object obj = field.get(wifiConfiguration);

            fields = obj.getClass().getDeclaredFields();
            for (Field field2 : fields) {
                fieldsAndMethods.add("Field: " + field2.getName() + ", " + getValueField(obj, field2));
            }

            methods = obj.getClass().getDeclaredMethods();
            for (Method method : methods) {
                fieldsAndMethods.add("Field: " + method.getName() + ", " + getValueMethod(obj, method));
            }

        } catch (Exception ignored) {
        }


        return fieldsAndMethods;
    }

    static private String getValueField(Object obj, Field field) {
        String value = "";
        try {
            field.setAccessible(true);
            Object obj2 = field.get(obj);
            // A null value is recorded as an empty string; a failed read records the exception
            // message instead.
            value = obj2 == null ? "" : obj2.toString();
        } catch (Exception e) {
            e.printStackTrace();
            value = e.getMessage();
        }
        return value;
    }

    static private String getValueMethod(Object obj, Method method) {
        String value = "";
        // Only getters are called: any other method may change the object.
        if (!method.getName().startsWith("get") && !method.getName().startsWith("is")) return value;
        try {
            method.setAccessible(true);
            Object obj2 = method.invoke(obj);
            value = obj2 == null ? "" : obj2.toString();
        } catch (Exception e) {
            e.printStackTrace();
            value = e.getMessage();
        }
        return value;
    }

}
