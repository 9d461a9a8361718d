// Stand-in for the host platform's API, not its code: the filter of a report query, one item per field.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilterInfo implements Serializable {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The item of a field, or null; an item added later replaces an earlier one. */
    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo found = null;
        for (FilterItemInfo item : filterItems) {
            found = item.getPropName().equals(propName) ? item : found;
        }
        return found;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        return (String) getValue(propName);
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }
}
