package com.zenvemex.iyc.util;

import android.database.DatabaseUtils;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the selected statuses and services for the request list and builds a filter predicate from
 * them.
 */
public class FilterStatusAndServices {
    private final boolean filterMyRequests;
    private List<Service> services;
    private List<String> status;
    private List<String> visibleStatus;
    private boolean changed;

    public FilterStatusAndServices(boolean filterMyRequests) {
        this.filterMyRequests = filterMyRequests;
        this.loadStatus();
        this.loadServices();
    }

    public boolean isFilteringMyRequests() {
        return this.filterMyRequests;
    }

    public boolean didChange() {
        return this.changed;
    }

    /**
     * Building the predicate clears the changed flag, so didChange reports only toggles made since
     * the last build. For statuses progress and closed and service codes A and B of jurisdiction
     * J, the result is: status IN ('progress', 'closed') AND (jurisdiction_id != 'J' OR
     * service_code IN ('A', 'B')). The services are only J's, so they narrow only J's requests;
     * own requests of other jurisdictions pass on status alone. An empty selection yields an
     * empty IN list.
     */
    public String getPredicate() {
        this.changed = false;
        String predicate = "";

        if (this.status.size() > 0) {
            predicate += "status IN ('" + this.status.get(0) + "'";
            for (int i = 1; i < this.status.size(); i++) {
                predicate += ", '" + this.status.get(i) + "'";
            }
            predicate += ")";
        } else {
            predicate += "status IN ()";
        }

        predicate += " AND (jurisdiction_id != " + DatabaseUtils.sqlEscapeString(ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
        if (this.services.size() > 0) {
            predicate += " OR service_code IN ('" + this.services.get(0).getService_code() + "'";
            for (int i = 1; i < this.services.size(); i++) {
                Service service = this.services.get(i);
                predicate += ", '" + service.getService_code() + "'";
            }
            predicate += "))";
        } else {
            predicate += " OR service_code IN ())";
        }

        return predicate;
    }

    public boolean hasStatus(String status) {
        return this.status.contains(status);
    }

    public boolean hasService(Service service) {
        return this.services.contains(service);
    }

    public List<String> getVisibleStatus() {
        // The list is built once and cached, so later toggles do not change it. "reject" is hidden
        // because it follows "closed".
        if (this.visibleStatus == null){
            this.visibleStatus = new ArrayList<>(this.status);
            this.visibleStatus.remove("reject");
        }

        return this.visibleStatus;
    }

    public List<Service> getServices() {
        return this.services;
    }

    //Private methods

    private void loadStatus() {
        this.status = new ArrayList<>();
        // "open" is offered only when filtering the user's own requests.
        if (this.isFilteringMyRequests())
            this.status.add("open");
        this.status.add("progress");
        this.status.add("pending");
        this.status.add("closed");
        this.status.add("reject");
    }

    private void loadServices() {
        this.services = ApplicationController.getCurrentJurisdiction().getChildServices();
    }

    /**
     * Toggling "closed" adds or removes "reject" with it. Toggling "reject" alone leaves "closed"
     * unchanged.
     */
    public void toggleStatus(String status) {
        this.changed = true;
        if (this.status.contains(status)) {
            this.status.remove(status);
            if (status.equals("closed"))
                this.status.remove("reject");
        } else {
            this.status.add(status);
            if (status.equals("closed"))
                this.status.add("reject");
        }
    }

    public void toggleService(Service service) {
        this.changed = true;
        if (this.services.contains(service))
            this.services.remove(service);
        else
            this.services.add(service);
    }
}
