/*
 * Wraps KeyUsageDao for callers. Reads pass straight through as LiveData, while inserts and
 * deletes run in a background AsyncTask on the parallel thread-pool executor. The DAO comes from
 * the database opened with the application context, and the single task class picks its action
 * from a type code fixed at construction.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

@SuppressWarnings("ALL")
public class KeyUsageRepository {

    private KeyUsageDao mKeyUsageDao;

    KeyUsageRepository(Context context) {
        DoorNinjaDatabase db = DoorNinjaDatabase.getDatabase(Util.getAppCxt(context));
        mKeyUsageDao = db.keyUsageDao();
    }

    LiveData<List<KeyUsage>> getKeyUsagesByKeyId(String doorKeyId) {
        return mKeyUsageDao.getKeyUsagesByKeyId(doorKeyId);
    }

    public void insert(KeyUsage keyUsage) {
        // Because the thread-pool executor runs tasks in parallel, an insert followed at once by a
        // delete has no guaranteed order.
        new KeyUsageTask(mKeyUsageDao, KeyUsageTask.ADD).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyUsage);
    }

    public void delete(KeyUsage... keyUsage) {
        new KeyUsageTask(mKeyUsageDao, KeyUsageTask.DELETE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyUsage);
    }

    private static class KeyUsageTask extends AsyncTask<KeyUsage, Void, Void> {

        private static final int ADD = 0;
        private static final int DELETE = 1;
        private int type;
        private KeyUsageDao mAsyncTaskDao;

        KeyUsageTask(KeyUsageDao dao, int type) {
            mAsyncTaskDao = dao;
            this.type = type;
        }

        @Override
        protected Void doInBackground(final KeyUsage... params) {

            try {
                // ADD inserts each entity in its own transaction, while DELETE gathers all the ids
                // and removes them in one statement.
                switch (type) {

                    case ADD: {
                        for (KeyUsage keyUsage : params) {
                            mAsyncTaskDao.insert(keyUsage);
                        }
                        break;
                    }

                    case DELETE: {
                        long[] ids = new long[params.length];
                        for (int i = 0; i < params.length; i++) {
                            ids[i] = params[i].id;
                        }
                        mAsyncTaskDao.deleteByIds(ids);
                        break;
                    }

                }

            } catch (Exception e) {
                // Failures are only printed, so callers get no signal that the write did not
                // happen.
                e.printStackTrace();
            }

            return null;
        }
    }


}
