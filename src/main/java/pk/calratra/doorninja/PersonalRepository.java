/*
 * Wraps PersonalDao from DoorNinjaDatabase for callers. getPersonals passes the DAO's LiveData
 * straight through, while insertOrUpdate runs insertOrReplace on an AsyncTask background thread
 * and returns at once.
 */
package pk.calratra.doorninja;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class PersonalRepository {

    private PersonalDao mPersonalDao;

    PersonalRepository(Application application) {
        DoorNinjaDatabase db = DoorNinjaDatabase.getDatabase(application);
        mPersonalDao = db.personalDao();
    }

    LiveData<List<Personal>> getPersonals() {
        return mPersonalDao.getPersonal();
    }

    public void insertOrUpdate(Personal entity) {
        new insertAsyncTask(mPersonalDao).execute(entity);
    }

    private static class insertAsyncTask extends AsyncTask<Personal, Void, Void> {

        private PersonalDao mAsyncTaskDao;

        insertAsyncTask(PersonalDao dao) {
            mAsyncTaskDao = dao;
        }

        @Override
        protected Void doInBackground(final Personal... params) {
            try {
                // Only the first argument is written; an exception is printed and dropped, so the
                // caller gets no sign of failure.
                mAsyncTaskDao.insertOrReplace(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
