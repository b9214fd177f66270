/*
 * Lists the categories an alert can belong to.
 */
package app.alert.type;

public enum AlertType {
    TYPE_MAINTENANCE,
    TYPE_DISRUPTION,
    TYPE_INFORMATION,
    TYPE_DETOUR,
    TYPE_WEATHER,
    TYPE_IN_APP
}
