/*
 * Wraps the DoorKey DAO for callers. Reads return LiveData from the DAO, and writes are queued as
 * AsyncTask jobs that run the DAO call off the calling thread. The two list LiveData objects are
 * created once in the constructor and shared by every caller of their getters. Each task is built
 * with an operation code that doInBackground switches on.
 */
package pk.calratra.doorninja;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.crashlytics.android.Crashlytics;

import java.util.List;

public class DoorKeyRepository {
    private DoorKeyDao mDoorKeyDao;
    private LiveData<List<DoorKey>> mAllDoorKeys;
    private LiveData<List<DoorKey>> mAllAdminDoorKeys;

    DoorKeyRepository(Application application) {
        mDoorKeyDao = DoorNinjaDatabase.getDatabase(application).doorKeyDao();
        mAllDoorKeys = mDoorKeyDao.getAllDoorKeys();
        mAllAdminDoorKeys = mDoorKeyDao.getAllAdminDoorKeys();
    }

    LiveData<List<DoorKey>> getAllDoorKeys() {
        return mAllDoorKeys;
    }

    LiveData<List<DoorKey>> getAllAdminDoorKeys() {
        return mAllAdminDoorKeys;
    }

    LiveData<DoorKey> getDoorKey(String doorKeyId) {
        return mDoorKeyDao.getDoorKey(doorKeyId);
    }

    public void insertOrReplace(DoorKey doorKey) {
        // execute with no executor uses AsyncTask's serial executor, so these write tasks run one
        // after another in the order they were submitted.
        new DoorKeyTask(mDoorKeyDao, DoorKeyTask.ADD).execute(doorKey);
    }

    public void insertOrReplaceAll(List<DoorKey> doorKeys) {
        // A null or empty list starts no task; otherwise a single task inserts every key.
        if (doorKeys != null && doorKeys.size() > 0)
            new DoorKeyTask(mDoorKeyDao, DoorKeyTask.ADD).execute(doorKeys.toArray(new DoorKey[doorKeys.size()]));
    }

    public void delete(DoorKey doorKey) {
        new DoorKeyTask(mDoorKeyDao, DoorKeyTask.DELETE).execute(doorKey);
    }

    public void deleteAll() {
        // The task is started with no parameters, because this operation needs no key.
        new DoorKeyTask(mDoorKeyDao, DoorKeyTask.DELETE_ALL).execute();
    }
    
    public void deleteAllNonAdminKeys() {
        new DoorKeyTask(mDoorKeyDao, DoorKeyTask.DELETE_ALL_NON_ADMIN_KEYS).execute();
    }

    private static class DoorKeyTask extends AsyncTask<DoorKey, Void, Void> {
        private static final int ADD = 0;
        private static final int DELETE = 1;
        private static final int DELETE_ALL = 2;
        private static final int DELETE_ALL_NON_ADMIN_KEYS = 3;
        private DoorKeyDao mAsyncTaskDao;
        private int type;

        DoorKeyTask(DoorKeyDao dao, int type) {
            this.mAsyncTaskDao = dao;
            this.type = type;
        }

        @Override
        protected Void doInBackground(DoorKey... params) {
            // Exceptions are caught and only printed, so a failed write never reaches the caller.
            try {
                switch (type) {
                    case DoorKeyTask.ADD:
                        for (DoorKey doorKey : params) {
                            insertOrReplaceInDB(doorKey);
                        }
                        break;
                    case DoorKeyTask.DELETE:
                        // Only the first key passed is deleted, by its id.
                        mAsyncTaskDao.delete(params[0].id);
                        break;
                    case DoorKeyTask.DELETE_ALL:
                        mAsyncTaskDao.deleteAll();
                        break;
                    case DoorKeyTask.DELETE_ALL_NON_ADMIN_KEYS:
                        mAsyncTaskDao.deleteAllNonAdminKeys();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A key with a null or empty id is logged to Crashlytics and skipped instead of inserted.
         * In a batch, the other keys are still written, each by its own DAO call.
         */
        private void insertOrReplaceInDB(DoorKey dk) {
            //ensure everything is initialized 
            if (dk.id != null && !dk.id.equals("")) {
                mAsyncTaskDao.insertOrReplace(dk);
            } else {
                Crashlytics.log("DoorKey id must be initialized before db insertion");
            }
        }
    }
}
