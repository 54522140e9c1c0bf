package com.zalrato.school.models;

import java.util.ArrayList;

/**
 * A list that also carries a loading status. 0 means idle; any other value means a load is under
 * way (1 = loading, 2 = loading more at the end), and adapters then add a trailing loading row.
 */
public class StatusArrayList<T> extends ArrayList<T> {
    private int status = 0;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
