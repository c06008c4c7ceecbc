/*
 * Declares two enums with no fields or methods: STATE lists the screen and mode combinations the
 * app moves between, including PIP and search variants, and LOCATIONMODE lists three follow
 * settings.
 */
package com.selsatec.app.util;

public class ApplicationState
{
    public enum STATE
    {
        NOSTATE,
        NOSTATE_PIP,
        NAVIGATION,
        NAVIGATION_PIP,
        NAVIGATION_FINISHED,
        NAVIGATION_SEARCH,
        NAVIGATION_SEARCH_POI,
        NAVIGATION_POI,
        NAVIGATION_INCIDENT,
        FREEDRIVE,
        FREEDRIVE_PIP,
        SEARCH,
        POI,
        POI_SEARCH,
        POI_SEARCH_SELECTED,
        POI_SEARCH_NEARBY,
        ROUTE_SELECTION,
        ROUTE_SELECTION_SEARCH,
        ROUTE_SELECTION_POI,
        ROUTE_SELECTION_POI_SELECTED,
        ROUTE_SELECTION_POI_VIEW,
        ROUTE_SELECTION_POI_VIEW_SELECTED,
        POI_EDIT_HOMEWORK,
        POI_ADD_HOMEWORK,
        POI_EDIT_HOMEWORK_VIEW,
        POI_ADD_HOMEWORK_VIEW,
        INCIDENT,
        INCIDENT_ROUTESELECTION,
        INCIDENT_NAVIGATION;
    }

    public enum LOCATIONMODE
    {
        NOFOLLOW,
        FOLLOWALL,
        FOLLOWLOCATION
    }
}
