/*
 * Records offerwall click counts, durations and tab-visit order as stored values through Utils,
 * and later packs them into Bundles logged as SessionTracker events. Two key families exist side
 * by side. SHARED_OFFERWALL_* keys feed sendTabDuration and sendTabClickSummary.
 * SHARED_OFFERWALL2_* keys and the static key lists feed the other send methods. The has* methods
 * test whether anything nonzero or nonempty was stored, each send method adds the caller's
 * normalEnd flag, and resetAll clears every key the send methods read, provided initKeyLists has
 * filled the lists.
 */
package app.offerwall;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.nps.drariria.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import analytics.SessionTracker;

//오퍼월(애디스콥) 통계를 기록
public class OfferwallStats {
    /**
     * A HashSet, so iterating it does not follow the insertion order below and adding a name twice
     * has no effect; the other three collections are lists kept in insertion order.
     */
    static HashSet<String> tabKeys = new HashSet<>();
    /**
     * Parallel to tabOrderKeys: the entry at index i here is the stored slot key, and the entry at
     * the same index there is the event parameter that sendTabOrder writes that slot's value
     * under.
     */
    static List<String> tabOrderSharedKeys = new ArrayList<>();
    static List<String> tabOrderKeys = new ArrayList<>();
    static List<String> sortingKeys = new ArrayList<>();
    static List<String> durationKeys = new ArrayList<>();

    /**
     * Must run before the methods that loop over these collections. Until then the lists are
     * empty, so hasAnySorting and hasAnyTab return false, the loop-driven sends add no counters,
     * and resetAll skips those keys. Each further call appends the list keys again, while the set
     * stays the same.
     */
    public static void initKeyLists(){
        initTabKeys();
        initTabOrderKeys();
        initSortingKeys();
        initDurationKeys();
    }

    /**
     * Duration keys hold millisecond values; sendDuration sends the positive ones as seconds.
     */
    private static void initDurationKeys(){
        durationKeys.add("DT_topCarousel");
        durationKeys.add("DT_REC");
        durationKeys.add("DT_CPA");
        durationKeys.add("DT_CPI");
        durationKeys.add("DT_CPS");
        durationKeys.add("DT_SNS");
        durationKeys.add("DT_done");
        durationKeys.add("DT_inquiry");
    }

    /**
     * Twenty counters, one per pairing of the five tab prefixes with four sort orders, for example
     * CPS_LATEST.
     */
    private static void initSortingKeys(){
        sortingKeys.add("REC_RECOMMENDED");
        sortingKeys.add("REC_HIGH_REWARD");
        sortingKeys.add("REC_LOW_REWARD");
        sortingKeys.add("REC_LATEST");
        sortingKeys.add("CPA_RECOMMENDED");
        sortingKeys.add("CPA_HIGH_REWARD");
        sortingKeys.add("CPA_LOW_REWARD");
        sortingKeys.add("CPA_LATEST");
        sortingKeys.add("CPI_RECOMMENDED");
        sortingKeys.add("CPI_HIGH_REWARD");
        sortingKeys.add("CPI_LOW_REWARD");
        sortingKeys.add("CPI_LATEST");
        sortingKeys.add("CPS_RECOMMENDED");
        sortingKeys.add("CPS_HIGH_REWARD");
        sortingKeys.add("CPS_LOW_REWARD");
        sortingKeys.add("CPS_LATEST");
        sortingKeys.add("SNS_RECOMMENDED");
        sortingKeys.add("SNS_HIGH_REWARD");
        sortingKeys.add("SNS_LOW_REWARD");
        sortingKeys.add("SNS_LATEST");
    }

    private static void initTabOrderKeys(){
        tabOrderSharedKeys.add("SHARED_TAB_ORDER_1");
        tabOrderSharedKeys.add("SHARED_TAB_ORDER_2");
        tabOrderSharedKeys.add("SHARED_TAB_ORDER_3");
        tabOrderSharedKeys.add("SHARED_TAB_ORDER_4");
        tabOrderSharedKeys.add("SHARED_TAB_ORDER_5");

        tabOrderKeys.add("tabOrder1");
        tabOrderKeys.add("tabOrder2");
        tabOrderKeys.add("tabOrder3");
        tabOrderKeys.add("tabOrder4");
        tabOrderKeys.add("tabOrder5");
    }

    /**
     * These names are used directly as stored counter keys and as event parameter names in
     * sendTabClick.
     */
    private static void initTabKeys(){
        tabKeys.add("REC");
        tabKeys.add("CPA");
        tabKeys.add("CPI");
        tabKeys.add("CPS");
        tabKeys.add("SNS");
        tabKeys.add("main_faq");
        tabKeys.add("detail_faq");
        tabKeys.add("done");
        tabKeys.add("inquiry");
    }

    /**
     * Checks the same fourteen click and scroll keys that sendTabDuration sends and stops at the
     * first nonzero one. A negative stored value also returns true.
     */
    public static boolean hasOfferwallDt(Activity context){
        if(!(loadLong(context, "SHARED_OFFERWALL_CLICK_DT_1")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_CLICK_DT_2")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_CLICK_DT_3")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_CLICK_DT_4")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_CLICK_DT_5")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_CLICK_DT_6")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_CLICK_DT_7")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_1")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_2")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_3")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_4")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_5")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_6")==0)) return true;
        else if(!(loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_7")==0)) return true;
        return false;
    }

    /**
     * True when any of the seven click counters that sendTabClickSummary sends is non-zero.
     */
    public static boolean hasAnyClick(Activity context){
        if(!(loadLong(context, "SHARED_CLICK_RECOMMEND")==0)) return true;
        else if(!(loadLong(context, "SHARED_CLICK_INSTALL")==0)) return true;
        else if(!(loadLong(context, "SHARED_CLICK_CPA")==0)) return true;
        else if(!(loadLong(context, "SHARED_CLICK_CPS")==0)) return true;
        else if(!(loadLong(context, "SHARED_CLICK_ONGOING")==0)) return true;
        else if(!(loadLong(context, "SHARED_CLICK_COMPLETE")==0)) return true;
        else if(!(loadLong(context, "SHARED_CLICK_HELP")==0)) return true;
        return false;
    }

    /**
     * Only the runtime written by saveRuntimeAndMap is checked here; the per-tab duration keys are
     * not.
     */
    public static boolean hasOfferwall2Runtime(Activity context){
        if(!(loadLong(context, "SHARED_OFFERWALL2_RUNTIME")==0)) return true;
        else return false;
    }

    public static long loadLong(Context context, String key){
        return Utils.loadLong(context, key);
    }

    /**
     * Two separate writes, key1 first and then key2, so a failure between them can leave only the
     * first one stored.
     */
    public static void saveLongPair(Context context, String key1, long value1, String key2, long value2){
        Utils.saveLong(context, key1, value1);
        Utils.saveLong(context, key2, value2);
    }

    /**
     * Uses a nonzero test, while sendSortingClick sends only positive values, so a negative
     * counter makes this return true but is not sent.
     */
    public static boolean hasAnySorting(Activity context){
        for (String key:sortingKeys) {
            if(!(loadLong(context, key)==0))
                return true;
        }
        return false;
    }

    /**
     * Only counters above zero are added, so unused sort options are absent from the event rather
     * than sent as 0. For example, with only CPI_LATEST stored as 3, the bundle holds userId,
     * unitId, CPI_LATEST=3 and normalEnd.
     */
    public static void sendSortingClick(Activity context, boolean normalEnd){
        Bundle bundle = new Bundle();

        bundle.putString("userId", Utils.loadString(context, "SHARED_OFFERWALL2_USER_ID"));
        bundle.putString("unitId", Utils.loadString(context, "SHARED_OFFERWALL2_UNIT_ID"));

        for (String key: sortingKeys) {
            long value = Utils.loadLong(context, key);
            if(value>0){
                bundle.putLong(key, value);
            }
        }

        bundle.putBoolean("normalEnd", normalEnd);

        SessionTracker.getInstance().logEvent("offerwall2ListSortingClk", bundle);
    }

    public static boolean hasAnyTab(Activity context){
        for (String key:tabKeys) {
            if(!(loadLong(context, key)==0))
                return true;
        }
        return false;
    }

    /**
     * Same shape as sendSortingClick, but driven by tabKeys and logged as offerwall2TabClk; tabs
     * with zero counts are left out.
     */
    public static void sendTabClick(Activity context, boolean normalEnd){
        Bundle bundle = new Bundle();

        bundle.putString("userId", Utils.loadString(context, "SHARED_OFFERWALL2_USER_ID"));
        bundle.putString("unitId", Utils.loadString(context, "SHARED_OFFERWALL2_UNIT_ID"));

        for (String key: tabKeys) {
            long value = Utils.loadLong(context, key);
            if(value>0){
                bundle.putLong(key, value);
            }
        }

        bundle.putBoolean("normalEnd", normalEnd);

        SessionTracker.getInstance().logEvent("offerwall2TabClk", bundle);
    }

    /**
     * Unlike the offerwall2 senders, every one of the fourteen values is sent, zeros included. The
     * ids come from the first key family, and each stored key is renamed, for example
     * SHARED_OFFERWALL_SCROLL_DT_3 becomes scrollDT3.
     */
    public static void sendTabDuration(Activity context, boolean normalEnd){
        Bundle bundle = new Bundle();

        bundle.putString("userId", Utils.loadString(context, "SHARED_OFFERWALL_ID"));
        bundle.putString("unitId", Utils.loadString(context, "SHARED_OFFERWALL_UNIT_ID"));

        bundle.putLong("clickDT1", loadLong(context, "SHARED_OFFERWALL_CLICK_DT_1"));
        bundle.putLong("clickDT2", loadLong(context, "SHARED_OFFERWALL_CLICK_DT_2"));
        bundle.putLong("clickDT3", loadLong(context, "SHARED_OFFERWALL_CLICK_DT_3"));
        bundle.putLong("clickDT4", loadLong(context, "SHARED_OFFERWALL_CLICK_DT_4"));
        bundle.putLong("clickDT5", loadLong(context, "SHARED_OFFERWALL_CLICK_DT_5"));
        bundle.putLong("clickDT6", loadLong(context, "SHARED_OFFERWALL_CLICK_DT_6"));
        bundle.putLong("clickDT7", loadLong(context, "SHARED_OFFERWALL_CLICK_DT_7"));

        bundle.putLong("scrollDT1", loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_1"));
        bundle.putLong("scrollDT2", loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_2"));
        bundle.putLong("scrollDT3", loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_3"));
        bundle.putLong("scrollDT4", loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_4"));
        bundle.putLong("scrollDT5", loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_5"));
        bundle.putLong("scrollDT6", loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_6"));
        bundle.putLong("scrollDT7", loadLong(context, "SHARED_OFFERWALL_SCROLL_DT_7"));

        bundle.putBoolean("normalEnd", normalEnd);

        SessionTracker.getInstance().logEvent("offerwallTabDuration", bundle);
    }

    /**
     * Sends all seven click counters under renamed parameters, zeros included. It also adds the
     * referer tab and the five SHARED_TAB_ORDER slots, the same slots that saveTabOrder fills and
     * sendTabOrder reads.
     */
    public static void sendTabClickSummary(Activity context, boolean normalEnd){
        Bundle bundle = new Bundle();

        bundle.putString("userId", Utils.loadString(context, "SHARED_OFFERWALL_ID"));
        bundle.putString("unitId", Utils.loadString(context, "SHARED_OFFERWALL_UNIT_ID"));
        bundle.putLong("freeChargingStation1", loadLong(context, "SHARED_CLICK_RECOMMEND"));
        bundle.putLong("freeChargingStation2", loadLong(context, "SHARED_CLICK_INSTALL"));
        bundle.putLong("freeChargingStation3", loadLong(context, "SHARED_CLICK_CPA"));
        bundle.putLong("freeChargingStation4", loadLong(context, "SHARED_CLICK_CPS"));
        bundle.putLong("participationList1", loadLong(context, "SHARED_CLICK_ONGOING"));
        bundle.putLong("participationList2", loadLong(context, "SHARED_CLICK_COMPLETE"));
        bundle.putLong("participationList3", loadLong(context, "SHARED_CLICK_HELP"));
        bundle.putString("refererTab", Utils.loadString(context, "SHARED_OFFERWALL_REFERER_TAB"));

        bundle.putString("tabOrder1", Utils.loadString(context, "SHARED_TAB_ORDER_1"));
        bundle.putString("tabOrder2", Utils.loadString(context, "SHARED_TAB_ORDER_2"));
        bundle.putString("tabOrder3", Utils.loadString(context, "SHARED_TAB_ORDER_3"));
        bundle.putString("tabOrder4", Utils.loadString(context, "SHARED_TAB_ORDER_4"));
        bundle.putString("tabOrder5", Utils.loadString(context, "SHARED_TAB_ORDER_5"));

        bundle.putBoolean("normalEnd", normalEnd);

        SessionTracker.getInstance().logEvent("offerwallTabClick", bundle);
    }

    /**
     * True as soon as any of the five order slots holds a nonempty string.
     */
    public static boolean hasTabOrder(Activity context){
        for (String key: tabOrderSharedKeys) {
            String value = loadString(context, key);
            if(!value.isEmpty())
                return true;
        }
        return false;
    }

    public static String loadString(Context context, String key){
        return Utils.loadString(context, key);
    }

    /**
     * Appends a tab name to the first empty slot, so visits are kept in order. Example: with slots
     * 1 and 2 filled, this call writes slot 3. Once all five slots are filled, further names are
     * dropped, and a name that is already stored can fill a second slot.
     */
    public static void saveTabOrder(Context context, String tabName){
        if(Utils.loadString(context, "SHARED_TAB_ORDER_1").isEmpty()){
            Utils.saveString(context, "SHARED_TAB_ORDER_1", tabName);
        }else if(Utils.loadString(context, "SHARED_TAB_ORDER_2").isEmpty()){
            Utils.saveString(context, "SHARED_TAB_ORDER_2", tabName);
        }else if(Utils.loadString(context, "SHARED_TAB_ORDER_3").isEmpty()){
            Utils.saveString(context, "SHARED_TAB_ORDER_3", tabName);
        }else if(Utils.loadString(context, "SHARED_TAB_ORDER_4").isEmpty()){
            Utils.saveString(context, "SHARED_TAB_ORDER_4", tabName);
        }else if(Utils.loadString(context, "SHARED_TAB_ORDER_5").isEmpty()){
            Utils.saveString(context, "SHARED_TAB_ORDER_5", tabName);
        }
    }

    /**
     * Only indexes 1 to 5 map to a slot; any other index leaves key empty and nothing is written.
     * Unlike saveTabOrder, this overwrites whatever the slot already holds.
     */
    public static void saveTabOrderAt(Context context, int index, String tabName){
        String key = "";
        switch (index){
            case 1:
                key = "SHARED_TAB_ORDER_1";
                break;
            case 2:
                key = "SHARED_TAB_ORDER_2";
                break;
            case 3:
                key = "SHARED_TAB_ORDER_3";
                break;
            case 4:
                key = "SHARED_TAB_ORDER_4";
                break;
            case 5:
                key = "SHARED_TAB_ORDER_5";
                break;
        }

        if(!TextUtils.isEmpty(key))
            Utils.saveString(context, key, tabName);
    }

    /**
     * Each map entry is written under its own key, so an entry reaches an event only if a send
     * method reads that key, for example a durationKeys or tabKeys name. A runtime of 0 leaves the
     * stored runtime unchanged instead of clearing it.
     */
    public static void saveRuntimeAndMap(Context context, HashMap<String, Long> values, Long runtime){
        for (Map.Entry<String,Long> entry : values.entrySet()) {
            Utils.saveLong(context, entry.getKey(), entry.getValue());
        }
        if(runtime!=0){
            Utils.saveLong(context, "SHARED_OFFERWALL2_RUNTIME", runtime);
        }
    }

    /**
     * index advances for every slot, including empty ones, so each value keeps the parameter name
     * of its own slot. Example: with slot 3 empty, the bundle holds tabOrder1, tabOrder2,
     * tabOrder4 and tabOrder5.
     */
    public static void sendTabOrder(Activity context, boolean normalEnd){
        Bundle bundle = new Bundle();

        bundle.putString("userId", Utils.loadString(context, "SHARED_OFFERWALL2_USER_ID"));
        bundle.putString("unitId", Utils.loadString(context, "SHARED_OFFERWALL2_UNIT_ID"));

        int index = 0;
        for (String key: tabOrderSharedKeys) {
            String value = loadString(context, key);
            if(!value.isEmpty()){
                bundle.putString(tabOrderKeys.get(index), value);
            }
            index++;
        }

        bundle.putBoolean("normalEnd", normalEnd);
        SessionTracker.getInstance().logEvent("offerwall2TabClickOrder", bundle);
    }

    /**
     * Clears both key families. The loops at the end reach only the entries that initKeyLists has
     * added, and the tabOrderSharedKeys loop writes the same five slots that are already cleared
     * above.
     */
    public static void resetAll(Context context){
        Utils.saveString(context, "SHARED_OFFERWALL_ID", "");
        Utils.saveString(context, "SHARED_OFFERWALL_UNIT_ID", "");
        Utils.saveString(context, "SHARED_OFFERWALL_REFERER_TAB", "");

        Utils.saveLong(context, "SHARED_CLICK_RECOMMEND", 0);
        Utils.saveLong(context, "SHARED_CLICK_INSTALL", 0);
        Utils.saveLong(context, "SHARED_CLICK_CPA", 0);
        Utils.saveLong(context, "SHARED_CLICK_CPS", 0);
        Utils.saveLong(context, "SHARED_CLICK_ONGOING", 0);
        Utils.saveLong(context, "SHARED_CLICK_COMPLETE", 0);
        Utils.saveLong(context, "SHARED_CLICK_HELP", 0);
        Utils.saveString(context, "SHARED_TAB_ORDER_1", "");
        Utils.saveString(context, "SHARED_TAB_ORDER_2", "");
        Utils.saveString(context, "SHARED_TAB_ORDER_3", "");
        Utils.saveString(context, "SHARED_TAB_ORDER_4", "");
        Utils.saveString(context, "SHARED_TAB_ORDER_5", "");

        Utils.saveLong(context, "SHARED_OFFERWALL_CLICK_DT_1", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_CLICK_DT_2", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_CLICK_DT_3", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_CLICK_DT_4", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_CLICK_DT_5", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_CLICK_DT_6", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_CLICK_DT_7", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_SCROLL_DT_1", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_SCROLL_DT_2", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_SCROLL_DT_3", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_SCROLL_DT_4", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_SCROLL_DT_5", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_SCROLL_DT_6", 0);
        Utils.saveLong(context, "SHARED_OFFERWALL_SCROLL_DT_7", 0);

        Utils.saveString(context, "SHARED_OFFERWALL2_USER_ID", "");
        Utils.saveString(context, "SHARED_OFFERWALL2_UNIT_ID", "");
        for (String key: tabKeys) {
            Utils.saveLong(context, key, 0);
        }
        for (String key: tabOrderSharedKeys) {
            Utils.saveString(context, key, "");
        }
        for (String key: sortingKeys) {
            Utils.saveLong(context, key, 0);
        }
        Utils.saveLong(context, "SHARED_OFFERWALL2_RUNTIME", 0);
        for (String key: durationKeys) {
            Utils.saveLong(context, key, 0);
        }
    }

    /**
     * The runtime is sent as stored, even when it is 0. Each positive duration is sent as seconds,
     * so 2500 becomes 2.5, and nonAction turns true when at least one duration is positive.
     */
    public static void sendDuration(Activity context, boolean normalEnd){
        Bundle bundle = new Bundle();
        bundle.putString("userId", Utils.loadString(context, "SHARED_OFFERWALL2_USER_ID"));
        bundle.putString("unitId", Utils.loadString(context, "SHARED_OFFERWALL2_UNIT_ID"));
        bundle.putLong("offerwallRuntime", Utils.loadLong(context, "SHARED_OFFERWALL2_RUNTIME"));
        boolean nonAction = false;
        for (String key: durationKeys) {
            long value = Utils.loadLong(context, key);
            if(value>0){
                bundle.putDouble(key, value/1000.0);   // 밀리초 -> 초 변환
                nonAction = true;
            }
        }
        bundle.putBoolean("nonAction", nonAction);
        bundle.putBoolean("normalEnd", normalEnd);

        SessionTracker.getInstance().logEvent("offerwall2Duration", bundle);
    }
}
