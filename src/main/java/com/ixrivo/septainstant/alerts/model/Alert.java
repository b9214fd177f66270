/*
 * Holds one route's service alert in the shape Gson maps from JSON: annotated fields take
 * snake_case keys, and the rest use their own field names. Dates are kept twice, as received text
 * and as a Date. Only the last-updated pair has setters that keep both forms in step; the detour
 * start and end pairs are set on their own. equals and hashCode cover every field except
 * routeGtfsId, so alerts that differ only there compare equal and hash the same.
 */
package com.ixrivo.septainstant.alerts.model;

import app.alert.data.AlertUtils;

import com.google.gson.annotations.SerializedName;
import com.ixrivo.septainstant.helper.AppConstants;

import java.util.Date;

public class Alert {

  @SerializedName("route_id")
  private String routeID;

  /**
   * Has no JSON key annotation but takes part in equals and hashCode like the mapped fields.
   */
  private int transportType;

  @SerializedName("route_name")
  private String routeName;

  private String routeGtfsId;

  @SerializedName("current_message")
  private String currentMessage;

  @SerializedName("advisory_message")
  private String advisory_message;

  @SerializedName("detour_message")
  private String detourMessage;

  @SerializedName("detour_start_location")
  private String detourStartLocation;

  @SerializedName("detour_start_date_time")
  private String detourStartDateText;

  /**
   * Not derived from detourStartDateText; the text and the Date each change only through their own
   * setter.
   */
  private Date detourStartDate;

  @SerializedName("detour_end_date_time")
  private String detourEndDateText;

  private Date detourEndDate;

  @SerializedName("detour_reason")
  private String detourReason;

  @SerializedName("last_updated")
  private String lastUpdatedText;

  /**
   * Parsed or formatted together with lastUpdatedText by the two last-updated setters, so either
   * setter leaves both fields in agreement.
   */
  private Date lastUpdated;

  /**
   * Kept as an int; isSubscribed treats only the value 1 as subscribed.
   */
  private int subscribed;

  /**
   * Only the route id is set here; every other field stays null or 0 until a setter or JSON
   * mapping fills it.
   */
  public Alert(String routeID) {
    this.routeID = routeID;
  }

  @Override
  public boolean equals(Object obj) {

    // The identity check skips the field-by-field comparison when both references are the same
    // object.
    if (this == obj) {
      return true;
    }

    // instanceof is false for null, so a null argument returns false here without a separate null
    // check.
    if (!(obj instanceof Alert)) {
      return false;
    }

    Alert alert = (Alert) obj;


    if (transportType != alert.transportType) {
      return false;
    }

    if (subscribed != alert.subscribed) {
      return false;
    }

    // Each check treats two nulls as equal and a null against a non-null as different, so no field
    // comparison can throw.
    if (routeID != null ? !routeID.equals(alert.routeID) : alert.routeID != null) {
      return false;
    }

    if (routeName != null ? !routeName.equals(alert.routeName) : alert.routeName != null) {
      return false;
    }

    if (currentMessage != null ? !currentMessage.equals(alert.currentMessage) : alert.currentMessage != null) {
      return false;
    }

    if (advisory_message != null ? !advisory_message.equals(alert.advisory_message) : alert.advisory_message != null) {
      return false;
    }

    if (detourMessage != null ? !detourMessage.equals(alert.detourMessage) : alert.detourMessage != null) {
      return false;
    }

    if (detourStartLocation != null ? !detourStartLocation.equals(alert.detourStartLocation) : alert.detourStartLocation != null) {
      return false;
    }

    if (detourStartDateText != null ? !detourStartDateText.equals(alert.detourStartDateText) : alert.detourStartDateText != null) {
      return false;
    }

    if (detourStartDate != null ? !detourStartDate.equals(alert.detourStartDate) : alert.detourStartDate != null) {
      return false;
    }

    if (detourEndDateText != null ? !detourEndDateText.equals(alert.detourEndDateText) : alert.detourEndDateText != null) {
      return false;
    }

    if (detourEndDate != null ? !detourEndDate.equals(alert.detourEndDate) : alert.detourEndDate != null) {
      return false;
    }

    if (detourReason != null ? !detourReason.equals(alert.detourReason) : alert.detourReason != null) {
      return false;
    }

    if (lastUpdatedText != null ? !lastUpdatedText.equals(alert.lastUpdatedText) : alert.lastUpdatedText != null) {
      return false;
    }

    // The last field's result is returned directly instead of going through another if.
    return lastUpdated != null ? lastUpdated.equals(alert.lastUpdated) : alert.lastUpdated == null;

  }

  @Override
  public int hashCode() {
    // Starts from the route id's hash, or 0 for null, then for each later field multiplies by 31
    // and adds that field's hash. With every object field null, transportType 3 and subscribed 1,
    // the result stays 0 through the object fields, becomes 3, then 31*3+1 = 94. The fields hashed
    // must stay the same as those compared in equals.
    int result = routeID != null ? routeID.hashCode() : 0;
    result = 31 * result + (routeName != null ? routeName.hashCode() : 0);
    result = 31 * result + (currentMessage != null ? currentMessage.hashCode() : 0);
    result = 31 * result + (advisory_message != null ? advisory_message.hashCode() : 0);
    result = 31 * result + (detourMessage != null ? detourMessage.hashCode() : 0);
    result = 31 * result + (detourStartLocation != null ? detourStartLocation.hashCode() : 0);
    result = 31 * result + (detourStartDateText != null ? detourStartDateText.hashCode() : 0);
    result = 31 * result + (detourStartDate != null ? detourStartDate.hashCode() : 0);
    result = 31 * result + (detourEndDateText != null ? detourEndDateText.hashCode() : 0);
    result = 31 * result + (detourEndDate != null ? detourEndDate.hashCode() : 0);
    result = 31 * result + (detourReason != null ? detourReason.hashCode() : 0);
    result = 31 * result + (lastUpdatedText != null ? lastUpdatedText.hashCode() : 0);
    result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
    result = 31 * result + transportType;
    result = 31 * result + subscribed;
    return result;
  }

  public String getAdvisoryMessage() {
    return advisory_message;
  }

  public String getCurrentMessage() {
    return currentMessage;
  }

  public Date getDetourEndDate() {
    return detourEndDate;
  }

  public String getDetourEndDateText() {
    return detourEndDateText;
  }

  public String getDetourMessage() {
    return detourMessage;
  }

  public String getDetourReason() {
    return detourReason;
  }

  public Date getDetourStartDate() {
    return detourStartDate;
  }

  public String getDetourStartDateText() {
    return detourStartDateText;
  }

  public String getDetourStartLocation() {
    return detourStartLocation;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public String getLastUpdatedText() {
    return lastUpdatedText;
  }

  public String getRouteGtfsId() {
    return routeGtfsId;
  }

  public String getRouteId() {
    return routeID;
  }

  public String getRouteName() {
    // Falls back to the route id when no name was set. equals still compares the raw name field,
    // so this display value is not used for equality.
    return routeName == null ? routeID : routeName;
  }

  public int getSubscribed() {
    return subscribed;
  }

  public int getTransportType() {
    return transportType;
  }

  public boolean isSubscribed() {
    // Any value other than 1, including 0, 2 or -1, counts as not subscribed.
    return subscribed == 1;
  }

  public void setAdvisoryMessage(String advisory_message) {
    this.advisory_message = advisory_message;
  }

  public void setCurrentMessage(String currentMessage) {
    this.currentMessage = currentMessage;
  }

  public void setDetourEndDate(Date detourEndDate) {
    this.detourEndDate = detourEndDate;
  }

  public void setDetourEndDateText(String detourEndDateText) {
    this.detourEndDateText = detourEndDateText;
  }

  public void setDetourMessage(String detourMessage) {
    this.detourMessage = detourMessage;
  }

  public void setDetourReason(String detourReason) {
    this.detourReason = detourReason;
  }

  public void setDetourStartDate(Date detourStartDate) {
    this.detourStartDate = detourStartDate;
  }

  public void setDetourStartDateText(String detourStartDateText) {
    this.detourStartDateText = detourStartDateText;
  }

  public void setDetourStartLocation(String detourStartLocation) {
    this.detourStartLocation = detourStartLocation;
  }

  /**
   * A null date is ignored, so the previous pair is kept. Otherwise the text is rebuilt from the
   * date with the shared timestamp format.
   */
  public void setLastUpdated(Date lastUpdated) {
    if (lastUpdated != null) {
      this.lastUpdated = lastUpdated;
      this.lastUpdatedText = AppConstants.timestampFormat.format(lastUpdated);
    }
  }

  /**
   * Null or empty text is ignored and both fields keep their earlier values. Otherwise the Date
   * becomes whatever AlertUtils.parseDate returns for the text.
   */
  public void setLastUpdatedText(String lastUpdatedText) {

    if (lastUpdatedText != null && !lastUpdatedText.isEmpty()) {
      this.lastUpdatedText = lastUpdatedText;
      this.lastUpdated = AlertUtils.parseDate(lastUpdatedText);
    }
  }

  public void setRouteGtfsId(String routeGtfsId) {
    this.routeGtfsId = routeGtfsId;
  }

  public void setRouteId(String routeID) {
    this.routeID = routeID;
  }

  public void setRouteName(String routeName) {
    this.routeName = routeName;
  }

  public void setSubscribed(int subscribed) {
    this.subscribed = subscribed;
  }

  public void setTransportType(int transportType) {
    this.transportType = transportType;
  }
}
