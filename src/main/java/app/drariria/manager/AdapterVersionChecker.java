/*
 * Checks mediation adapter versions in two ways, keyed by a mediation name. initAdapterVersions
 * fills a shared static map of expected versions, and warnIfAdapterMissing compares a reported
 * version against that map and only logs. checkAdapterVersion checks a version against a fixed
 * minimum for each mediation and throws InvalidVersionException when it fails. The names "admobdf"
 * and "admanager" share the admob entries in both paths, and the same numeric comparison in
 * isVersionAtLeast backs every minimum check.
 */
package app.drariria.manager;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import util.Logger;

public class AdapterVersionChecker {

    private static final String ADMOB_ADAPTER = "admob";
    private static final String ADMOB_DF_ADAPTER = "admobdf";
    private static final String ADMANAGER_ADAPTER = "admanager";
    private static final String VUNGLE_ADAPTER = "vungle";
    private static final String CHARTBOOST_ADAPTER = "chartboost";
    private static final String MAX_ADAPTER = "max";
    private static final String PANGLE_ADAPTER = "pangle";

    public static class InvalidVersionException extends Exception {
        public InvalidVersionException(String message) {
            super(message);
        }
    }

    /**
     * Expected adapter versions keyed by mediation name. The map is empty until
     * initAdapterVersions runs, and until then every lookup in warnIfAdapterMissing returns null.
     */
    static Map<String, String> adapterVersions = new HashMap<>();

    public static void initAdapterVersions() {
        // Makes repeated calls a no-op, so the entries are written only on the first call.
        if (!adapterVersions.isEmpty()) {
            return;
        }
        adapterVersions.put(ADMOB_ADAPTER, "22.3.0.6");
        adapterVersions.put(VUNGLE_ADAPTER, "7.3.2.1");
        adapterVersions.put(CHARTBOOST_ADAPTER, "9.7.0.1");
        adapterVersions.put(MAX_ADAPTER, "12.3.1.6");
        adapterVersions.put(PANGLE_ADAPTER, "6.1.0.9.1");
    }

    public static void warnIfAdapterMissing(String mediationEventVersion, String mediationEventName) {

        // Starts as "" so that an unmatched name reaches the check below with an empty value and
        // logs nothing. A null mediationEventName throws NullPointerException at the switch.
        String adapterVersion = "";
        switch (mediationEventName) {
            case MAX_ADAPTER: //max
                adapterVersion = adapterVersions.get(MAX_ADAPTER);
                break;
            case ADMOB_ADAPTER: //admob
            case ADMOB_DF_ADAPTER: //admobdf
            case ADMANAGER_ADAPTER: //admanager
                adapterVersion = adapterVersions.get(ADMOB_ADAPTER);
                break;
            case VUNGLE_ADAPTER: // vungle
                adapterVersion = adapterVersions.get(VUNGLE_ADAPTER);
                break;
            case PANGLE_ADAPTER: // pangle
                adapterVersion = adapterVersions.get(PANGLE_ADAPTER);
                break;
            case CHARTBOOST_ADAPTER: // chartboost
                adapterVersion = adapterVersions.get(CHARTBOOST_ADAPTER);
                break;
            default:
                break;
        }

        // Logs only when the expected version is non-empty and differs from the reported one. Null
        // (map not yet filled) and "" (unknown name) both stay silent through the
        // TextUtils.isEmpty test.
        if (adapterVersion == null || !adapterVersion.equals(mediationEventVersion)) {
            if (!TextUtils.isEmpty(adapterVersion)) {
                Logger.error("[Drariria Error]"
                        + "\nPlease install " + mediationEventName + " Adapter "
                        + adapterVersion
                );
            }
        }
    }

    public static void checkAdapterVersion(String adapterVersion, String mediationName) throws InvalidVersionException {
        // An unmatched mediationName leaves valid false, so unknown names always throw.
        boolean valid = false;
        switch (mediationName) {
            case MAX_ADAPTER: //max
                valid = isMaxVersionValid(adapterVersion);
                break;
            case ADMOB_ADAPTER: //admob
            case ADMOB_DF_ADAPTER: //admob
            case ADMANAGER_ADAPTER: //admanager
                valid = isAdmobVersionValid(adapterVersion);
                break;
            case VUNGLE_ADAPTER: // vungle
                valid = isVungleVersionValid(adapterVersion);
                break;
            case PANGLE_ADAPTER: // pangle
                valid = isPangleVersionValid(adapterVersion);
                break;
            case CHARTBOOST_ADAPTER: // chartboost
                valid = isChartboostVersionValid(adapterVersion);
                break;
            default:
                break;
        }
        if (!valid) {
            throw new InvalidVersionException(buildVersionErrorMessage(adapterVersion, mediationName));
        }
    }

    private static String buildVersionErrorMessage(String adapterVersion, String mediationName) {
        return mediationName + ":" + adapterVersion + " is invalid version Please check the version!";
    }

    private static boolean isVersionAtLeast(String version, String minimumVersion) {
        if (version == null) {
            return false;
        }

        try {
            String[] parts;

            // skip the snapshot version suffix
            int idx = version.indexOf("-snapshot");
            if (idx > 0) {
                version = version.substring(0, idx);
            }

            // skip the alpha version suffix
            idx = version.indexOf("-alpha");
            if (idx > 0) {
                version = version.substring(0, idx);
            }
            // Any other non-numeric part, such as "7.0.0-beta", makes Integer.parseInt throw, and
            // the catch below turns that into false.
            parts = version.split("\\.");

            final String[] minimumVersionParts = minimumVersion.split("\\.");

            for (int i = 0, max = Math.max(parts.length, minimumVersionParts.length); i < max; i++) {
                final int part = (i < parts.length ? Integer.parseInt(parts[i]) : 0);
                final int minimumPart = (i < minimumVersionParts.length ? Integer.parseInt(minimumVersionParts[i]) : 0);
                if (part < minimumPart) {
                    return false;
                } else if (part > minimumPart) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any parse failure counts as below the minimum.
            return false;
        }

        // equal
        return true;
    }

    private static boolean isChartboostVersionValid(String version) {
        return isVersionAtLeast(version, "8.2.9.0");
    }

    private static boolean isVungleVersionValid(String version) {
        return isVersionAtLeast(version, "6.8.0.2");
    }

    private static boolean isPangleVersionValid(String version) {
        return isVersionAtLeast(version, "4.6.0.3.0");
    }

    private static boolean isAdmobVersionValid(String adapterVersion) {
        return isVersionAtLeast(adapterVersion, "19.4.0.2");
    }

    private static boolean isMaxVersionValid(String version) {
        return isVersionAtLeast(version, "9.14.9.0");
    }
}
