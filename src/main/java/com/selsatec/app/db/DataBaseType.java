/*
 * Tags which kind of data a DataOperationListener callback reports on.
 */
package com.selsatec.app.db;

public enum DataBaseType {
    NavigationHistory,
    UserAddress,
    UserFavourite,
    IncidentAccident,
    IncidentRoadWork,
    IncidentPolice,
    IncidentAll,
    Payment,
    Share
}
