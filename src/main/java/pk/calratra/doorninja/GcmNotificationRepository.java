/*
 * Gives callers access to stored push notifications through the DAO from DoorNinjaDatabase. The
 * full list is queried once in the constructor, and getAllGcmNotifications returns that same
 * snapshot, so later writes show up only in a new repository. Each write starts a new
 * GcmNotificationTask, an AsyncTask whose type code picks insert, delete by id or delete all.
 * Errors in these tasks are printed rather than returned.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.crashlytics.android.Crashlytics;

import java.util.List;

public class GcmNotificationRepository {

    private GcmNotificationDao mGcmNotificationDao;

    private List<GcmNotification> mAllGcmNotifications;


    GcmNotificationRepository(Context context) {
        mGcmNotificationDao = DoorNinjaDatabase.getDatabase(context).gcmNotificationDao();
        mAllGcmNotifications = mGcmNotificationDao.getAllGcmNotifications();
    }

    List<GcmNotification> getAllGcmNotifications() {
        return mAllGcmNotifications;
    }

    LiveData<GcmNotification> getGcmNotification(String gcmNotificationId) {
        return mGcmNotificationDao.getGcmNotification(gcmNotificationId);
    }

    public void insertOrReplace(GcmNotification gcmNotification) {
        new GcmNotificationTask(mGcmNotificationDao, GcmNotificationTask.ADD).execute(gcmNotification);
    }

    public void insertOrReplaceAll(List<GcmNotification> gcmNotificationList) {
        if (gcmNotificationList != null && gcmNotificationList.size() > 0) {
            // A null or empty list starts no task. Otherwise all items go to one task, which
            // inserts them one by one.
            new GcmNotificationTask(mGcmNotificationDao, GcmNotificationTask.ADD).execute(gcmNotificationList.toArray(new GcmNotification[gcmNotificationList.size()]));
        }
    }

    public void delete(GcmNotification gcmNotification) {
        new GcmNotificationTask(mGcmNotificationDao, GcmNotificationTask.DELETE).execute(gcmNotification);
    }
    public void deleteAll() {
        // Executed with no arguments, so params is an empty array, which DELETE_ALL does not read.
        new GcmNotificationTask(mGcmNotificationDao, GcmNotificationTask.DELETE_ALL).execute();
    }

    private static class GcmNotificationTask extends AsyncTask<GcmNotification, Void, Void> {
        private static final int ADD = 0;
        private static final int DELETE = 1;
        private static final int DELETE_ALL = 2;

        private GcmNotificationDao mAsyncTaskDao;
        private int type;

        GcmNotificationTask(GcmNotificationDao dao, int type) {
            mAsyncTaskDao = dao;
            this.type = type;
        }

        @Override
        protected Void doInBackground(final GcmNotification... params) {
            try {
                switch (type) {
                    case ADD:
                        for (GcmNotification p : params) {
                            insertOrReplaceInDB(p);
                        }
                        break;

                    case DELETE_ALL:
                        mAsyncTaskDao.deleteAll();
                        break;

                    case DELETE:
                        // Only the first argument's id is used, and any further arguments are
                        // ignored.
                        mAsyncTaskDao.delete(params[0].id);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void insertOrReplaceInDB(GcmNotification gcmNotification) {
            // Null or empty ids are logged and skipped while the rest of the batch continues. For
            // ids "a", "" and "b", only rows a and b are stored.
            if (gcmNotification.id == null || gcmNotification.id.equals("")) {
                Crashlytics.log("GcmNotification id must be initialized before db insertion");
                return;
            }
            mAsyncTaskDao.insertOrReplace(gcmNotification);
        }
    }
}
