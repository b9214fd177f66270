/*
 * Base favourite holding a title and subtitle (both defaulting to "Default"), a departure stop id
 * and a sort order, the last two starting as null. A plain Favourite reports type 0, which matches
 * neither constant, and it reports itself as a header. MainActivity's spinner listener therefore
 * skips it, while the subclasses override both methods to mark real entries.
 */
package com.ixrivo.septainstant.main.model;

/**
 * Main superclass for favourites
 */
public class Favourite implements Comparable<Favourite> {
    public static final int TYPE_BUS = 1;
    public static final int TYPE_RAIL = 2;
    private String favouriteTitle = "Default";
    private String favouriteSubtitle = "Default";
    private Integer departureStopID = null;
    private Integer sortOrder = null;



    @Override
    public int compareTo(Favourite favourite) {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public Integer getDepartureStopID() {
        return departureStopID;
    }

    public String getFavouriteSubtitle() {
        return favouriteSubtitle;
    }

    public String getFavouriteTitle() {
        return favouriteTitle;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public int getType() {
        return 0;
    }

    /**
     * Overridden to false by BusFavourite and RailFavourite. Only entries that keep this true are
     * skipped on selection.
     */
    public boolean isHeader() {
        return true;
    }

    public void setDepartureStopID(Integer departureStopID) {
        this.departureStopID = departureStopID;
    }

    public void setFavouriteSubtitle(String favouriteSubtitle) {
        this.favouriteSubtitle = favouriteSubtitle;
    }

    public void setFavouriteTitle(String favouriteTitle) {
        this.favouriteTitle = favouriteTitle;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
