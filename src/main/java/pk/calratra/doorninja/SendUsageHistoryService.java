/*
 * Runs on the IntentService worker thread, so its Room queries and Retrofit execute() calls block
 * that thread. The three uploads run in a fixed order, and each one reports whether its queue was
 * left empty.
 */
package pk.calratra.doorninja;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.util.List;

import retrofit2.Response;

/**
 * Uploads what was recorded offline: the key usage history, the admin keys' new lock passwords and
 * the Wi-Fi data of shared keys. Sent rows are deleted; when anything is left it waits for the
 * network again through App.registerBrToSync().
 */
public class SendUsageHistoryService extends IntentService {

    /**
     * Number of rows sent per request; it is also the page size for every re-query.
     */
    private static final int BATCH = 50;

    private final Gson gson = new Gson();

    public SendUsageHistoryService() {
        super("SendUsageHistoryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done;
        try {
            // The non-short-circuit & runs all three uploads even after one fails, so one stalled
            // queue does not hold back the others; an exception still skips the remaining uploads.
            done = sendKeyUsages() & sendBackendSync("adminKeys") & sendBackendSync("iosSharedKeys");
        } catch (Exception e) {
            // Any exception, network failures included, is reported and the work is treated as
            // unfinished.
            Crashlytics.logException(e);
            done = false;
        }
        if (!done) {
            Util.getAppCxt(this).registerBrToSync();
        }
    }

    private boolean sendKeyUsages() throws Exception {
        KeyUsageDao dao = DoorNinjaDatabase.getDatabase(this).keyUsageDao();
        List<KeyUsage> usages = dao.getKeyUsagesSynchronous(BATCH);
        // Loops until the table is empty, deleting each batch only after a reply with code "11";
        // any other reply keeps the batch for the next run. Example: 120 rows go out as 50, 50 and
        // 20.
        while (!usages.isEmpty()) {
            Response<MessageBO> response = WebService.getInstance().getApiInstance()
                    .sendKeyUsageHistory(new KeyUsageRequestBO(gson.toJson(usages))).execute();
            if (response.body() == null || response.body().response == null || !"11".equals(response.body().response.code)) {
                return false;
            }
            long[] ids = new long[usages.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = usages.get(i).id;
            }
            dao.deleteByIds(ids);
            usages = dao.getKeyUsagesSynchronous(BATCH);
        }
        return true;
    }

    /**
     * Sends one batch of the given type and deletes only the ids the backend lists in updatedKeys.
     * It returns true only when no row of that type is left. Example: with 70 queued rows, 50 are
     * sent and 20 remain, so it returns false and another run is scheduled.
     */
    private boolean sendBackendSync(String type) throws Exception {
        DoorKeyBackendSyncDao dao = DoorNinjaDatabase.getDatabase(this).doorKeyBackendSyncDao();
        List<DoorKeyBackendSync> rows = dao.getDoorKeyBackendSyncSynchronous(type, BATCH);
        if (rows.isEmpty()) {
            return true;
        }
        String json = gson.toJson(rows);
        // adminKeys rows go to sendDoorKeyBackendSync; any other type, here iosSharedKeys, goes to
        // postUpdateKeyData with its own request wrapper.
        Response<DoorKeyBackendSyncBO> response = type.equals("adminKeys")
                ? WebService.getInstance().getApiInstance().sendDoorKeyBackendSync(new DoorKeyBackendSyncRequestBO(json)).execute()
                : WebService.getInstance().getApiInstance().postUpdateKeyData(new IosSharedDoorKeyBackendSyncRequestBO(json)).execute();
        DoorKeyBackendSyncBO body = response.body();
        if (body == null || body.response == null || !"11".equals(body.response.code)) {
            return false;
        }
        if (body.response.updatedKeys != null && !body.response.updatedKeys.isEmpty()) {
            dao.deleteByIds(body.response.updatedKeys.toArray(new String[0]));
        }
        return dao.getDoorKeyBackendSyncSynchronous(type, BATCH).isEmpty();
    }
}
