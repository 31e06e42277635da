package ru.evnotor.nexi.nexitaxi.utils;

import java.util.List;

public abstract class StringUtil {

    /**
     * Joins the items with the separator between them, with no trailing separator.
     */
    public static String join(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0)
                builder.append(separator);
            builder.append(items.get(i));
        }
        return builder.toString();
    }
}
