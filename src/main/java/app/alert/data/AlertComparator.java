package app.alert.data;

import com.ixrivo.septainstant.alerts.model.Alert;

import java.util.Comparator;

/**
 * This class can be used to sort a list of alerts.
 * Generic alerts are sorted first, then alerts with a higher
 * transport type before those with a lower one. Alerts of the
 * same transport type are sorted by route ID, comparing runs
 * of digits numerically.
 */
public class AlertComparator implements Comparator<Alert> {
    /**
     * Route IDs are read with length(), so alerts of the same transport type must have non-null
     * route IDs.
     */
    @Override
    public int compare(Alert alert1, Alert alert2) {
        // If an alert belongs to a different transport type.
        if (alert1.getTransportType() != alert2.getTransportType()) {
            // Always list generic alerts first.
            if (alert1.getTransportType() == AlertUtils.TYPE_GENERIC &&
                alert2.getTransportType() != AlertUtils.TYPE_GENERIC
            ) {
                return -1;
            }

            // Always list generic alerts first.
            if (alert1.getTransportType() != AlertUtils.TYPE_GENERIC &&
                    alert2.getTransportType() == AlertUtils.TYPE_GENERIC
            ) {
                return 1;
            }

            // Higher transport types go first.
            if (alert1.getTransportType() > alert2.getTransportType()) {
                return -1;
            } else if (alert1.getTransportType() < alert2.getTransportType()) {
                return 1;
            }
            // Otherwise, both transport types are the same.
        } else if (alert1.getTransportType() == alert2.getTransportType()) {
            String route1 = alert1.getRouteId();
            String route2 = alert2.getRouteId();

            int route1Len = route1.length();
            int route2Len = route2.length();

            int idx1 = 0;
            int idx2 = 0;

            // Loop through the route ID; which may contain a number like "3" or "22".
            // Read the string piecewise. Compare digits to digits; and non-digits
            // to other non-digits.
            while (idx1 < route1Len && idx2 < route2Len) {
                char c1 = route1.charAt(idx1);
                char c2 = route2.charAt(idx2);

                int result = 0;
                // Each buffer is as long as the whole route ID, so any single run fits; only the
                // filled slots make up the run.
                char [] buffer1 = new char [route1Len];
                int uidx1 = 0;

                char [] buffer2 = new char[route2Len];
                int uidx2 = 0;

                // Read the next run of digits or non-digits into each buffer.
                do {
                    buffer1[uidx1++] = c1;
                    idx1++;

                    if (idx1 >= route1Len) {
                        break;
                    }

                    c1 = route1.charAt(idx1);
                } while (Character.isDigit(c1) == Character.isDigit(buffer1[0]));

                do {
                    buffer2[uidx2++] = c2;
                    idx2++;

                    if (idx2 >= route2Len) {
                        break;
                    }

                    c2 = route2.charAt(idx2);
                } while (Character.isDigit(c2) == Character.isDigit(buffer2[0]));

                String s1 = new String(buffer1, 0, uidx1);
                String s2 = new String(buffer2, 0, uidx2);

                // Process the contents of the two buffers.
                if (Character.isDigit(buffer1[0]) && Character.isDigit(buffer2[0])) {
                    // Digit runs compare as numbers: "2" sorts before "10", where string order
                    // would put "10" first. A run too large for an int makes parseInt throw
                    // NumberFormatException.
                    Integer int1 = new Integer(Integer.parseInt(s1.trim()));
                    Integer int2 = new Integer(Integer.parseInt(s2.trim()));

                    result = int1.compareTo(int2);
                } else {
                    result = s1.compareTo(s2);
                }

                if (result != 0)
                    return result;
            }

            // All compared runs were equal, so the shorter ID sorts first: "3" comes before "3a".
            return route1Len - route2Len;
        }

        return 0;
    }
}
