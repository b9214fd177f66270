/*
 * Orders routes by short name so that runs of digits compare by numeric value and other runs by
 * character code, giving "9" before "10" and "G" before "G1"; null names sort last.
 */
package app.routes.sort;

import app.routes.model.Route;

import java.util.Comparator;

public class RouteNameComparator implements Comparator<Route> {
    @Override
    public int compare(Route lhs, Route rhs) {

        String lhsName = lhs.getShortName();
        String rhsName = rhs.getShortName();

        // A null name sorts after every other name, and two null names are equal.
        if(rhsName == null || lhsName == null) {
            return (lhsName == null ? 1 : 0) - (rhsName == null ? 1 : 0);
        }

        int lengthFirstStr = lhsName.length();
        int lengthSecondStr = rhsName.length();

        int index1 = 0;
        int index2 = 0;

        // Each pass cuts one run from each name, a run being the chars that share the first char's
        // digit-or-not kind, and returns at the first pair of runs that differ.
        while (index1 < lengthFirstStr && index2 < lengthSecondStr) {
            char char1 = lhsName.charAt(index1);
            char char2 = rhsName.charAt(index2);

            // Each buffer is as long as the whole name; only the filled slots make up the run.
            char[] space1 = new char[lengthFirstStr];
            char[] space2 = new char[lengthSecondStr];

            int loc1 = 0;
            int loc2 = 0;

            //accumulate equal type chars
            do {
                space1[loc1++] = char1;
                index1++;

                if (index1 < lengthFirstStr) {
                    char1 = lhsName.charAt(index1);
                } else {
                    break;
                }
            } while (Character.isDigit(char1) == Character.isDigit(space1[0]));

            // accumulate equal type chars
            do {
                space2[loc2++] = char2;
                index2++;

                if (index2 < lengthSecondStr) {
                    char2 = rhsName.charAt(index2);
                } else {
                    break;
                }
            } while (!Character.isDigit(char2) == !Character.isDigit(space2[0]));

            // compare groups of chars
            String str1 = new String(space1, 0, loc1);
            String str2 = new String(space2, 0, loc2);

            int result;
            // Numbers compare only when both runs are digits: "9" against "10" is 9 < 10,
            // negative. A digit run against a letter run compares as text, so "9" against "G" is
            // negative because '9' has the lower code.
            if (Character.isDigit(space1[0]) && Character
                    .isDigit(space2[0])) {
                Integer firstNumberInFirstString = Integer
                        .parseInt(str1.trim());
                Integer firstNumberInSecondString = Integer
                        .parseInt(str2.trim());

                result = firstNumberInFirstString
                        .compareTo(firstNumberInSecondString);
            } else {
                result = str1.compareTo(str2);
            }

            if (result != 0) {
                return result;
            }
        }
        // Every run matched, so the shorter name sorts first: "G" against "G1" gives 1 - 2 = -1,
        // and "03" against "3" gives 2 - 1 = 1, since 03 and 3 are equal as numbers.
        return lengthFirstStr - lengthSecondStr;
    }
}
