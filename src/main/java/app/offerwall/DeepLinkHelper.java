package app.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import app.drariria.manager.DraririaManager;
import kotlin.text.Regex;

public class DeepLinkHelper {
    private static DeepLinkHelper instance;
    /**
     * Built once at class initialization from the subdomain returned at that moment, and the
     * subdomain is inserted into the regex unescaped. Matches a whole string shaped like
     * drariria<sub>://host.drariria.com/12/name_x/3/4.
     */
    private static final String deepLinkPattern = "drariria" + DraririaManager.getInstance().getSubDomain() + "://[a-zA-Z0-9-]+\\.drariria\\.com/\\d+/[a-zA-Z0-9_-]+/\\d+/\\d+";

    public static DeepLinkHelper getInstance() {
        if (instance == null) {
            instance = new DeepLinkHelper();
        }
        return instance;
    }

    public boolean isSupportedLink(Activity activity, String body) {
        if (TextUtils.isEmpty(body)) return false;
        // The regex is checked first, and resolveActivity is consulted only when it does not
        // match.
        return new Regex(deepLinkPattern).matches(body) || canResolveIntent(activity, body);
    }

    public boolean canResolveIntent(Activity activity, String body) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(body));
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * Returns the second path segment: "/12/abc/3/4" becomes "12/abc/3/4" and yields "abc". A path
     * with fewer than two segments, such as "/12", throws ArrayIndexOutOfBoundsException.
     */
    public String extractPathSegment(String body) {
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        Uri uri = Uri.parse(body);
        if(uri == null || uri.getPath() == null) return "";
        return uri.getPath().replaceFirst("/", "").split("/")[1];
    }

    /**
     * The binary string is parsed back as a decimal number so it can be zero-padded to four
     * digits. For example, 5 gives "101", then "0101", which yields CPI and CPA. For inputs 0 to
     * 15, bits 8, 4, 2 and 1 map to CPS, CPI, CPE and CPA. Above 15, the four characters read are
     * the highest bits. From 1024 on, and for negative input, parseInt throws
     * NumberFormatException.
     */
    public ArrayList<String> decodeTypeFlags(int in){
        ArrayList<String> list = new ArrayList<>();
        // 십진수 -> 이진수
        String binary = Integer.toBinaryString(in);
        // 4자리로 맞추기
        String formattedString = String.format(Locale.getDefault(), "%04d", Integer.parseInt(binary));

        if(formattedString.charAt(0) == '1'){list.add("CPS");}  // CPS:첫번째 숫자가 1인경우
        if(formattedString.charAt(1) == '1'){list.add("CPI");}  // CPI:두번째 숫자가 1인경우
        if(formattedString.charAt(2) == '1'){list.add("CPE");}  // CPE:세번째 숫자가 1인경우
        if(formattedString.charAt(3) == '1'){list.add("CPA");}  // CPA:네번째 숫자가 1인경우

        return list;
    }
}
