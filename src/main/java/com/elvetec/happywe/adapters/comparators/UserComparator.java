/*
 * Orders users alphabetically by full name, ignoring case by lowercasing both names in the default
 * locale before comparing.
 */
package com.elvetec.happywe.adapters.comparators;

import com.elvetec.happywe.backend.models.ApiUser;

import java.util.Comparator;

public class UserComparator implements Comparator<ApiUser> {

    @Override
    public int compare(ApiUser x, ApiUser y) {
        return x.fullname()
                .toLowerCase()
                .compareTo(y.fullname().toLowerCase());
    }

}
