/*
 * Orders tariffs by a caller-chosen list of keys. It tries each key in turn and returns the first
 * non-zero result, or 0 when every key ties or none are given. Instances come from
 * RosTaxiTariff.getComparator.
 */
package com.allavia.rostaxiclient;

import java.util.Comparator;

class RosTaxiTariffComparator implements Comparator<RosTaxiTariff> {
    public static enum SortParameter
    {
        MINIMUM_AMOUNT_ASCENDING,
        CATEGORY_ASCENDING,
        CATEGORY_DESCENDING
    }

    /**
     * Stores the caller's array itself, so later changes to that array change the ordering.
     */
    private SortParameter[] parameters;

    protected RosTaxiTariffComparator(SortParameter[] parameters)
    {
        this.parameters = parameters;
    }

    @Override
    public int compare(RosTaxiTariff o1, RosTaxiTariff o2) {
        for(SortParameter parameter : parameters) {
            int result;
            switch(parameter) {
                case MINIMUM_AMOUNT_ASCENDING:
                    // Both minimum amounts must be non-null, since Double.compareTo throws
                    // NullPointerException otherwise.
                    result = o1.getMinimumAmount().compareTo(o2.getMinimumAmount());
                    if(result != 0) {
                        return result;
                    }
                    break;
                case CATEGORY_ASCENDING:
                    // Compares the label strings from getCategory, not the numeric codes, using
                    // String.compareTo on UTF-16 units. The empty label of an unlisted code sorts
                    // first, and VIP sorts before every Cyrillic label.
                    result = o1.getCategory().compareTo(o2.getCategory());
                    if(result != 0) {
                        return result;
                    }
                    break;
                case CATEGORY_DESCENDING:
                    result = o1.getCategory().compareTo(o2.getCategory());
                    if(result != 0) {
                        // Negating the result reverses the order for the descending case, and ties
                        // still fall through to the next parameter.
                        return -result;
                    }
                    break;
                default:
                    break;
            }
        }

        return 0;
    }
}
