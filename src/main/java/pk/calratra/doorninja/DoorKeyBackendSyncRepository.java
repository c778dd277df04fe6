/*
 * Gives callers access to DoorKeyBackendSync rows. The by-id read goes straight to the DAO and
 * comes back as LiveData. Inserts and deletes run off the calling thread in a private AsyncTask on
 * AsyncTask's thread-pool executor, and each task carries the DAO and an operation code chosen
 * when it is created.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class DoorKeyBackendSyncRepository {
    private DoorKeyBackendSyncDao mDoorKeyBackendSyncDao;

    public DoorKeyBackendSyncRepository(Context context) {
        mDoorKeyBackendSyncDao = DoorNinjaDatabase.getDatabase(Util.getAppCxt(context)).doorKeyBackendSyncDao();
    }

    LiveData<List<DoorKeyBackendSync>> getDoorKeyBackendSyncById(String keyId) {
        return mDoorKeyBackendSyncDao.getDoorKeyBackendSyncById(keyId);
    }

    public void insert(DoorKeyBackendSync event) {
        // THREAD_POOL_EXECUTOR may run tasks in parallel, so a delete submitted after an insert is
        // not guaranteed to run after it.
        new DoorKeyBackendSyncTask(mDoorKeyBackendSyncDao, DoorKeyBackendSyncTask.ADD).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
    }

    public void delete(DoorKeyBackendSync... events) {
        // All the given rows are removed by one deleteByIds call that uses their ids.
        new DoorKeyBackendSyncTask(mDoorKeyBackendSyncDao,  DoorKeyBackendSyncTask.DELETE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, events);
    }

    private static class DoorKeyBackendSyncTask extends AsyncTask<DoorKeyBackendSync, Void, Void> {
        private static final int ADD = 0;
        private static final int DELETE = 1;
        private DoorKeyBackendSyncDao mAsyncTaskDao;
        private int type;

        DoorKeyBackendSyncTask(DoorKeyBackendSyncDao dao, int type) {
            this.mAsyncTaskDao = dao;
            this.type = type;
        }

        private DoorKeyDao mDoorKeyDao;

        public void setApp(App app) {
            mDoorKeyDao = DoorNinjaDatabase.getDatabase(app).doorKeyDao();
        }

        @Override
        protected Void doInBackground(DoorKeyBackendSync... params) {
            try {
                switch (type) {
                    case DoorKeyBackendSyncTask.ADD:
                        for (DoorKeyBackendSync t : params) {
                            mAsyncTaskDao.insert(t);
                        }
                        break;
                    case DoorKeyBackendSyncTask.DELETE:
                        String[] ids = new String[params.length];
                        for (int i = 0; i < params.length; ++i) {
                            ids[i] = params[i].id;
                        }
                        mAsyncTaskDao.deleteByIds(ids);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
