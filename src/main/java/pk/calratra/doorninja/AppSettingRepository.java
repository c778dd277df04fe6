/*
 * Wraps AppSettingDao for the app. The single-key read runs synchronously on the caller's thread.
 * Each write is handed to a new AsyncTask, and the task's type code picks add, delete or
 * delete-all in doInBackground. Writes return at once, and callers get no signal of completion or
 * failure.
 */
package pk.calratra.doorninja;

import android.app.Application;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.util.List;

public class AppSettingRepository {

    private AppSettingDao appSettingDao;

    AppSettingRepository(Application application) {
        // The DAO is taken once from the database returned by getDatabase and is reused for every
        // call.
        DoorNinjaDatabase db = DoorNinjaDatabase.getDatabase(application);
        appSettingDao = db.appSettingsDao();
    }

    //Room
    String getAppSettingsValue(String key){
        return appSettingDao.getAppSettings(key);
    }

    public void insertOrReplace(AppSetting appSetting) {
        new AppSettingTask(appSettingDao, AppSettingTask.ADD).execute(appSetting);
    }

    public void insertOrReplaceAll(List<AppSetting> appSettings) {
        if(appSettings != null && appSettings.size()> 0) {
            // A null or empty list starts no task. Otherwise the list is copied into an array to
            // pass to the varargs execute.
            new AppSettingTask(appSettingDao, AppSettingTask.ADD).execute(appSettings.toArray( new AppSetting[appSettings.size()]));
        }
    }

    public void delete(AppSetting appSetting) {
        new AppSettingTask(appSettingDao, AppSettingTask.DELETE).execute(appSetting);
    }

    public void deleteAll() {
        new AppSettingTask(appSettingDao, AppSettingTask.DELETE_ALL).execute();
    }

    /**
     * AsyncTask.execute runs tasks one at a time on a shared background thread by default. Writes
     * started here therefore apply in the order they were started.
     */
    private static class AppSettingTask extends AsyncTask<AppSetting, Void, Void> {
        private static final int ADD = 0;
        private static final int DELETE = 1;

        private static final int DELETE_ALL = 2;

        private AppSettingDao mAsyncTaskDao;

        private int type;

        AppSettingTask(AppSettingDao dao, int type) {
            mAsyncTaskDao = dao;
            this.type = type;
        }

        @Override
        protected Void doInBackground(final AppSetting... params) {
            try {
                switch (type) {
                    case ADD:
                            for (AppSetting appSetting :params) {
                                insertOrReplaceInDB(appSetting);
                            }
                        break;
                    case DELETE:
                        // Only the id of the first argument is used. Calling execute with no
                        // setting would throw here, and the catch below would swallow it.
                        mAsyncTaskDao.delete(params[0].id);
                        break;
                    case DELETE_ALL:
                        mAsyncTaskDao.deleteAll();
                        break;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void insertOrReplaceInDB(AppSetting appSetting){
            // A setting with a null or empty key is skipped and logged to Crashlytics instead of
            // being written, so the rest of a batch is still inserted.
            if(appSetting.key == null || appSetting.key.equals("")){
                Crashlytics.log("AppSetting key must be initialized before db insertion");
            }else {
                mAsyncTaskDao.insertOrReplace(appSetting);
            }
        }
    }
}
