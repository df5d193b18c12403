package com.velnenor.androidapp.walkmate.persistence;

/**
 * Data related superclass for db tables. Every class that handles db inserts or updates or any acceses to the db is
 * derivated from this one.
 */
abstract class Data {

    /**
     * @return The database connection.
     */
    public static synchronized DataBaseHelper getConnection() {
        // A new helper is fetched whenever none exists or while an update is flagged. During an
        // update, every call therefore goes through refreshDBConnection.
        DataBaseHelper dataBaseHelper = ((ApplicationData)ApplicationData.getAppContext())
                .getDataBaseHelper();

        if (dataBaseHelper == null || ApplicationData.isDBUpdating()) {
            dataBaseHelper = ((ApplicationData)ApplicationData.getAppContext())
                    .refreshDBConnection();
        }

        return dataBaseHelper;
    }
}
