/*
 * Callback pair reporting an operation's success or failure, tagged with its DataBaseType.
 */
package com.selsatec.app.db;

public interface DataOperationListener {
    void onComplete(DataBaseType dataBaseType);
    void onFailed(DataBaseType dataBaseType);
}
